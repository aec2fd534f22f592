/*
 * Rule field for a column that loads its own FXML, can take a node id and sizes itself to the
 * column's width.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;

import javafx.beans.value.ObservableValue;

public class ColumnRuleField extends NavRuleField<ColumnFacade> {
	
	private String id;
	
	public ColumnRuleField() {
		super("fxml/tableview/config/column-rule-field.fxml");
	}
	
	public void setId(String id) {
		this.id = id;
		getNode(); // load before ID, otherwise override
	}
	
	@Override
	public void initializeContent() {
		if(id != null)
			getNode().setId(id);
		super.initializeContent();
	}
	
	@Override
	public void setItem(ColumnFacade facade) {
		// Editing is blocked when the column's controller is not editable, and this flag is set
		// before super.setItem; a null prefWidth leaves the width unbound.
		noEditing = !facade.container.controller.getEditableProperty().get();
		super.setItem(facade);
		ObservableValue<? extends Number> prefWidth = facade.prefWidth();
		if(prefWidth != null) {
			getPane().prefWidthProperty().bind(prefWidth);
		}
	}

}
