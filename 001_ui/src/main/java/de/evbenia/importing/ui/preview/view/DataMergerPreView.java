/*
 * Shows an import controller's data as a tree table and, above it, a scheme area of per-type
 * mapping panes whose widths and scroll offset follow the table columns. The constructor
 * initializes the controller, loads the FXML templates, builds the root and binds the controller's
 * columns and type mappings to table columns and scheme panes through factory and mapper pairs.
 * Each mapper matches an existing node to its facade by identity, using the facade the factory
 * stored on the node. When the controller reports its data as processed, every type editor is
 * disconnected and every rule field becomes read-only. Activation makes the view the active area
 * and registers its controller for undo, and closing reverses both.
 */
package de.evbenia.importing.ui.preview.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.table.TreeTableViewSupport;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.TextEditSupport;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.view.AbstractViewArea;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.ColumnMappingFacade;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.importing.ui.facades.TypeMappingFacade;
import de.evbenia.model.ui.rule.view.NavRuleField;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.DoubleExpression;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * 
 * Presentation of the import file as a table together
 * with its mapping scheme.
 * 
 *
 */

public class DataMergerPreView extends AbstractViewArea implements IActivatable {

  /**
   * Also serves as the view key, so views are told apart by their controller.
   */
  public final ImportController controller;
 
  /**
   * Takes the place of the plain TreeTableView from the FXML; its hOffset drives the horizontal
   * alignment of the scheme area.
   */
  private FixableTreeTableView<LineWrapper> table;
  
  @FXML
  private VBox schemeArea;
  
  /**
   * Static, so every instance shares the templates split from the first instance's FXML resource.
   */
  private static Map<String,FxmlLoadHelper.SubTree> templates;
  /**
   * One editor binding per type label node, disconnected together once the data is processed; a
   * re-created editor replaces the earlier entry for its node.
   */
  private Map<Node,TextEditSupport.IEditorBinding> editors = new HashMap<>();
 
  private BiFunction<PropertyMappingFacade,Node,Boolean> typeMapper = 
      (f,n) -> f == (n.getProperties().get(PropertyMappingFacade.class));
  
  private Function<PropertyMappingFacade,Node> typeFactory = new Function<PropertyMappingFacade,Node>() {
    
    public Node apply(PropertyMappingFacade pm) {
      Control node = (Control)FxmlLoadHelper.loadFxml(templates.get("mappingType"),DataMergerPreView.this);
      node.getProperties().put(PropertyMappingFacade.class, pm);
      // The mapping options dialog and the label's commands take the focused mapping from here.
      node.getProperties().put(DynamicJobContext.ELEMENT_KEY, pm);
        
      // One-element array as a mutable holder, because the listener lambda can only capture
      // effectively final locals.
      TextEditSupport.IEditorBinding[] lastEditor = new TextEditSupport.IEditorBinding[1];
      
      BindUtils.addAndRunListener(pm.useTypeTextEditor, (observable, oldValue, asFreeText) -> {
        
        // The previous editor is always disconnected first; after processing, the early return
        // leaves the label without an editor.
        if (lastEditor[0] != null) lastEditor[0].unconnect();
        if (controller.isDataProcessed()) return;
        
        // The flag passed to the free-text editor is true only when an earlier editor existed for
        // this label.
        lastEditor[0] = asFreeText 
            ? TextEditSupport.freeTextEditor(node, pm.forDisplay, txt -> pm.setOrCreateType(txt), lastEditor[0] != null)
            : TextEditSupport.fixValuesEditor(node, pm.forDisplay,
                (c) -> pm.getTypeProposals(), txt -> pm.setOrCreateType(txt));
            editors.put(node, lastEditor[0]);
       });
      // The label width follows its column's width so labels line up with the table columns.
      node.prefWidthProperty().bind(pm.column.width);  
      getContributionAdapter().walkThroughTheTree(node);
      return node;
    }
  }; 
 
  /**
   * Every created rule field is collected here so all of them can be switched to read-only once
   * the data is processed.
   */
  private Set<NavRuleField<?>> propFields = new HashSet<>();
  
  private BiFunction<PropertyMappingFacade,Node,Boolean> propMapper = 
      (f,n) -> f == (n.getProperties().get(PropertyMappingFacade.class));
  
  private Function<PropertyMappingFacade,Node> propFactory = pm -> {
      // The rule field is the FXML controller; its root must be set before initializeContent is
      // called on it.
      NavRuleField<PropertyMappingFacade> ruleField = new NavRuleField<>(null);
      propFields.add(ruleField);
      Pane propNode = (Pane)FxmlLoadHelper.loadFxml(templates.get("propertyMapping"),ruleField);
      ruleField.root = propNode;
      ruleField.initializeContent();
      propNode.getProperties().put(PropertyMappingFacade.class, pm);
      propNode.prefWidthProperty().bind(pm.column.width);
      ruleField.setItem(pm);
      getContributionAdapter().walkThroughTheTree(propNode);
      
      return propNode;
    };   
  
