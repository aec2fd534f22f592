/*
 * Waits until an anchor node is placed in a scene, then stops listening and hands over to a
 * WindowAreaBinder on that scene's window property. This way binding the area property is deferred
 * until the node has both a scene and a window.
 */
package de.evbenia.core.ui.jobs;

import de.evbenia.core.bindings.BindUtils;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;

class AreaPropertyBinder implements ChangeListener<Scene>{

	private final Node anchor;
	private final ObjectProperty areaProperty;
	
	AreaPropertyBinder(Node anchor, ObjectProperty areaProperty){
		this.anchor = anchor;
		this.areaProperty = areaProperty;
	}
	
	@Override
	public void changed(ObservableValue<? extends Scene> o, Scene was, Scene scene) {
		if (scene != null){
			// Detaching as soon as a scene arrives makes this step one-shot, so later scene
			// changes of the anchor are not followed.
			o.removeListener(this);
			BindUtils.addAndRunListener(scene.windowProperty(), new WindowAreaBinder(this, anchor, areaProperty));
		}
	}

}// class
