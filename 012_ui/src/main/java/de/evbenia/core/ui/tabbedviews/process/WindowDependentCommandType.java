package de.evbenia.core.ui.tabbedviews.process;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ObserverCommandType;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;

import java.util.function.Function;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Window;

/**
 * Command type whose observed value is the active area of the workbench window that hosts the
 * command's anchor node, or of the window that a dialog hosting it was opened from.
 */
public class WindowDependentCommandType extends ObserverCommandType<IActivatable> {

	public WindowDependentCommandType(Class<? extends Job> clazz, Class<?> areaClass, Function<IActivatable,BooleanExpression> observable) {
		// The returned property is also put into ctx.listeners, which is where getArea looks for
		// it.
		super(clazz,(ctx) -> {
			final ObjectProperty<IActivatable> area = new SimpleObjectProperty<>();
			ctx.listeners.add(area);

			// To be able to access the active data area at any time, it is presented as an object property
			// referenced in the context of the command. To bind the property to the most recent value, several listeners have to be hooked and
			// removed one after the other.
			BindUtils.addAndRunListener(ctx.getAnchor().sceneProperty(), new ChangeListener<Scene>() {
				@Override
				public void changed(ObservableValue<? extends Scene> observableScene, Scene previousScene, Scene scene) {
					if (scene != null) {
						// Listens only until the first non-null scene arrives; later scene changes
						// are not followed.
						observableScene.removeListener(this);
						BindUtils.addAndRunListener(scene.windowProperty(), new ChangeListener<Window>() {
							@Override
							public void changed(ObservableValue<? extends Window> observableWindow, Window previousWindow, Window window) {
								if (window != null) {
									// Same as for the scene: only the first non-null window is
									// handled.
									observableWindow.removeListener(this);
									WorkbenchWindow workbench = (WorkbenchWindow) PropertyUtil.findPropertyValue(ctx.getAnchor(),WorkbenchWindow.class);
									// a dialog, such as the filter dialog, works on the active area of the window it was opened from
									if (workbench != null && !(workbench instanceof IViewTabWindow))
										workbench = workbench.getParentWindow();
									if (workbench instanceof IViewTabWindow) {
										final ObjectProperty<IActivatable> activeArea = ((IViewTabWindow)workbench).getActiveArea();
										// Without an IViewTabWindow or an active area property,
										// the area stays unbound and holds null.
										if (activeArea != null)
											area.bind(activeArea);
									}
								}
							}
						});
					}
				}
			});
			// Returned at once, before any binding, so its value is null until the anchor is shown
			// in a window.
			return area;
		}, (area) -> areaClass.isAssignableFrom(area.getClass()),observable);
	}

	public IActivatable getArea(final JobContext ctx) {
		// Returns the value of the first ObjectProperty in listeners that holds an IActivatable,
		// or null if there is none.
		for (Object o: ctx.listeners) {
			if (o instanceof ObjectProperty<?>) {
				Object v = ((ObjectProperty<?>) o).getValue();
				if (v instanceof IActivatable)
					return (IActivatable)v;
			}
		}
		return null;
	}

	/**
	 * The context of the active area for a context made outside of it (main menu, icon bar,
	 * control keys); it carries the area binding of ctx, so getArea works on it too. A context
	 * of the area's kind made in the area itself (its context menu), or one without an area
	 * context, is returned as it is; a plain one made there, as by the area's control keys, is not.
	 */
	public JobContext getAreaContext(final JobContext ctx) {
		IActivatable area = getArea(ctx);
		JobContext areaCtx = area != null ? area.getContext() : null;
		if (areaCtx == null)
			return ctx;
		for (Node node = ctx.getAnchor(); node != null; node = node.getParent())
			if (node == area.getNode() && areaCtx.getClass().isInstance(ctx))
				return ctx;
		areaCtx.listeners.addAll(ctx.listeners);
		return areaCtx;
	}
}