  private BiFunction<TypeMappingFacade,Node,Boolean> typeAreaMapper = 
      (t,n) -> t == (n.getProperties().get(TypeMappingFacade.class));
  
  /**
   * The mapping-per-type template must have two Pane children: the first receives the type labels
   * and the second the property mapping panes.
   */
  private Function<TypeMappingFacade,Node> typeAreaFactory = tm -> {
        Pane node = (Pane)FxmlLoadHelper.loadFxml(templates.get("mappingPerType"),DataMergerPreView.this);
        node.getProperties().put(TypeMappingFacade.class, tm);
        ListBinding.bindFx(tm.container.mappings, ((Pane) node.getChildren().get(0)).getChildren(), typeFactory, typeMapper);
        ListBinding.bindFx(tm.container.mappings, ((Pane) node.getChildren().get(1)).getChildren(), propFactory, propMapper);
        // Each row is shifted left by the table's horizontal offset, for example to -40 when the
        // table is scrolled 40 pixels.
        InvalidationListener offsetListener = h -> {
          for (Node line : node.getChildren()) {
            line.setLayoutX(-table.hOffset.get());
          }
        };
        // The node holds the listener strongly; the table only holds it weakly.
        node.getProperties().put(InvalidationListener.class, offsetListener);
        // It also runs once at creation, so a pane added while the table is already scrolled
        // starts aligned.
        BindUtils.addAndRunListener(table.hOffset, new WeakInvalidationListener(offsetListener));
        getContributionAdapter().walkThroughTheTree(node);
        return node;
      };
  /**
   * Created lazily by getColumnFactory and reused for every column afterwards.
   */
  private Function<ColumnMappingFacade,TreeTableColumn<LineWrapper,?>> columnFactory;
  private BiFunction<ColumnMappingFacade,TreeTableColumn<LineWrapper,?>,Boolean> columnMapper =
      (hl,col) -> hl == ((ColumnMappingFacade)col.getUserData());
  
  /**
   * Created only on request through getCloseTrigger and fired from closed.
   */
  private ChangeTrigger<Void> closeTrigger;
    
  public DataMergerPreView(ImportController controller) {
    super("fxml/datamerger/flat-import-table-view.fxml");
    
    this.controller = controller;
    initialize();
  }
  
  @Override
  public Object getViewKey() {
    return controller;
  }
  
  public String getType() {
    return "DataView";
  }
  
  public JobContext getContext() {
    // Jobs started from this view receive the controller as the context data.
    JobContext ctx = new JobContext(null);
    ctx.data = controller;
    return ctx;
  }
  
  public void initializeContent() {
    getTitleProperty().bind(I18NKeys.previewTitle.text());
    getNode().getProperties().put(ImportController.class, controller);
    // replace the TreeTableView defined in the fxml by a fixable table
    table = new FixableTreeTableView();
    // The lookup is by CSS type selector, so the instanceof test guards the replacement, and the
    // loop stops after the first table. The id and properties are copied so styling and property
    // lookups still apply; if the parent is not a Pane, the new table is not inserted.
    for (Node node : getNode().lookupAll("TreeTableView")) {
      if (!(node instanceof TreeTableView)) continue;
        table.setId(node.getId());
        table.getProperties().putAll(node.getProperties());
        Parent parent = node.getParent();
        if (parent instanceof Pane) {
          List<Node> children = ((Pane) parent).getChildren(); 
          int pos = children.indexOf(node);
          children.set(pos,table);
        }
        break;
    }
    // The scheme area moves opposite to the horizontal scroll, keeping the mapping panes above
    // their columns.
    BindUtils.addAndRunListener(table.hOffset, (InvalidationListener)h -> schemeArea.setTranslateX(- table.hOffset.get()));
    initializeTable();
  }

  /**
   * Setup of table parts.
   */
  private void initializeTable() {
    TreeTableView.TreeTableViewSelectionModel<LineWrapper> selectionModel = table.getSelectionModel();
    selectionModel.setCellSelectionEnabled(true);
    selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
    // Cells can be edited only while the controller has pending data.
    table.editableProperty().bind(controller.dataPending);
    table.setShowRoot(false);
    TreeTableViewSupport.prepareRowFactory(table);
  }

 
  
