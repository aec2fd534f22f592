/*
 * Controller of a workbench window that edits one type held by a TypeFacade: the constructor
 * stores the facade, and initializeContent then connects the name, display path and host type
 * fields to it and fills a table with its visible properties. Each edit goes through EditSupport
 * or TableViewSupport, tagged with a TypeChangeEvent or PropertyChangeEvent. The three fields
 * share one disabled binding that follows the controller's editEnabled flag. The window key is
 * derived from the facade, so an open dialog can be found again for the same facade.
 */
package de.evbenia.model.ui.metamodel.view;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.table.SortSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;
import de.evbenia.model.ui.rule.view.NavRuleField;

import javafx.beans.binding.BooleanBinding;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**  Controller of the dialog window for editing a type.*/
public class MetaModelTypeDialog extends WorkbenchWindow {

    /**
     * Set once in the constructor and read by both getKey and initializeContent.
     */
    private TypeFacade facade;

    // Properties of types

    @FXML private TextField typeNameField;

    @FXML private TextField displayPathField;
    
    @FXML private TextField dependentOfField;
    
    // Table to display all properties of a type

    @FXML private TableView<PropertyFacade> propTable;

    @FXML private TableColumn<PropertyFacade, String> nameColumn;

    @FXML private TableColumn<PropertyFacade, String> typeColumn;

    @FXML private TableColumn<PropertyFacade, String> fixValuesColumn;
    
    @FXML private TableColumn<PropertyFacade, String> formatColumn;

    @FXML private TableColumn<PropertyFacade, String> headingColumn;
    
    @FXML private TableColumn<PropertyFacade, String> copyColumn;

    @FXML private TableColumn<PropertyFacade, String> uniqueColumn;

    @FXML private TableColumn<PropertyFacade, String> historyColumn;
    
    @FXML private TableColumn<PropertyFacade, IRuleFacade.RuleFacade> defltValueColumn;    
    
    @FXML private TableColumn<PropertyFacade, String> descColumn;
    
    @FXML private TableColumn<PropertyFacade, String> responsibleColumn;

    /** Constructor.
     * @param facade Type facade. */
    public MetaModelTypeDialog(TypeFacade facade) {
        this.facade = facade;
    }    
    
    @Override
    public WindowKey getKey() {
        // The key text comes from the facade's hashCode, so two dialogs for the same facade get
        // equal keys. It must stay identical to the text built in getKeyFor.
        return new WindowKey("TypeEditorDialog for " + facade.hashCode());
    }
    
    /** Retrieve key to check if a window refers to the specified facade.
     * @param facade Facade to check.
     * @return Key. */
    public static WindowKey getKeyFor(TypeFacade facade) {
        // Rebuilds the same text as getKey, so the result can be compared with the key of an open
        // dialog without having that dialog.
        return new WindowKey("TypeEditorDialog for " + facade.hashCode());
    }    
    
    @Override
    protected void initializeContent() {
        // Registers the facade on the root node under ELEMENT_KEY, the entry DynamicJobContext
        // reads to learn which element the dialog refers to.
        getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);

        // Prepare editing type

        EditSupport.connect(typeNameField, facade.name, facade, TypeChangeEvent.nameChanged);
        // A single negated binding serves all three fields, so they become editable or read-only
        // together whenever editEnabled changes.
        BooleanBinding disabled = facade.controller.editEnabled.not();
        typeNameField.disableProperty().bind(disabled);
        EditSupport.connect(displayPathField, facade.display, facade, TypeChangeEvent.displayChanged);
        displayPathField.disableProperty().bind(disabled);

        // The host type is chosen from the metamodel's user types. The lambda renders a null
        // TypeDefinition as an empty string, so a type without a host shows a blank field.
        EditSupport.connect(dependentOfField, 
                facade, 
                facade.hostType, 
                facade.controller.mmm.getUserTypes(),
                null, 
                (TypeDefinition td) -> td != null ? td.getName() : "", 
                TypeChangeEvent.hostTypeChanged);
        dependentOfField.disableProperty().bind(disabled);

        // Initialize property table

