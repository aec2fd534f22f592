/*
 * Second step of binding an area property to the active area of the window holding an anchor node.
 * Once the anchor's scene has a window, the listener detaches itself and looks up the workbench
 * window for the anchor. If that window is a tabbed view window with an active area, the property
 * is bound to it.
 */
package de.evbenia.core.ui.jobs;

import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.stage.Window;

class WindowAreaBinder implements ChangeListener<Window>{

	// The scene listener that registered this binder
	final AreaPropertyBinder outer;
	
	private final Node anchor;
	private final ObjectProperty areaProperty;
	
	WindowAreaBinder(AreaPropertyBinder outer, Node anchor, ObjectProperty areaProperty){
		this.outer = outer;
		this.anchor = anchor;
		this.areaProperty = areaProperty;
	}
	
	@Override
	public void changed(ObservableValue<? extends Window> o, Window was, Window window) {
		if (window != null){
			// Detaching first makes the binding happen at most once, even if the window later
			// changes.
			o.removeListener(this);
			WorkbenchWindow workbenchWindow = (WorkbenchWindow) PropertyUtil.findPropertyValue(anchor, WorkbenchWindow.class);
			if (workbenchWindow instanceof IViewTabWindow){
				ObjectProperty<IActivatable> activeArea = ((IViewTabWindow)workbenchWindow).getActiveArea();
				// Without an active area property the area property stays unbound, and a fresh one
				// from getWindowDependentAreaProperty stays null.
				if (activeArea != null)
					areaProperty.bind(activeArea);
			}
		}
		
	}//changed

}// class
