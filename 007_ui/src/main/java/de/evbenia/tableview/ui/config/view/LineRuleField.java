/*
 * Rule field for a table line, loaded from its own FXML, that turns editing off when the line's
 * controller is not editable.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.tableview.ui.config.facades.LineFacade;

public class LineRuleField extends NavRuleField<LineFacade> {
	
	public LineRuleField() {
		super("fxml/tableview/config/line-rule-field.fxml");
	}
	
	@Override
	public void setItem(LineFacade facade) {
		noEditing = !facade.controller.getEditableProperty().get();
		super.setItem(facade);
	}

}
