/*
 * Puts a config-enabled ModelTreeTableArea into a tab view area and passes activation, find and
 * close calls on to it. initialize binds the tab title to the tree's title, starts the table and
 * closes the tab once the view description is flagged deleted. closed() takes those registrations
 * down again.
 */
package de.evbenia.tableview.ui.view.view;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.tabbedviews.view.AbstractViewArea;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.table.TreeStructure;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.scene.layout.StackPane;

public class ModelTreeTableView extends AbstractViewArea {

	public ModelTreeTableArea	area;
	private TreeStructure		tree;

	public ModelTreeTableView() {
		super(new StackPane());
		area = new ModelTreeTableArea(true);
		// The area's node becomes the pane's only child, set on the FX thread.
		FXRunner.run(() -> getPane().getChildren().setAll(area.getNode()));
		hookListeners();
	}

	/**
	 * Closing is deferred with runLater, so the tab is not closed during the deleted-flag
	 * notification.
	 */
	private final InvalidationListener deleteListener = o -> FXRunner.runLater(() -> getTab().close());

	private final ChangeListener<Object> activeTabListener = (o, oldView, newTab) -> { 
	};

	public void initialize(TreeStructure tree) {
		this.tree = tree;
		getTitleProperty().bind(tree.title);
		// The area's table is set up before the delete listener is added.
		area.initializeTable(tree);
		tree.config.desc.deletedProp().addListener(deleteListener);
	}

	public void setConfigEnabled(boolean enabled) {
		
	}
	
	public Object getViewKey() {
		return tree.getViewKey();
	}

	public String getType() {
		return "DataView";
	}

	/**
	 * Only view descriptions are accepted as content.
	 */
	public boolean accepts(Object content) {
		return content instanceof IViewDescription;
	}

	public void activated() {
		area.activated();
	}

	/**
	 * Anything other than a type definition gives false.
	 */
	public boolean showsElement(Object element) {
		if (element instanceof TypeDefinition) return area.showsElement((TypeDefinition) element);
		return false;
	}

	/**
	 * Anything other than a typed element gives false.
	 */
	public boolean showElement(Object element) {
		if (element instanceof TypedElement) return area.showElement((TypedElement) element);
		return false;
	}

	public boolean canClose() {
		// Whether the tab may close is left to the config's askForSaving.
		return tree.config.askForSaving();
	}

	@Override
	public void closed() {
		// The area is closed after the base class, and only then are this view's own listeners
		// removed.
		super.closed();
		area.closed();
		tree.config.desc.deletedProp().removeListener(deleteListener);
		GeneralUIObservables.activeTab.removeListener(activeTabListener);
	}

	private void hookListeners() {
		GeneralUIObservables.activeTab.addListener(activeTabListener);
	}

}