  /**
   * Setup of view part.
   */
  private void initialize() {
    // The controller is initialized before its columns, type mappings and root are bound below.
    controller.initialize();
    
    if (templates == null) {
      URL url = getClass().getClassLoader().getResource(fxmlURL);
      templates = FxmlLoadHelper.splitTemplates(url);
    } 
    
    // The table and schemeArea are used right after createRootNode, so both must be set up by
    // then.
    FxmlLoadHelper.SubTree root = templates.get("root");
    createRootNode(root);
    
    FXRunner.runLater(() -> table.setRoot(controller.root));
   
    ListBinding.bindFx(controller.columns, table.getColumns(),
        getColumnFactory(),columnMapper);
    ListBinding.bindFx(controller.typeMappings, schemeArea.getChildren(),typeAreaFactory,typeAreaMapper);
    // The listener runs once: on the first true value it removes itself and locks all editing
    // parts.
    controller.dataProcessed.addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> o, Boolean was, Boolean is) {
        if (is) {
          o.removeListener(this);
          for (TextEditSupport.IEditorBinding b : editors.values()) {
            b.unconnect();
          }
          for (NavRuleField<?> field : propFields) {
            field.noEditing = true;
          }
        }
        
      }});
  }
  
  private Function<ColumnMappingFacade, TreeTableColumn<LineWrapper, ?>> getColumnFactory() {
    if (columnFactory == null) {
      columnFactory = new Function<ColumnMappingFacade,TreeTableColumn<LineWrapper,?>>() {
        @Override
        public TreeTableColumn<LineWrapper, ?> apply(ColumnMappingFacade facade) {
          final TreeTableColumn<LineWrapper,CellWrapper> column = new TreeTableColumn<>();
          column.setUserData(facade);
          column.setSortable(false);
          column.setText(facade.mapping.getText());
          column.setPrefWidth(100);
          // The column width is pushed to the facade as an int, so a width of 100.7 is stored as
          // 100.
          BindUtils.addAndRunListener(column.widthProperty(), (InvalidationListener)w -> 
              facade.width.set((int) ((DoubleExpression)w).get()));
          
          column.setCellValueFactory(features -> {
            // A line without a cell for this mapping yields a null value, which the cell callback
            // treats as empty.
            CellWrapper cell = features.getValue().getValue().getCell(facade.mapping);
            return cell != null ? cell.observable : null;
          });
         
          column.setCellFactory(TreeTableViewSupport.<LineWrapper,CellWrapper>forFreeTextEditor((TreeTableCell<LineWrapper,CellWrapper>  cell, CellWrapper old) -> {
            CellWrapper item = cell.getItem();
            // A reused table cell first disconnects the status of the item it showed before.
            if (old != null && item != old) {
              old.unconnectStatus();
            }
            if (item != null) {
              cell.textProperty().bind(new FxWrapper<>(item.textProp));
              Object id = item.getStatusId();
              // A StringProperty status id keeps the cell's CSS id live; any other id is set once
              // as text, with null becoming an empty id.
              if (id  instanceof StringProperty) { 
                cell.idProperty().bind(new FxWrapper<>((StringProperty)id));
              } else {
                cell.idProperty().unbind();
                cell.setId(Objects.toString(id, ""));
              }
            } else {
              // The properties are unbound before setting them, because setting a bound JavaFX
              // property throws.
              cell.textProperty().unbind();
              cell.setText("");
              cell.idProperty().unbind();
              cell.setId("");
            }
          },(c,text) -> controller.cellTextChanged(c,text)));
          return column;
        }};
    }
    return columnFactory;
  }

  public void activated() {
    if (controller != null) {
      GeneralUIObservables.activeArea.set(this);
      UndoService.getDefault().registerUndoManager(controller);
    }

  }

  @Override
  public boolean canClose() {
    boolean canClose = super.canClose();
    return canClose;
  }

  public void closed() {
    if (controller != null) {
      // The active area is cleared only if it still points to this view, so a view activated
      // meanwhile keeps its place.
      if (GeneralUIObservables.activeArea.get() == this) {
        GeneralUIObservables.activeArea.set(null);
      }
      // The controller's closing work runs on a new thread.
      ExecutionEngine.runInNewThread(() -> controller.closed());
      UndoService.getDefault().unregisterUndoManager(controller);
    }
    if (closeTrigger != null) closeTrigger.changed(true);
  }
  
  /**
   * With create false this returns null until a trigger has been requested with create true.
   */
  public ChangeTrigger<Void> getCloseTrigger(boolean create) {
    if (closeTrigger == null && create) {
      closeTrigger = new ChangeTrigger<>();
    }
   return closeTrigger;
  }
}
