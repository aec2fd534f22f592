package de.evbenia.forms.ui.view.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.presentation.IConfigurable;
import de.evbenia.core.ui.printing.IPrintableViewArea;
import de.evbenia.core.ui.tabbedviews.view.FigureViewArea;
import de.evbenia.core.ui.tabbedviews.view.IConfigurableViewArea;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.tabbedviews.view.ViewTab;
import de.evbenia.core.ui.tabbedviews.view.ViewFrame;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.core.ui.workbench.view.RootPane;
import de.evbenia.core.ui.workbench.view.StatuslineArea;
import de.evbenia.core.ui.workbench.view.ZoomFigure;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.view.ReportDesignerPane;
import de.evbenia.forms.ui.jobs.ToggleReportDesignerJob;
import de.evbenia.forms.ui.view.control.FormDataConnector;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * View area that shows a report either in a display pane or in a designer pane, exchanged by
 * showConfig. It supports zooming only while the controller's page size is non-empty.
 */
public class ReportView extends FigureViewArea
		implements IConfigurableViewArea, IPrintableViewArea, IConfigurable {
	
	// ---------------------------------------------------------------
	
	/**
	 * A notification type with the following data:
	 * None
	 */
	public final EventType SCALE_CHANGED = new EventType();
	
	// ---------------------------------------------------------------
	
	/**
	 * The {@link ZoomFigure} that is put into the status line if this view is active.
	 */
	private ZoomFigure zoom = new ZoomFigure();
	
	/** 
	 * The {@link de.evbenia.forms.ui.config.view.ReportDesignerPane} shown during designer view.
	 */
	private ReportDesignerPane designerPane;
	
	/**
	 * The {@link ReportDisplayPane} shown during view mode.
	 */
	private ReportDisplayPane displayPane;
	
	/**
	 * The {@link de.evbenia.forms.ui.view.control.FormDataConnector} managing this view.
	 */
	public FormDataConnector connector;
	
	/** If true, a scale change is currently processed. */
	private boolean scaleChanging;
	
	/** True while the designer is shown, set by showConfig. */
	private final BooleanProperty inConfigMode = new SimpleBooleanProperty();
	
	/** Notified when the view is closed; created on request only. */
	private ChangeTrigger<Void> closeTrigger;
	
	/** The meta model whose changes are followed. */
	private MetaModelManager mmm;
	
	/** The name property the title follows; set by initialize. */
	private Observable nameProperty;
	
	/** Keeps the title in line with the description's name. */
	private final InvalidationListener nameListener = p -> getTitleProperty().set(connector.getViewTitle());
	
	private final ChangeTrigger.Listener<List<MMHistoryDataRecord>> mmListener = trigger -> {
		// Paths are updated before both panes redraw, so the panes render against the
		// changed meta model.
		connector.updatePaths(true);
		displayPane.refresh(false);
		designerPane.refreshFigures();
	};
	
	// ---------------------------------------------------------------
	
	/**
	 * Create a new view.
	 */
	public ReportView() {
		createContent();
	}
	
	/**
	 * Create the view UI.
	 */
	private void createContent() {
		// The display pane is added first and the designer pane starts hidden, so a new view opens
		// in display mode.
		add(displayPane = new ReportDisplayPane(this));
		add(designerPane = new ReportDesignerPane(this));
		designerPane.setVisible(false);
		// Listeners are hooked in the constructor, but most of them read connector, which stays
		// null until initialize is called.
		hookListeners();
	}
	
	/**
	 * Hand over the {@link de.evbenia.forms.ui.view.control.FormDataConnector}.
	 * @param connector The new connector.
	 */
	public void initialize(FormDataConnector connector) {
		// initialize must run before the view is activated, closed, scaled or titled, since all of
		// these dereference connector.
		this.connector = connector;
		designerPane.setController(connector.controller);
		displayPane.initialize(connector);
		// As for the table views, the title follows the description's name, e.g. on a rename in the explorer.
		nameProperty = connector.controller.desc.getNameProperty();
		BindUtils.addAndRunListener(connector.controller.desc.getNameProperty(),
				nameListener);
	}
	
	// ---------------------------------------------------------------
	
	@Override
	public void activated() {
		super.activated();
		displayPane.refresh(true);
		// As for the table views, the window's active area decides where "Configure view" goes.
		tab.getWindow().getActiveArea().set(this);

		// Send notification
		Notifier.notify(IConfigurableViewArea.VIEW_ACTIVATED, this);
		Notifier.notify(FixableTreeTableView.ACTIVE_TABLE_CHANGED, null);
		
		// Register to "Undo" service
		if (!isShowingConfig())
			UndoService.getDefault().registerUndoManager(connector.getUndoManager());
		
		connector.controller.activated();
	}
	
	@Override
	public boolean canClose() {
		// doSave starts as "has unsaved changes". It is replaced by the user's answer when the
		// dialog is shown.
		boolean doSave = connector.controller.hasUndoTransactions();

		// Ask the user if there are unsaved changes and the view has not been deleted
		if (UndoService.getDefault().canSave() && doSave 
				&& !connector.controller.isDeleted() && !connector.controller.doClose()) {
			Message confirm = Message.createConfirmMessage(
					de.evbenia.forms.ui.I18NKeys.keepChangesQuestion);
			confirm.yesText = de.evbenia.core.I18NKeys.keepChangesYes;
			confirm.noText = de.evbenia.core.I18NKeys.keepChangesNo;

			confirm.canCancel = true;
			doSave = Logger.logMessage(confirm);
			// Cancel is the only path that returns false and keeps the view open.
			if (confirm.canceled) return false; // Abort close
			if (!doSave) { // Inform listener that no changes should be saved
				// Declining turns off saving of configuration changes and detaches the undo
				// listener before the view closes.
				connector.controller.doSaveConfigChanges = false;
				connector.controller.unregisterUndoListener();
			}
		}
		
		return true;
	}
	
	@Override
	public void closed() {
		// Send notification
		Notifier.notify(IConfigurableViewArea.VIEW_CLOSED, this);

		// VIEW_CLOSED is sent while connector and panes are still alive. They are disposed only
		// after super.closed().
		super.closed();
		mmm.changeTrigger.removeListener(mmListener);
		if (nameProperty != null) nameProperty.removeListener(nameListener);
		
		designerPane.propertyBox.close();
		connector.dispose();
		designerPane.dispose();
		displayPane.dispose();
		if (getRootPane().window instanceof IViewTabWindow) ((IViewTabWindow) getRootPane().window).getActiveArea().set(null);
		if (closeTrigger != null) closeTrigger.changed(true);
	}
	
	@Override
	public boolean canShowConfig() {
		return true;
	}
	
	@Override
	public Object getAccessControlKey() {
		return connector.controller.desc;
	}
	
	@Override
	public boolean isShowingConfig() {
		// "Showing config" means exactly that the designer pane is visible.
		return designerPane.isShowing();
	}

	@Override
	public boolean showConfig(boolean show, boolean animate) {
		designerPane.showConfig(show);
		displayPane.showConfig(show);
		inConfigMode.set(show);
		return true;
	}
	
	@Override
	public BooleanProperty inConfigModeProperty() {
		return inConfigMode;
	}
	
	@Override
	public CommandType getConfigOpeningCommand() {
		return ToggleReportDesignerJob.COMMAND;
	}
	
	@Override
	public JobContext getContext() {
		// A report view is not produced by a job context.
		return null;
	}
	
	@Override
	public ChangeTrigger<Void> getCloseTrigger(boolean create) {
		if (closeTrigger == null && create) closeTrigger = new ChangeTrigger<>();
		return closeTrigger;
	}
	
	public void setScale(double scale) {
		if (canScale()) {
			designerPane.setScale(scale);
			displayPane.setScale(scale);
			
			// Broadcast zoom change via the zoom figure
			scaleChanging = true;
			zoom.setScale((int)(scale*100.0));
			scaleChanging = false;
		}
	}
	
	@Override
	public boolean canScale() {
		// An empty page size disables scaling. The zoom entry is then also not put into the status
		// line.
		return !connector.controller.getPageSize().isEmpty();
	}

	@Override
	public boolean initiatePrintRequest() {
		return true;
	}
	
	@Override
	public void startPrinting() {
	}
	
	// ---------- UI management --------------------------------------

	@Override
	protected void layout() {
		designerPane.setSize(bounds.getSize());
		displayPane.setSize(bounds.getSize());
	}
	
	// ---------- Other ----------------------------------------------	
	
	@Override
	public II18nMsg getTitle() {
		return new I18NWrapper(connector.getViewTitle());
	}
	
	@Override
	public String getType() {
		// Reports are data views and share frames with the table views.
		return CORE_VIEWTYPE;
	}
	
	@Override
	public Object getViewKey() {
		return connector.getViewKey();
	}

	// ---------------------------------------------------------------
	
	/**
	 * Hook some standard listeners.
	 */
	private void hookListeners() {
		// Changes notification
		Notifier.addListener(new Listener(this, IViewExplorerEvents.MODIFIED) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				// Only this view's own description, compared by identity, updates the title. tab
				// is null while the view is not yet in a tab.
				if (event.data instanceof ReportDescription && tab != null)
					if (connector.controller.desc == (ReportDescription)event.data)
						tab.titleChanged();
			}
		});

		// Change application model
		Notifier.addListener(new Listener(this, IViewExplorerEvents.UPDATED) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (event.data instanceof ReportDescription) {
					try {
						// A matching ID replaces the description object. A NullPointerException,
						// for instance from a null connector or description, is swallowed.
						if (connector.controller.desc.getID() == ((ReportDescription)event.data).id) {
							connector.controller.desc = (ReportDescription)event.data;
							if (isShowingConfig())
								Logger.showMessage(
										new I18NMessage(
												de.evbenia.forms.ui.I18NKeys.otherUserChanged, 
												new Object[] { connector.controller.desc.getName() }));
						}
					} catch (NullPointerException e) { /* ignore */ }
				}
			}
		});
		
		Notifier.addListener(new Listener(this, ViewFrame.ACTIVE_TAB_CHANGED, Listener.SAME_THREAD) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				try {
					RootPane root = getRootPane();
					if (root != null) {
						StatuslineArea statusline = ((IViewTabWindow)root.window).getStatuslineArea();
						// Activating this tab shows the zoom entry. Activating another tab in the
						// same window removes it and closes the property box. Tabs in other
						// windows are ignored.
						if (event.data == tab ) {
							if (!connector.controller.getPageSize().isEmpty())
								statusline.setEntry(zoom);
						} else if (((ViewTab)event.data).getRootPane().window == tab.getRootPane().window) { // same window
							statusline.closeEntry(zoom);
							designerPane.propertyBox.close();
						}
					}
				} catch (NullPointerException e) { /* ignore */ }
			}
		});
		
		// Zoom value changed
		Notifier.addListener(new Listener(this, zoom.zoom.VALUE_CHANGED, Listener.SAME_THREAD, 0L) {
			@Override
			public void handleEvent(Notifier.Notification notification) {
				// Only the active window tab reacts, and never while setScale itself is updating
				// the zoom figure.
				if (!scaleChanging && tab.isActiveWindowTab()) {
					// Apply scale to both panes
					scaleChanging = true;
					setScale(zoom.getIntegerScale()/100.0);
					scaleChanging = false;
				}
			}
		});
		
		// Model has changed
		mmm = (MetaModelManager) StartUpManager.getDefault().getEnv().getComponent("MetaModelManager");
		mmm.changeTrigger.addListener(mmListener);
	}
}
