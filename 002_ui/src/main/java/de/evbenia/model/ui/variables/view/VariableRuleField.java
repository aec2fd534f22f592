package de.evbenia.model.ui.variables.view;

import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.model.ui.variables.control.VariableFacade;

/**
 * A {@link NavRuleField} for global model variables.
 */
public class VariableRuleField extends NavRuleField<VariableFacade> {


  /**
   * Simple creation of the content from fxml-file.
   */
  public VariableRuleField() {
    // Only this fxml layout sets the field apart from its NavRuleField base.
    super("fxml/tableview/config/variable-rule-field.fxml");
  }



}
