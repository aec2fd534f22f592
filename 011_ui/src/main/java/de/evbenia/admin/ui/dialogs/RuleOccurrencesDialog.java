/*
 * Searches where a navigation rule occurs. The user picks a reference type and enters a path.
 * Pressing Enter in the path field parses the path on a background thread and hands the parsed
 * path and its one-line rule text to a connector, whose tree fills the table. The rule manager is
 * built from the global validation context of the variables manager, and the cursor shows a wait
 * state while a search runs.
 */
package de.evbenia.admin.ui.dialogs;

import static de.evbenia.core.accessControl.AccessControlObservables.isAdministrator;

import de.evbenia.admin.ui.control.RuleOccurrenceConnector;
import de.evbenia.admin.ui.control.RuleOccurrenceConnector.AbstractElement;
import de.evbenia.admin.ui.control.RuleOccurrenceConnector.RuleElement;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.table.TreeTableViewSupport;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.BooleanExpression;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

/**
 * Class shows all occurrences of a rule given through a navigation path on slaves.
 */
public class RuleOccurrencesDialog extends WorkbenchWindow {

  public static boolean isSingle = true;
  public static final Supplier<BooleanExpression> enablement =
      () -> StartUpManager.getDefault().environment.isNotNull().
      and(isAdministrator).and(AccessControlObservables.regularLicense);

  @FXML private TextField refTypeField;
  @FXML private TextField pathField;

  @FXML private TreeTableView<AbstractElement> table;
  @FXML private TreeTableColumn<AbstractElement, String> occurrenceColumn;
  @FXML private TreeTableColumn<AbstractElement, String> ruleColumn;

  private NavRuleManager ruleMgr;
  private RuleOccurrenceConnector connector;

  @Override
  protected void initializeContent() {

    /*
     * init NavRuleManager
     */
    Environment env = StartUpManager.getDefault().getEnv();
    // A single rule manager is created per initialization and reused by each search.
    ruleMgr = new NavRuleManager(
        ((VariablesManager)env.getComponent("VariablesManager")).globalContext.validationCtx);
    // Supplies the user types offered for the reference type field.
    MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");

    /*
     * Edit support for reference type.
     */
    EditSupport.connect(refTypeField, this, ruleMgr.baseTd,
        mmm.getUserTypes(), null, td -> td.getName());

    /*
     * action for search
     */
    pathField.setOnAction(e -> ExecutionEngine.runInNewThread(() -> {
      // UI changes are posted to the FX thread because this block runs on a new thread.
      FXRunner.runLater(() -> getScene().setCursor(Cursor.WAIT));
      ruleMgr.setInitialText(pathField.getText());
      IOperand path = ruleMgr.getParsedRule().getCorrectPath();
      String rule = ruleMgr.getOneLineText();
      // An empty one-line text leaves the table showing the previous results.
      if (!rule.isEmpty()) {
        connector.setElement(path, rule);
      }
      // Restores the cursor and calls the handler stored under OPTIMAL_SIZE_LISTENER in the
      // table's properties with a null event, so a handler must be stored under that key.
      FXRunner.runLater(() -> {
      getScene().setCursor(Cursor.DEFAULT);
      ((EventHandler)table.getProperties().get("OPTIMAL_SIZE_LISTENER")).handle(null);
      });
    }));

    /*
     * Connect table
    */
    connector = new RuleOccurrenceConnector(env);
    // The search handler reads connector only when a search runs, so creating it after registering
    // the handler is still in time.
    table.setRoot(connector.getRoot());
    table.setShowRoot(false);
    TreeTableViewSupport.prepareRowFactory(table);
    // Null and rule elements get the rule-cell id, and any other element gets view-cell.
    Function<AbstractElement, String> idProvider =
        e-> e!=null && !(e instanceof RuleElement) ? "view-cell" : "rule-cell";
    if (occurrenceColumn!=null) {
      TreeTableViewSupport.prepareColumnForFreeText(occurrenceColumn,
          e-> e.desc, idProvider);
    }
    if (ruleColumn!=null) {
      TreeTableViewSupport.prepareColumnForFreeText(ruleColumn,
          e ->  e.rule, idProvider);
    }
  }
}
