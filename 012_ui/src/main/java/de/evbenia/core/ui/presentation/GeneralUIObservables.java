package de.evbenia.core.ui.presentation;

import de.evbenia.core.ui.tabbedviews.view.ViewTab;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

/**
 * Observable objects relevant for various parts of the application's UI.
 *
 */
public class GeneralUIObservables {

	//------------------------------------------------------- IActivatable
	
	/**
	 * Which of the active {@link IActivatable} element is active at the moment?
	 * {@link IActivatable#getCloseTrigger(boolean)} takes effect for this element if
	 * some actions is needed (like a confirmation which pauses an update thread).
	 */
	public static final ObjectProperty<IActivatable> activeArea = new SimpleObjectProperty<>();

	/**
	 * Current active workbench tab.
	 */
	public static final ObjectProperty<ViewTab> activeTab = new SimpleObjectProperty<>();

	/**
	 * Currently active elements.
	 */
	public static final ObservableSet<Object> activeElements = FXCollections.<Object>observableSet();	
	
	
}
