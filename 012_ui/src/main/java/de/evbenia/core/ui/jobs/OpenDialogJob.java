/*
 * Opens dialog windows contributed under the id given as context parameter. The command's context
 * setup resolves the window contribution to a presenter class and reads optional public static
 * fields of that class (targetArea, targetAreaClass, isSingle, enablement) by reflection, deciding
 * when the command is enabled and whether one shared instance is kept. execute reuses a dialog
 * from the context or the singleton cache, closes it when a toggleable command finds it showing,
 * and otherwise creates, reconnects and shows it on a new thread, as a popup at the click point or
 * through the windows manager.
 */
package de.evbenia.core.ui.jobs;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.IListeningJobContext;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ClassContribution;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.WindowContribution;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.presentation.IConfigurable;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.stage.Window;

public class OpenDialogJob extends Job {

	public static final CommandType COMMAND = new CommandType(OpenDialogJob.class){

		@Override
		public void initializeContext(JobContext ctx) {
			
			// Without a window id nothing is resolved and the context's enabled state is left
			// untouched.
			if (ctx.params == null){
				Logger.logInternalError(OpenDialogJob.class, "openDialog() job needs the window-id as parameter.", null);
				return;
			}
			
			WindowContribution window = ContributionManager.getDefault().windows.get(ctx.params);
			ClassContribution contrib = window != null ? 
							ContributionManager.getDefault().presenters.get(window.presenter) : null;
			Class<?> dialogClass;
			
			ObjectProperty<IActivatable> areaProperty = null;
			// A missing window or presenter contribution leaves contrib null; that null pointer is
			// caught together with an unknown class name and reported as an unresolved id.
			try { 
				dialogClass = Class.forName(contrib.type);
			}
			catch (NullPointerException | ClassNotFoundException e){
				Logger.logInternalError(OpenDialogJob.class, "dialog id could not be resolved: " + ctx.params, 
						null);
				return;
			}
			
			try {
				// targetArea is expected to hold a function from the anchor node to the property
				// of the area the dialog works on; getWindowDependentAreaProperty has that shape.
				Field field = dialogClass.getField("targetArea");
				areaProperty = ((Function<Node, ObjectProperty<IActivatable>>)field.get(null)).apply(ctx.getAnchor());
				ctx.listeners.add(areaProperty); // keep the one in ctx
				
			} catch (NoSuchFieldException e) { 
				// It is ok
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Class<?> targetAreaClass = null;
			try {
				// targetAreaClass optionally restricts which area types enable the command; when
				// it is absent any non-null area qualifies.
				Field field = dialogClass.getField("targetAreaClass");
				targetAreaClass = ((Supplier<Class<?>>)field.get(null)).get();
			} catch (NoSuchFieldException e) { 
				// It is ok
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			WorkbenchWindow dialog = null;
			try {
				// The cache is read whatever isSingle says, but only isSingle true creates and
				// stores an instance here, keyed by class name, so later contexts for the same
				// presenter share it.
				Field field = dialogClass.getField("isSingle");
				boolean isSingle = (boolean)(field.get(null));
				dialog = singletonDialogs.get(dialogClass.getName());
				if (isSingle && dialog == null){
					dialog = (WorkbenchWindow)ContributionManager.getDefault().getInstance(dialogClass);
					// The positioner is attached only when the instance is created, so a cached
					// dialog gets it once.
					if (window.position != null){
						addPositioner(dialog, window.position);
					}
					singletonDialogs.put(dialogClass.getName(), dialog);
				}
			} catch (NoSuchFieldException e1) {
				// is okay
			} catch (IllegalAccessException e1) {
				Logger.logInternalError(OpenDialogJob.class, 
						"cannot access isSingle field in " + dialogClass, e1); 
			}
			
			// Linking the toggle state now lets the command show the dialog as toggled before it
			// is ever executed.
			if (dialog != null)
				prepareToggling(ctx, dialog);
			
			// Enablement follows the first applicable path: this area listener, then a focus
			// predicate for listening contexts, then a supplier or context function.
			if (areaProperty != null){
				final Class<?> targetAreaClass1 = targetAreaClass;
				ChangeListener<IActivatable> areaListener =
						(o, oldArea, newArea) ->{
								// Conditions from the previous area are dropped on every change so
								// they don't stay attached.
								ctx.enabled.clear();
								// For example, if targetAreaClass is an interface the new area
								// does not implement, the command becomes disabled.
								if (newArea == null ||
										(targetAreaClass1 != null && !targetAreaClass1.isAssignableFrom(newArea.getClass()))){
									ctx.setEnabled(false);
									return;
								}
								BooleanExpression prop = null;
								// Here enablement is read as a function from the new area to a
								// boolean expression; without that field the command is simply
								// enabled.
								try {
									Field field = dialogClass.getField("enablement");
									Function<IActivatable,BooleanExpression> enablement = (Function<IActivatable,BooleanExpression>)field.get(null);
									prop = enablement.apply(newArea);
								} catch (NoSuchFieldException e) {
									// is okay
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if (prop != null){
									ctx.enabled.add(prop);
								}
								else {
									ctx.setEnabled(true);
								}
						};
				// Only the context holds the listener strongly; the property sees it through a
				// weak wrapper, so the listener's life is bound to the context.
				ctx.listeners.add(areaListener);
				BindUtils.addAndRunListener(areaProperty, new WeakChangeListener<IActivatable>(areaListener));
				return;
			}
		
			if (ctx instanceof IListeningJobContext){
				// If enablement is not a BiPredicate the cast fails and control falls through to
				// the supplier and function handling below.
				try {
					Field field = dialogClass.getField("enablement");
					BiPredicate<JobContext,Object> protector = (BiPredicate<JobContext,Object>)field.get(null);
					((IListeningJobContext)ctx).addFocusListener(getElementListener(ctx, protector));
					return;
				} catch (NoSuchFieldException e) {
					ctx.setEnabled(true); // no listening to the element focus
					return; // is okay
				} catch (ClassCastException e1){
					// is okay
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			}
				
			BooleanExpression enablement = null;
			try {
				Field field = dialogClass.getField("enablement");
				Object enablementValue = field.get(null);
				// A Supplier yields the expression directly and a Function is applied to the
				// context; an object that is both ends with the Function result, as it is checked
				// second.
				if (enablementValue instanceof Supplier){
					Supplier<BooleanExpression> booleanEnum = (Supplier<BooleanExpression>)enablementValue;
					enablement = booleanEnum.get();
				}
				if (enablementValue instanceof Function<?,?>){
					Function<Object,BooleanExpression> booleanEnum = (Function<Object,BooleanExpression>)enablementValue;
					enablement = booleanEnum.apply(ctx);
				}
			} catch (NoSuchFieldException e) {
				// is okay
			} catch (Exception e) {
				e.printStackTrace();
			}
			// No expression, a missing field included, leaves the command enabled unconditionally.
			if (enablement != null){
				ctx.enabled.add(enablement);
			}
			else {
				ctx.setEnabled(true);
			}
			
		}// initializeContext
	};// COMMAND
	
	
	/**
	 * Builds a listener that recomputes the context's enabled state from the predicate each time
	 * the observed element changes; the old value is ignored.
	 */
	private static ChangeListener<Object> getElementListener(JobContext ctx, BiPredicate<JobContext,Object> protector){
		return (o,old, element) -> {
			ctx.setEnabled(protector.test(ctx, element));
		};
	}
	
	
	
	
	private static final String ACTIVE_VIEW = "ACTIVE_VIEW";
	private static final String CONFIG_MODE = "CONFIG";
	
	/**
	 * Shared dialogs keyed by presenter class name; filled in initializeContext and read in
	 * execute through contrib.type, the same name passed to Class.forName.
	 */
	private static final Map<String,WorkbenchWindow> singletonDialogs = new HashMap<>();
	
	{
		sameThread = false;
	}
	
	public OpenDialogJob(){}
		
	/**
	 * Returns a property that stays null until the anchor has a scene and that scene a window;
	 * AreaPropertyBinder and WindowAreaBinder then bind it to the window's active area. The area
	 * listener treats the null as disabled.
	 */
	public static ObjectProperty<IActivatable> getWindowDependentAreaProperty(Node anchor){
		ObjectProperty<IActivatable> areaProperty = new SimpleObjectProperty<IActivatable>();
		BindUtils.addAndRunListener(anchor.sceneProperty(), new AreaPropertyBinder(anchor, areaProperty));
		return areaProperty ;
	}// getWindowDependendAreaProperty
	

	@Override
	public synchronized void execute(JobContext ctx) {
		
		WindowsManager windowsMgr = WindowsManager.getDefault();

		// ctx.data holds a dialog stored by prepareToggling; when empty the singleton cache is
		// tried, and failing both a new instance is created on the worker thread.
		WorkbenchWindow dialog = (WorkbenchWindow)ctx.data;
		WindowContribution window = ContributionManager.getDefault().windows.get(ctx.params);
		ClassContribution contrib = window != null ? 
						ContributionManager.getDefault().presenters.get(window.presenter) : null;
		
		if (contrib == null){
			Logger.logInternalError(this, "cannot open dialog: " + ctx.params +
					", no corresponding presenter contribution found.", null);
			return;
		}
		
		if (dialog == null)
			dialog = singletonDialogs.get(contrib.type);
		
		// A dialog whose window is missing or not showing falls through to opening.
		if (dialog != null && ctx.isToggleable){
			Window window2 = dialog.getWindow();
			// If the dialog is toggeled (and not used as context menu), close it.
			if (window2 != null && window2.isShowing() && ctx.getButton() != MouseButton.SECONDARY){
				dialog.close();
				return;
			}
		}

		WorkbenchWindow finalDialog = dialog;
		ExecutionEngine.runInNewThread(()->{
			
			WorkbenchWindow target = finalDialog;
			if (target == null){
				// When neither the context nor the cache supplied a dialog, a fresh instance is
				// created and gets its positioner.
				target = (WorkbenchWindow)ContributionManager.getDefault().getInstance(contrib.type);
				if (window.position != null){
					addPositioner(target, window.position);
				}
			}
			// prepareToggling acts only while ctx.data is still null, so repeated executions don't
			// stack showing listeners.
			prepareToggling(ctx,target);
			// If the dialog rejects the context nothing opens and the toggle state is reset.
			if (!target.reconnect(ctx)){
				ctx.setToggled(false);
				return;
			}
			
			Point2D clickedAt = ctx.getClickedAt();
			// Popup windows need a click point; without one they go through the windows manager
			// like other windows.
			if ("popup".equals(window.type) && clickedAt != null){
				target.openAsPopup(ctx.getAnchor(), true, clickedAt.getX(), clickedAt.getY());
			}
			else {

				WindowsManager.ReopenTriggers triggers = getCloseTrigger(window, ctx.isToggleable);
				// Coordinates are truncated to whole pixels, e.g. a click at (120.7, 45.2) places
				// the window at (120, 45).
				if ("atClick".equals(window.position) && clickedAt != null){
					target.targetBounds.setLocation((int)clickedAt.getX(), (int)clickedAt.getY());
				}
				
				windowsMgr.openWindow(target, ctx.getAnchor(), triggers);
			}
			
		});
		
	}//execute

	/**
	 * Stores the dialog in ctx.data and mirrors its showing state into the toggle state, held
	 * strongly by the context and weakly by the dialog. The direct call syncs the toggle state
	 * with a dialog that is already visible.
	 */
	private static void prepareToggling(JobContext ctx, WorkbenchWindow dialog){
		if (ctx.isToggleable && ctx.data == null){
			ctx.data = dialog;
			ChangeListener<Boolean> listener = (o, old, showing) -> 
									{
										ctx.setToggled(showing);
									};
			ctx.listeners.add(listener);
			dialog.addShowingListener(new WeakChangeListener<Boolean>(listener));
			listener.changed(null, null, dialog.isVisible());
		}
	}// prepareToggling
	
	/**
	 * Positions containing a dash, such as top-left or bottom-right-outside, align the dialog to a
	 * corner of the active area's node, or of the main window when no area is active, each time it
	 * opens; other values are ignored here.
	 */
	private static void addPositioner(WorkbenchWindow dialog, String position){
		if (position.contains("-")){
			dialog.addOpenedListener(openedDialog -> {
				IActivatable view = GeneralUIObservables.activeArea.get();
				Node node = view != null ? view.getNode() : WindowsManager.getDefault().mainWindow.getNode();
				Rectangle dBounds = openedDialog.getWindowBounds();
				Bounds nBounds = node.localToScreen(node.getBoundsInLocal());
					
				if (position.startsWith("top-left")){
					dBounds.x = (int)nBounds.getMinX();
					dBounds.y = (int)nBounds.getMinY();
					// Outside shifts the dialog by its own width, e.g. top-left-outside with the
					// node at x 300 and a dialog 200 wide gives x 100.
					if (position.contains("outside")){
						dBounds.x = dBounds.x - dBounds.width;
					}
				}
				else if (position.startsWith("top-right")){
					// Right alignment subtracts the dialog width, e.g. node maxX 900 and width 200
					// give x 700; outside then adds it back, giving 900.
					dBounds.x = (int)(nBounds.getMaxX() - dBounds.width);
					dBounds.y = (int)nBounds.getMinY();
					if (position.contains("outside")){
						dBounds.x = dBounds.x + dBounds.width;
					}
				}
				else if (position.startsWith("bottom-left")){
					dBounds.x = (int)nBounds.getMinX();
					// Bottom alignment subtracts the dialog height from the node's lower edge so
					// the dialog's bottom meets it.
					dBounds.y = (int)(nBounds.getMaxY() - dBounds.height);
					if (position.contains("outside")){
						dBounds.x = dBounds.x - dBounds.width;
					}
				}
				else if (position.startsWith("bottom-right")){
					dBounds.x = (int)(nBounds.getMaxX() - dBounds.width);
					dBounds.y = (int)(nBounds.getMaxY() - dBounds.height);
					if (position.contains("outside")){
						dBounds.x = dBounds.x + dBounds.width;
					}
				}
				// The computed bounds pass through fitIntoMonitor before they are applied.
				openedDialog.fitIntoMonitor(dBounds);
				openedDialog.setWindowBounds(dBounds);
			});
		}
	}
	
	/**
	 * Builds the reopen triggers for openWindow: a dependsOn starting with ACTIVE_VIEW ties the
	 * window to the active area property, one also containing CONFIG ties it to that area's
	 * config-mode property, and reopen mirrors the toggleable flag.
	 */
	private WindowsManager.ReopenTriggers getCloseTrigger(WindowContribution window, boolean reopen){
		
		WindowsManager.ReopenTriggers triggers = new WindowsManager.ReopenTriggers();
		if (window != null && window.dependsOn != null && 
				!window.dependsOn.isBlank()){
			if (window.dependsOn.startsWith(ACTIVE_VIEW)){
				triggers.activeAreaProperty = GeneralUIObservables.activeArea;
				IActivatable activeArea = GeneralUIObservables.activeArea.get();
				
				// The config-mode property is taken from the area active at opening time; if that
				// area isn't configurable an error is shown but the window still opens.
				if (window.dependsOn.contains(CONFIG_MODE)){
					if (activeArea instanceof IConfigurable){
						triggers.configOpened = ((IConfigurable)activeArea).inConfigModeProperty();
					}
					else {
						Logger.showError(this, new I18NWrapper("Problem with contribution"), 
									new InternalError("CONFIG not available for the active view"));
					}
				}
			}
		}
		triggers.reopen = reopen;

		return triggers;
		
	}// getCloseTrigger

}// class
