/*
 * Presenter for one typed filter section of FilterEditDialog, loaded from FXML and bound to a
 * ViewTypeFilterFacade. initializeContent tags the node with the facade, wires the cascade-type
 * chooser, fills the condition table and places a NavRuleField. The facade's complexProp decides
 * which editor is laid out: the rule field when it is set, the table otherwise. A listener keeps
 * the rule field's item and the table's size in step with that flag.
 */
package de.evbenia.tableview.ui.filter.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.filter.control.ColumnConditionFacade;
import de.evbenia.tableview.ui.filter.control.ViewTypeFilterFacade;

import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public class FilterEditConditionArea extends AbstractPresenter
{

	//
	// tags for connection
	//
	
	public final ViewTypeFilterFacade facade;

	//
	// gui components for one SectionEditor
	//
	
	private static final List<II18nMsg> CASCADE_TYPE_TEXTS = Arrays.asList(
			I18NKeys.filterCascadeTypeIntermediates, I18NKeys.filterCascadeTypeFull);
	
	/**
	 * Offers the cascade values 1 and 2, labelled by getCascadeTypeText.
	 */
	@FXML
	private ChoiceBox<Number> cascadeType;
	
	/**
	 * Labels indexed by grouping value. Entry 0 is null because value 0 is shown without text.
	 */
	private static final List<II18nMsg> groupings= Arrays.asList(
			null, I18NKeys.filterGroupingOr, I18NKeys.filterGroupingAnd);
	
	@FXML
	private HBox complexRule;
	
	@FXML
	private TableView<ColumnConditionFacade> conditionTable;
	
	@FXML
	private TableColumn<ColumnConditionFacade, String> groupingColumn;
	@FXML
	private TableColumn<ColumnConditionFacade, String> columnColumn;
	@FXML
	private TableColumn<ColumnConditionFacade, String> equationColumn;
	@FXML
	private TableColumn<ColumnConditionFacade, String> valueColumn;
	
	//
	// constructor
	//

	public FilterEditConditionArea (ViewTypeFilterFacade facade)
	{
		super("fxml/tableview/filter/filter-condition-area.fxml");		
		this.facade = facade;
	}
	
	protected void initializeContent ()
	{
		// FilterEditDialog's nodeMapper matches this node to its facade by identity under this
		// key.
		getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);
		
		// The chooser takes part in layout only while the facade has cascading rules. Visibility
		// follows layout, so a hidden chooser leaves no gap.
		cascadeType.managedProperty().bind(facade.hasCascadingRules);
		cascadeType.visibleProperty().bind(cascadeType.managedProperty());
		EditSupport.connect(cascadeType, facade.cascadeType, Arrays.asList(1,2), n -> getCascadeTypeText(n), null, null);
		
		connectConditionTable();
		
		NavRuleField<ViewTypeFilterFacade> ruleField = new NavRuleField<>();
		// The rule field goes into the first StackPane that the lookup finds inside complexRule.
		// If there is none, the field stays unattached.
		StackPane  rulePane = (StackPane)complexRule.lookup("StackPane");
		if (rulePane != null)
			rulePane.getChildren().setAll(ruleField.getNode());
		complexRule.managedProperty().bind(new FxWrapper<>(facade.complexProp));
		complexRule.visibleProperty().bind(complexRule.managedProperty());
		// Callback stuff
		BindUtils.addAndRunListener(facade.complexProp,
				(ChangeListener<Boolean>)(o, was, is) ->
				{
					// Entering complex mode hands the facade to the rule field. Leaving it reruns
					// the table's stored optimal-size listener on the current items, if one was
					// stored.
					if (is) 
						ruleField.setItem(facade);
					else
					{
						@SuppressWarnings("unchecked")
						ListChangeListener<ColumnConditionFacade> listener = (ListChangeListener<ColumnConditionFacade>)
								conditionTable.getProperties().get("OPTIMAL_SIZE_LISTENER");
						if (listener != null)
							BindUtils.runListener(conditionTable.getItems(), listener);
					}
				});
		
		// This is the opposite of complexRule's binding, so only one of the rule field and the
		// table is shown at a time.
		conditionTable.managedProperty().bind(new FxWrapper<>(facade.complexProp.not()));
		conditionTable.visibleProperty().bind(conditionTable.managedProperty());
	}

	
	public String getTypeName()
	{
		return facade.getTd().getName();
	}
	
	//
	// condition table
	//
	
	private void connectConditionTable ()
	{
		conditionTable.setEditable(true);
		conditionTable.setItems(new FxListWrapper<>(facade.conditions));
		
		conditionTable.getSelectionModel().setCellSelectionEnabled(true);
		
		TableViewSupport.prepareRowFactory(conditionTable); 
		
		// Each column is configured only if the FXML defined it. Grouping proposals come from each
		// condition, and each label is looked up in groupings by the grouping value.
		if (groupingColumn != null)
			TableViewSupport.prepareColumnForFixValues(
					groupingColumn,
					(ColumnConditionFacade cond) -> cond.grouping,
					cond -> cond.getGroupingProposals(),
					Arrays.asList(ColumnConditionFacade.GROUPING_NONE, ColumnConditionFacade.GROUPING_OR, ColumnConditionFacade.GROUPING_AND),
					i -> (i.intValue() != 0 ? groupings.get(i.intValue()).text() : null),
					null);
		
		// The column choices are the facade's headlines, shown by name.
		if (columnColumn != null)
			TableViewSupport.prepareColumnForFixValues(
					columnColumn,
					(ColumnConditionFacade cond) -> cond.headline,
					facade.getHeadlines(),
					hl -> hl.name,
					null);
		
		// Equations are proposed per condition from Tokens.equations and labelled with each
		// token's description.
		if (equationColumn != null)
			TableViewSupport.prepareColumnForFixValues(
					equationColumn,
					(ColumnConditionFacade cond) -> cond.equation,
					cond -> cond.getEquationTokens(),
					Tokens.equations,
					token -> token.getDesc().text(),
					null);
		
		// Values use a proposal editor: proposals from each condition, a creator for new filter
		// elements, and each filter's label as the cell text.
		if (valueColumn != null)
			TableViewSupport.prepareColumnForProposalEditor(
					valueColumn,
					(ColumnConditionFacade cond) -> cond.filter,
					cond -> cond.getValueProposals(),
					cond -> cond.filterElementCreator(),
					filter -> filter.getLabel());
	}
	
	private String getCascadeTypeText(Number n)
	{
		// Example: 1 gives index 0, the intermediates text, and 2 gives index 1, the full text.
		// Null or 0 give -1 and an empty string.
		int type = n != null ? n.intValue() - 1 : -1; // values start with 1
		return type >= 0 ? CASCADE_TYPE_TEXTS.get(type).getText() : "";
	}
	
}
