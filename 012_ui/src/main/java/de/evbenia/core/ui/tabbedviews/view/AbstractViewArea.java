package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.presentation.AbstractPresenter;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Base implementation of views.
 *
 */
public abstract class AbstractViewArea extends AbstractPresenter implements IViewArea {

	/**
	 * This type can be used for general data views that present diagrams and node information simultaneously.
	 */
	public final static String CORE_VIEWTYPE = "DataView";
	
	/**
	 * Starts as an empty string, so the title is never null unless a subclass sets it.
	 */
	private StringProperty title = new SimpleStringProperty("");

	/**
	 * Tab currently containing this view area.
	 */
	public ViewTab tab;
	
	/**
	 * @param fxml of the general view body
	 */
	public AbstractViewArea(String fxml) {
		super(fxml);
	}

	/**
	 * @param root container that contains the view area.
	 */
	public AbstractViewArea(Object root) {
		super(root);
	}

	@Override
	public StringProperty getTitleProperty() {
		return title;
	}

	@SuppressWarnings("unused")
	@Override
	public ViewTab getTab() {
		return tab;
	}
	@SuppressWarnings("unused")
	@Override
	public void setTab(ViewTab tab) {
		// Only stores the reference; it does not check that the tab wraps this view.
		this.tab = tab;
	}

	@Override
	public void closed() {
		// Unregisters this view from Notifier, so a subclass that overrides closed() must call
		// super.closed() to keep that.
		Notifier.removeListener(this);
	}
}
