package de.evbenia.core.ui.tabbedviews.process;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.elements.IViewDescriptionController;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.explorer.IViewManager;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * All controller instances that use the generic {@link ViewTab} menu
 * to present views need a common denominator as super class. This class
 * is the basis to all these controller types, i.e. sub types of
 * {@link IViewDescriptionController}.
 *
 * @param <V> cf. {@link IViewDescriptionController}.
 */
public abstract class CommonConfigController<V extends IViewDescription> extends UndoManager implements IViewDescriptionController<V>, IElementManager {
	/**
	 * Reference to the description manager that triggered the creation of 
	 * this instance.
	 */
	protected IViewManager<V> mgr;

	/**
	 * This attribute indicates that a view of the type that uses this controller
	 * was open when the application was terminated.
	 */
	public boolean wasOpen;
	
	/**
	 * This attribute indicates that a view of the type that uses this controller
	 * was registered when the application was terminated. Such a view may be
	 * closed after termination but may have been modified. 
	 */
	public boolean wasRegistered;
	
	protected IViewManager<V> getMgr(){
		return mgr;
	}
	
	
	/* (non-Javadoc)
	 * @see de.evbenia.core.commands.elements.IElementManager#getUndoManager()
	 */
	@Override
	public UndoManager getUndoManager() {
		// The controller is itself an UndoManager, so it serves as its own undo manager.
		return this;
	}
	
	/**
	 * Whether the view handled by this instance is in config mode; entering
	 * or leaving it registers or unregisters this undo manager.
	 */
	public final BooleanProperty inConfigModeProperty=new SimpleBooleanProperty(this,"configMode") {
		// Only a real change of the value runs this. Setting config mode to its current value
		// again does nothing.
		protected void invalidated() {
			if(get()) {
				// Registration comes first. Undo history kept from an earlier session of config
				// mode then marks the view dirty again right away.
				registerUndoManager();
				IViewManager<V> mgr=getMgr();
				if(mgr!=null && hasUndoTransactions()) {
					mgr.registerDirtyView(CommonConfigController.this, getViewDescription());
				}
				configActivated();
			}else{
				unregisterUndoManager();
				configDeactivated();
			}
		}
	};
	
	/**
	 * Getter method for {@link #inConfigModeProperty}.
	 * @return Whether parameter UI is visible.
	 */
	public boolean isInConfigMode(){
		return inConfigModeProperty.get();
	}
	
	/**
	 * Sets {@link #inConfigModeProperty} on the FX thread.
	 * @param isConfigMode Whether to enter config mode.
	 */
	public void setInConfigMode(boolean isConfigMode){
		// The property is set through FXRunner so that invalidated() and its
		// configActivated/configDeactivated callbacks run on the FX thread.
		FXRunner.run(()->inConfigModeProperty.set(isConfigMode));
	}
	
	/**
	 * Code executed after the view handled by this instance was activated.
	 */
	protected abstract void configActivated();
	
	/**
	 * Code executed after the view handled by this instance was de-activated.
	 */
	protected abstract void configDeactivated();
	
	/**
	 * Asks the user whether to keep the changes of the view represented by
	 * this instance, provided there are unsaved changes and the view is
	 * registered for saving.
	 * @return Whether an attempt to change focus is OK (i.e. this method returns true) 
	 * or not (which is the case when the user canceled the request to save changes).
	 */
	public boolean askForSaving() {
		IViewManager<V> mgr=getMgr();
		// The dialog appears only if saving is possible, the description is not deleted, undo
		// history exists, a manager is present and the view is registered. In every other case
		// this returns true without asking.
		if(UndoService.getDefault().canSave() && !getViewDescription().isDeleted() && hasUndoTransactions() &&
				mgr!=null && mgr.isRegistered(getViewDescription())) {
			Message confirm=Message.createConfirmMessage(I18NKeys.keepChangesQuestion);
			confirm.yesText=I18NKeys.keepChangesYes;
			confirm.noText=I18NKeys.keepChangesNo;
			confirm.canCancel=true;
			boolean doSave=Logger.logMessage(confirm);
			// Cancel is checked before the yes/no result, because only cancel blocks the focus
			// change.
			if(confirm.canceled) {
				return false;
			}else if(!doSave) {
				// Answering no unregisters the view from saving but still allows the focus change.
				mgr.unregisterFromSaving(getViewDescription());
			}
		}
		return true;
	}
	
	/** 
	 * If a change is committed, the {@link IViewManager} instance is notified
	 * that the associated view has changes to be saved.
	 */
	@Override
	public boolean commitTransaction(){
		// The view is marked dirty only when the commit reports success.
		boolean doit=super.commitTransaction();
		IViewManager<V> mgr=getMgr();
		if (doit && mgr!=null){
			mgr.registerDirtyView(this, getViewDescription());
		}
		return doit;
	}

	/** 
	 * After the transaction is committed, the {@link IViewManager} instance is
	 * notified that the associated view has changes to be saved.
	 */
	@Override
	public void addAndCommitTransaction(ITransaction tr){
		// The super call returns no result, so the view is always marked dirty after it.
		super.addAndCommitTransaction(tr);
		IViewManager<V> mgr=getMgr();
		if (mgr!=null){
			mgr.registerDirtyView(this, getViewDescription());
		}
	}

	/**
	 * We instruct the {@link UndoService} to monitor this undo manager.
	 */
	public void registerUndoManager(){
		UndoService.getDefault().registerUndoManager(this);
	}

	/**
	 * Counter part of {@link #registerUndoManager()}.
	 */
	protected void unregisterUndoManager(){
		UndoService.getDefault().unregisterUndoManager(this);
	}

	/**
	 * This method is called to indicate that the associated view was closed
	 * or the workbench is being terminated. Any non-GUI resources shall be
	 * released in this method but they should not be released when the associated
	 * view is parked.
	 */
	public abstract void dispose();
	
}
