package de.evbenia.forms.ui.view.control;

import de.evbenia.core.undo.UndoManager;
import de.evbenia.forms.ui.config.control.FormController;
import de.evbenia.forms.ui.config.facades.RuledLabelFacade;
import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.forms.ui.config.facades.TextFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.HashMap;
import java.util.Map;

/**
 * Presents a form as a table description. Each section facade maps to a LineFacade, and each ruled
 * label or text widget to a ColumnFacade.
 */
public class TableDescriptionAdapter extends TableConfigController {

	// ********************************************************************************************
	// attributes

	public FormController formController;
	/** Set when the view is to be closed without asking for saving. */
	public boolean doClose;
	private Map<SectionFacade, LineFacade> lineFacades = new HashMap<>();
	private Map<WidgetFacade, ColumnFacade> columnFacades = new HashMap<>();
	/** Set when the rule of a line or column followed a meta model change; see updatePaths. */
	private boolean pathsChanged;

	// ********************************************************************************************
	// constructors

	public TableDescriptionAdapter(FormController formController) {
		// No description goes to the superclass; getDesc is overridden to return the form's.
		super(null);
		this.formController = formController;
	}

	// ********************************************************************************************
	// public methods

	@Override
	public ReportDescription getDesc() {
		return formController.desc;
	}

	@Override
	public void initialize(ValidationContext parentCtx) {
		// Runs only once. Later calls with another parent context are ignored.
		if (this.ctx == null) {
			this.ctx = new ValidationContext(parentCtx);
			varController.initialize(getDesc().getVariables(), ctx);
			formController.initialize(this);
			formController.refresh();
			refresh();
			assignIds();
		}
	}

	@Override
	public void refresh() {
		// All mappings are cleared before rebuilding, so removed widgets leave no entries.
		// Existing headlines are kept and reused by index.
		lineFacades.clear();
		columnFacades.clear();

		createLineFacades(formController.rootFacade);
		refreshProtectionState();
	}

	private void createLineFacades(SectionFacade sectionFacade) {
		LineFacade line = new LineFacade(this);
		// The line evaluates the section's rule.
		line.setBaseType(sectionFacade.getRuleManager().getBaseType());
		line.setText(sectionFacade.getRuleManager().getText());
		// Section lines are not editable.
		line.setEditEnabled(false, false);
		lineFacades.put(sectionFacade, line);

		ParsedRule rule = line.getParsedRule();
		// A section without a parsed rule gets a container with a null type.
		TypeDefinition td = rule!=null ? rule.getResultingType() : null;
		ColumnsContainerFacade container = new ColumnsContainerFacade(null, this, td);
		// The counter runs over labels, then texts, and restarts for every section. So the third
		// widget of each section shares the headline "column2".
		int counter = 0;

		// create the columns of the widgets and assign headlines to them:
		for (WidgetFacade facade : sectionFacade.rlabels) {
			RuledLabelFacade rLabel = (RuledLabelFacade) facade;
			ColumnFacade column = newColumnFacade(container, rLabel.getRuleManager());
			column.hl.set(getNextHeadline(counter++));
			container.columnsMap.put(column.getHl(), column);
			columnFacades.put(rLabel, column);
		}
		for (WidgetFacade facade : sectionFacade.texts) {
			TextFacade text = (TextFacade) facade;
			ColumnFacade column = newColumnFacade(container, text.getRuleManager());
			column.hl.set(getNextHeadline(counter++));
			container.columnsMap.put(column.getHl(), column);
			columnFacades.put(text, column);
		}
		for (WidgetFacade facade : sectionFacade.sections) {
			SectionFacade child = (SectionFacade) facade;
			createLineFacades(child);
		}
	}

	/**
	 * A column evaluating the rule of a widget with the widget's format.
	 */
	private ColumnFacade newColumnFacade(ColumnsContainerFacade container, NavRuleManager ruleMgr) {
		ColumnFacade column = new ColumnFacade(null, container);
		column.getRuleManager().setFormat(ruleMgr.getFormat());
		column.setText(ruleMgr.getText());
		return column;
	}

	private HeadlineFacade getNextHeadline(int counter) {
		// Reuses the headline at that index. A new one, "column"+counter with width 100, is
		// created only when the list is shorter.
		if (counter<headlines.size())
			return headlines.get(counter);

		HeadlineFacade hl = new HeadlineFacade(null, this);
		hl.setName("column"+counter);
		hl.setWidth(100);
		headlines.add(hl);
		return hl;
	}

	public LineFacade getLineFacade(SectionFacade facade) {
		return lineFacades.get(facade);
	}

	public ColumnFacade getColumnFacade(WidgetFacade facade) {
		return columnFacades.get(facade);
	}

	@Override
	public void refreshProtectionState() {
		for (LineFacade child : lineFacades.values()) {
			refreshProtectionState(child);
		}
		for (ColumnFacade column : columnFacades.values()) {
			refreshProtectionState(column);
		}
	}

	public boolean updatePaths(boolean fromExtern) {
		boolean isAffected = false;

		// The |= operator evaluates both sides, so every line and column takes over its activated
		// indent string.
		for (LineFacade line : lineFacades.values()) {
			isAffected |= line.getRuleManager().takeOverActivatedIndentString();
		}
		for (ColumnFacade column : columnFacades.values()) {
			isAffected |= column.getRuleManager().takeOverActivatedIndentString();
		}
		// The meta model editor has its context take over every rule's new path before the forms
		// are asked (MetaModelModifier), so the rules changed there count as well.
		isAffected |= pathsChanged;
		pathsChanged = false;

		// Variable paths are checked, and the form controller updated, only for external changes.
		if (fromExtern) {
			isAffected |= varController.updatePaths();
		}
		if (fromExtern && isAffected) {
			formController.update();
		}

		return isAffected;
	}

	/**
	 * The form is persisted through its manager (see FormRulesUpdater), not as a table. Lines and
	 * columns call this when their rule followed a meta model change; updatePaths then reports
	 * the form as affected.
	 */
	@Override
	public void persistTableDescription() {
		pathsChanged = true;
	}

	/**
	 * Forwards the update to the form controller
	 */
	public void update() {
		formController.update();
	}

	public boolean isDirty() {
		return formController.hasUndoTransactions();
	}

	@Override
	public boolean hasUndoTransactions() {
		return formController.hasUndoTransactions();
	}

	@Override
	public UndoManager getUndoManager() {
		return formController.getUndoManager();
	}
}
