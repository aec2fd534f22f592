/*
 * Connects a TableDescriptionAdapter built from a form description to a ModelDataConnector, and
 * turns the model elements it evaluates into FormSection objects and their FormField values. The
 * adapter maps each section facade to a line facade and each widget to a column facade, and those
 * facades are what get evaluated here. initialize must run before getRootSections,
 * getChildSections, updateFields, getViewContext or setValue, because these use the model
 * connector without a null check. The title, category string, filter request and undo manager
 * calls fall back to defaults before that.
 */
package de.evbenia.forms.ui.view.control;

import de.evbenia.core.explorer.IParameterHandler;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.treetable.control.TreeCell;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.forms.ui.config.control.FormController;
import de.evbenia.forms.ui.config.facades.RuledLabelFacade;
import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.view.control.ModelDataConnector;
import de.evbenia.core.ui.tabbedviews.process.ParametricViewKey;

import java.util.ArrayList;
import java.util.List;

public class FormDataConnector implements IParameterHandler {

	// ********************************************************************************************
	// attributes

	public final FormController controller;
	/**
	 * Null until initialize runs; each call to initialize replaces it with a new connector.
	 */
	private ModelDataConnector modelConnector;
	/**
	 * Built on the first getViewKey call from the description and this connector, then reused.
	 */
	private ParametricViewKey key;
	public TableDescriptionAdapter tdescAdapter;

	// ********************************************************************************************
	// constructors

	public FormDataConnector(TableDescriptionAdapter controller) {
		this.tdescAdapter = controller;
		// Read once into a final field, so this controller stays fixed even if the adapter's
		// formController field is later reassigned.
		this.controller = tdescAdapter.formController;
	}

	// ********************************************************************************************
	// public methods

	public ParametricViewKey getViewKey() {
		// Lazy creation keeps one key per connector, so later lookups compare against the same
		// instance.
		if (key == null)
			key = new ParametricViewKey(getViewDescription(), this);
		return key;
	}

	public String getViewTitle() {
		String cName = modelConnector != null ? modelConnector.getParametricCategoryString() : null;
		// With the name "Sales" and category "North" the title is "Sales[North]"; a null, empty or
		// blank category gives just "Sales".
		return controller.desc.getName() + ((cName != null && !"".equals(cName.trim())) ? "[" + cName + "]" : "");
	}

	public IViewDescription getViewDescription() {
		return controller.desc;
	}

	public String getParametricCategoryString() {
		// Gives an empty string rather than null before initialize.
		return modelConnector != null ? modelConnector.getParametricCategoryString() : "";
	}

	public boolean requestFilterValues() {
		// Without parameters there is nothing to request.
		return modelConnector == null || modelConnector.requestFilterValues();
	}

	public UndoManager getUndoManager() {
		// Null before initialize; callers that cast the result need an initialized connector.
		return modelConnector != null ? modelConnector.getUndoManager() : null;
	}

	public void initialize(EvaluationContext parentCtx, ParametricFilterCollector filterCollector) {
		// The filter collector may be null; the report handler passes null when the filters
		// produced no parametric key.
		this.modelConnector = new ModelDataConnector(tdescAdapter);
		modelConnector.initialize(parentCtx, filterCollector);
	}

	public void dispose() {
		// Tells the form controller first, then drops the Notifier listeners held for this object.
		controller.viewClosed();
		Notifier.removeListener(this);
	}

	public boolean updatePaths(boolean fromExtern) {
		// True when any line or column rule took over a new path in the adapter.
		return tdescAdapter.updatePaths(fromExtern);
	}

	public void refreshDataConnection() {
		// The adapter clears and rebuilds its line and column facade maps, so facades looked up
		// earlier are no longer in them.
		tdescAdapter.refresh();
	}

	public EvaluationContext getViewContext() {
		// Throws a NullPointerException if initialize has not run.
		return modelConnector.viewCtx;
	}

	/**
	 * Used to initialize the GUI and after changes to refresh the root section
	 */
	public List<FormSection> getRootSections() {
		// Null, not an empty list, signals that the root has no path, and ReportManager then asks
		// for the special root section.
		if (controller.rootFacade.getCorrectPath() == null)
			return null;
		return getChildElements(modelConnector.getBaseElement(), controller.rootFacade);
	}

	/**
	 * Used to initialize the GUI and after changes to refresh the root section
	 */
	public FormSection getSpecialRootSection() {
		// Only a root without a path that still has rule-based widgets yields a page; it carries
		// no element.
		if (controller.rootFacade.getCorrectPath() == null && !controller.rootFacade.getRuleBasedFacades().isEmpty())
			return new FormSection(controller.rootFacade, null);
		return null;
	}

	/**
	 * Evaluates the child sections of the given parent section
	 */
	public List<FormSection> getChildSections(FormSection parent, SectionFacade facade) {
		// A null parent evaluates the line from no element, as for top-level sections.
		return getChildElements(parent!=null ? parent.element : null, facade);
	}

	private List<FormSection> getChildElements(EvaluationResultSegment parent, SectionFacade facade) {
		// The section facade is looked up in the adapter's map, so refreshDataConnection must have
		// built it from the same facades.
		List<FormSection> sections = new ArrayList<>();
		// One section per evaluated element. Each element is cast to EvaluationResultSegment, so
		// evaluateLineElements must return only those.
		List<IElement> elements = modelConnector.evaluateLineElements(parent, tdescAdapter.getLineFacade(facade), modelConnector.viewCtx);
		for (IElement element : elements) {
			sections.add(new FormSection(facade, (EvaluationResultSegment) element));
		}
		return sections;
	}

	/**
	 * Updates the fields containing rule-based widgets of the section
	 */
	public void updateFields(FormSection section) {
		for (WidgetFacade facade : section.facade.getRuleBasedFacades()) {
			// The map is filled only for ruled labels and texts of sections reached from the root
			// facade.
			ColumnFacade cFacade = tdescAdapter.getColumnFacade(facade);
			// A widget without a column facade gets no field, and the widgets after it are still
			// evaluated in this pass.
			if (cFacade == null) {
				System.out.println("FormDataConnector(188): no column facade found for " + facade);
				continue;
			}
			TreeCell cell = new TreeCell();
			// A new cell per widget, so text, colors and data come only from this evaluation.
			modelConnector.evaluateText(section.element, cFacade, cell);

			if (facade instanceof RuledLabelFacade) {
				// update the colors:
				if (((RuledLabelFacade) facade).bgColor==null || !((RuledLabelFacade) facade).bgColor.equals(cell.bgColor))
					((RuledLabelFacade) facade).setColor(cell.bgColor, false, true);

				// Colors are set only when they differ or are not yet set; in these calls a true
				// first flag sets the text color and false sets the background.
				if (((RuledLabelFacade) facade).textColor==null || !((RuledLabelFacade) facade).textColor.equals(cell.fgColor))
					((RuledLabelFacade) facade).setColor(cell.fgColor, true, true);
			}
			// Replaces any earlier field for this widget; the cell's data list becomes the field's
			// elements, or null when the cell has none.
			section.setField(facade, new FormField(section, cell.getText(), cell.data!=null ? (List<IElement>) cell.data.getData() : null));
		}
	}

	public Message setValue(EvaluationResultSegment element, IOperand path, Object data) {
		// Returns the problems the write produced, or null, as given by the model connector.
		return modelConnector.setValue(element, path, data);
	}
}