        TableView.TableViewSelectionModel<PropertyFacade> sm = propTable.getSelectionModel();
        // Cell rather than row selection lets single property cells be picked and edited, and
        // several of them at once under the multiple mode set next.
        sm.setCellSelectionEnabled(true);
        sm.setSelectionMode(SelectionMode.MULTIPLE);
        // The wrapper gives the table a list view of visibleProps, so the table shows only what
        // that list holds.
        propTable.setItems(new FxListWrapper<>(facade.visibleProps));
    
        // Makes the controller reachable from the table under the IElementManager class key, for
        // code that looks it up on the table's properties.
        propTable.getProperties().put(IElementManager.class, facade.controller);
        propTable.setEditable(true);
        SortSupport.setSortPolicy(propTable);
        TableViewSupport.prepareRowFactory(propTable);
        
        // Column linking and cell editor installation

        if (nameColumn != null)
            TableViewSupport.prepareColumnForFreeText(
                    nameColumn, 
                    p -> p.name,
                    PropertyChangeEvent.nameChanged);        

        // Each column is wired only when its field is not null, so a layout that leaves a column
        // out is simply skipped. The type column offers the base types, with their keys passed
        // alongside.
        if (typeColumn != null)
            TableViewSupport.prepareColumnForFixValues(
                    typeColumn, 
                    p -> p.targetType, 
                    BaseTypeFactory.getBaseTypes(), 
                    BaseTypeFactory.baseTypeKeys, 
                    PropertyChangeEvent.typeChanged);

        if (fixValuesColumn != null)
            TableViewSupport.prepareColumnForFreeText(
                    fixValuesColumn, 
                    p -> p.fixValues,
                    PropertyChangeEvent.fixedValuesChanged);

        if (formatColumn != null)
            TableViewSupport.prepareColumnForFreeText(
                    formatColumn, 
                    p -> p.format,
                    PropertyChangeEvent.defaultFormatChanged);

        if (headingColumn != null)
            TableViewSupport.prepareColumnForFreeText(
                    headingColumn, 
                    p -> p.defltHeading,
                    PropertyChangeEvent.displayChanged);

        // Fixed-value columns offer their labels in the order given in the array: here no, then
        // yes.
        if (copyColumn != null)
            TableViewSupport.prepareColumnForFixValues(
                    copyColumn, 
                    p -> p.copy,
                    new II18nMsg[] {I18NKeys.columnCopyNo, I18NKeys.columnCopyYes}, 
                    PropertyChangeEvent.copyChanged);

        // Three choices: an empty label first, then optional and mandatory.
        if (uniqueColumn != null)
            TableViewSupport.prepareColumnForFixValues(
                    uniqueColumn, 
                    p -> p.unique,
                    new II18nMsg[] {new I18NWrapper(""), de.evbenia.model.I18NKeys.uniqueOptional,
                            de.evbenia.model.I18NKeys.uniqueMandatory}, 
                    PropertyChangeEvent.uniqueChanged);

        // Three history choices: no, yes and last.
        if (historyColumn != null)
            TableViewSupport.prepareColumnForFixValues(
                    historyColumn, 
                    p -> p.history,
                    new II18nMsg[] {I18NKeys.columnHistoryNo, I18NKeys.columnHistoryYes, I18NKeys.columnHistoryLast}, 
                    PropertyChangeEvent.historyChanged);

        if (defltValueColumn != null) {
            // Unlike the other columns, this one takes the facade property as the cell value and
            // is not wired to a change event here.
            defltValueColumn.setCellValueFactory(cellData -> cellData.getValue().getFacadeProperty());
            // Each cell is drawn by a fresh NavRuleField that is given the cell's RuleFacade.
            defltValueColumn.setCellFactory(
                    TableViewSupport.forTemplate(item -> {
                        NavRuleField<IRuleFacade.RuleFacade> template = new NavRuleField<>();
                        template.setItem(item);
                        return template;
                    }));
        }

        if (descColumn != null)
            TableViewSupport.prepareColumnForFreeText(
                    descColumn, 
                    p -> p.desc,
                    PropertyChangeEvent.descriptionChanged);        

        if (responsibleColumn != null)
            TableViewSupport.prepareColumnForFreeText(
                    responsibleColumn, 
                    p -> p.responsible,
                    PropertyChangeEvent.responsibleChanged);        
    }
}
