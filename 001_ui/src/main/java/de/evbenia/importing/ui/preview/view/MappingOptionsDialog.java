/*
 * Edits the options of one property mapping. reconnect resolves the mapping from the job's primary
 * element, either a type label's facade or a table cell matched to its property mapping, and binds
 * the title parameter to the mapping's rule text. reconnect must therefore run before
 * initializeContent, which reads the facade. Content setup picks a date, number or string format
 * pane to suit the formatter and shows the type field only while the property is marked as new.
 * Blanking the title closes the window.
 */
package de.evbenia.importing.ui.preview.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.importing.ui.facades.TypeMappingFacade;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ui.rule.view.FormatDateArea;
import de.evbenia.model.ui.rule.view.FormatNumberArea;
import de.evbenia.model.ui.rule.view.FormatStringArea;

import java.util.function.BiPredicate;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * Options of a single property mapping for an import. An appropriate 
 * pane for formatting is being chosen automatically.
 * 
 *
 */

public class MappingOptionsDialog extends WorkbenchWindow {
  
  /**
   * Set only by the first reconnect; later calls keep it.
   */
  private PropertyMappingFacade facade;
  
  /**
   * The current format pane, reused while the formatter keeps its kind.
   */
  private AbstractPresenter formatArea;
  
  public final StringProperty titleParam = new SimpleStringProperty("");
  
  /**
   * Enabled only when a mapping is focused, its text is not blank and the data is not yet
   * processed. The focus listener is also run while no mapping is focused.
   */
  public static BiPredicate<JobContext,Object> enablement  = (ctx,o) -> {
    PropertyMappingFacade pf = facadeOf(ctx, o);
    return pf != null && !pf.getText().isBlank() && !pf.getController().isDataProcessed();
  };
  
  /**
   * The focused mapping: the facade of a type label, or for a cell of the import table the facade
   * of the cell's property mapping.
   */
  private static PropertyMappingFacade facadeOf(JobContext ctx, Object o) {
    if (o instanceof CellWrapper) {
      ImportController controller = (ImportController) PropertyUtil.findPropertyValue(ctx.getAnchor(), ImportController.class);
      // A cell is matched by comparing its property mapping by identity against the mappings of
      // every type.
      for (TypeMappingFacade tm : controller.typeMappings)
        for (PropertyMappingFacade pf : tm.container.mappings)
          if (pf.pm == ((CellWrapper) o).getPropertyMapping()) return pf;
    }
    // A cell whose mapping has no facade ends here with null, as does any element of another kind.
    return o instanceof PropertyMappingFacade ? (PropertyMappingFacade) o : null;
  }

  
  @FXML
  private StackPane formatPane;
  @FXML
  private HBox newTypeArea;
  @FXML
  private TextField propertyTypeField;
  @FXML
  private CheckBox onlyShow;
  
  public boolean reconnect(JobContext ctx) {
    if (facade == null) {
      facade = facadeOf(ctx, ctx.getPrimaryElement());
      titleParam.bind(facade.getRuleManager().text);
    }
    return true;
  }
  
  private EditSupport.TextFieldBindingForFixValues<Object,TypeDefinition> typeBinding;
  
  @Override
  protected void initializeContent() {
    // The listener runs at once and on every formatter change; the pane work is deferred to the UI
    // thread.
    BindUtils.addAndRunListener(facade.pm.getRuleManager().formatterProperty(), (observable, oldValue, newValue) -> {
      IEvalResultFormatter formatter = newValue;
      FXRunner.runLater(() -> {
        boolean showFormat = false;
        if (formatter instanceof DateFormatter) {
          // A new date pane is built only when the current pane is of another kind; otherwise it
          // just receives the new formatter.
          if (!(formatArea instanceof FormatDateArea)) {
            formatArea = new FormatDateArea(null);
          }
          ((FormatDateArea)formatArea).setFormatter((DateFormatter)formatter);
          showFormat = true;
        } else if (formatter instanceof NumberFormatter) {
          if (!(formatArea instanceof FormatNumberArea)) {
            formatArea = new FormatNumberArea(null,null);
          }
          ((FormatNumberArea)formatArea).setFormatter((NumberFormatter)formatter);
          showFormat = true;
        } else if (formatter instanceof ToStringFormatter) {
           if (!(formatArea instanceof FormatStringArea))
              formatArea = new FormatStringArea(null);
           ((FormatStringArea)formatArea).setFormatter((ToStringFormatter)formatter);
           showFormat = true;
        }
        // Any other formatter, or none, empties the pane.
        if (showFormat) {
          formatPane.getChildren().setAll(formatArea.getNode());
        } else {
          formatPane.getChildren().clear();
        }
        // Resizes the window to the changed content.
        fitOptimalSize();
      }); 
      });
    EditSupport.connect(onlyShow,facade.onlyShow,null,null);
    BindUtils.addAndRunListener(facade.isNewProp, (observable, oldValue, newValue) -> {
      Boolean isNew = newValue;
      // The type field is connected each time the property is marked as new.
      if (isNew) { 
        // The field offers the base types, shown through their messages.
        typeBinding = EditSupport.connect(propertyTypeField, 
            null,facade.targetType, null, BaseTypeFactory.getBaseTypes(), 
            td -> BaseTypeFactory.getMsg(td),facade.isNewProp);
      } else if (typeBinding!= null) typeBinding.unconnect();
      // Hiding alone would keep the space; setManaged(false) also removes the area from layout so
      // the window can shrink.
      newTypeArea.setVisible(isNew);
      newTypeArea.setManaged(isNew);
      fitOptimalSize();
    });
    
    titleParam.addListener((b,o,n) -> {
      // A null or blank title closes the window, on the UI thread.
      if (n == null || n.isBlank()) {
        FXRunner.runUIorLater(()-> close());
      }
    });
    
  }

 
}
