package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.Message;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.ui.treetable.control.TreeCell;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.evaluation.process.ModelTreeTableViewActionExecuter;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * Connects a view configured by lines and columns (a {@link TableConfigController}) to the model
 * data without a tree table: evaluates the elements of the lines and the contents of single cells,
 * and sets values. The evaluation follows the tree table's {@link de.evbenia.tableview.ui.table.ModelContentProvider}.
 */
public class ModelDataConnector {

	private final TableConfigController controller;
	private final ModelTreeTableViewActionExecuter executer = new ModelTreeTableViewActionExecuter();
	private ParametricFilterCollector filterCollector;
	/** The evaluation context of the view, set by {@link #initialize(EvaluationContext, ParametricFilterCollector)}. */
	public EvaluationContext viewCtx;

	public ModelDataConnector(TableConfigController controller) {
		this.controller = controller;
	}

	/**
	 * @param parentCtx the view's context
	 * @param filterCollector the parameters chosen for the view, or null for a view without parameters
	 */
	public void initialize(EvaluationContext parentCtx, ParametricFilterCollector filterCollector) {
		this.filterCollector = filterCollector;
		this.viewCtx = filterCollector != null ? filterCollector.ctx : parentCtx;
		executer.initialize(viewCtx.getEditor());
	}

	/**
	 * @return the chosen parameters as text, or null for a view without parameters
	 */
	public String getParametricCategoryString() {
		return filterCollector != null ? filterCollector.getParametricCategoryString() : null;
	}

	/**
	 * @return false if the user declined to choose the parameters
	 */
	public boolean requestFilterValues() {
		return filterCollector == null || filterCollector.requestFilterValues();
	}

	public ModelHistoryManager getUndoManager() {
		return viewCtx.getEditor().getHistoryManager();
	}

	/**
	 * The root lines are evaluated from the model itself, as in the tree table.
	 */
	public EvaluationResultSegment getBaseElement() {
		return null;
	}

	/**
	 * Evaluates the elements of a line below the given parent; each gets its own line context.
	 */
	public List<IElement> evaluateLineElements(EvaluationResultSegment parent, LineFacade facade, EvaluationContext ctx) {
		IOperand path = facade != null ? facade.getPath() : null;
		if (path == null || facade.dontShow())
			return Collections.emptyList();
		try {
			IOperand last = path.getLastRelevantSegment();
			// The final navigation step creates a line context for each result.
			if (last instanceof NavigationSegment)
				((NavigationSegment) last).needToCreateLineContext = true;

			List<IElement> elements = Evaluator.evaluateElement(parent, path, ctx);
			for (Iterator<IElement> it = elements.iterator(); it.hasNext();) {
				IElement element = it.next();
				// Drops results that are not segments, the parent itself and elements of the
				// parent chain, so recursive rules do not nest forever.
				if (element instanceof EvaluationResultSegment && element != parent
						&& !isContainedInParentChain((EvaluationResultSegment) element, ctx)) {
					EvaluationResultSegment seg = (EvaluationResultSegment) element;
					if (seg.lineContext == null)
						seg.lineContext = new EvaluationContext(ctx, ctx.validationCtx, seg);
					// Colors set while evaluating the line become line colors.
					if (seg.lineContext.bgcolor != null)
						seg.lineContext.lineBgColor = seg.lineContext.bgcolor;
					if (seg.lineContext.fgcolor != null)
						seg.lineContext.lineFgColor = seg.lineContext.fgcolor;
					if (controller.hasChildFunctions())
						ctx.addChildLineContext(seg.lineContext);
				} else {
					it.remove();
				}
			}
			return elements;
		} catch (EvaluationException e) {
			// An evaluation error yields no elements.
			e.printStackTrace();
		}
		return Collections.emptyList();
	}

	private boolean isContainedInParentChain(EvaluationResultSegment chain, EvaluationContext ctx) {
		EvaluationResultSegment test = chain.getParent();
		TypedElement element = chain.getTypedElement();
		return test != null && test.isContained(element, ctx.element);
	}

	/**
	 * Fills the cell with the text, colors and elements of the column's rule evaluated on the
	 * element. A hidden column, a faulty rule or a missing element leave the cell empty.
	 */
	public void evaluateText(EvaluationResultSegment element, ColumnFacade column, TreeCell cell) {
		if (element == null || column == null || column.dontShow())
			return;
		ParsedRule rule = column.getParsedRule();
		if (rule == null || rule.path == null || rule.hasErrors())
			return;
		EvaluationContext ctx = element.lineContext != null ? element.lineContext : viewCtx;
		// Colors of an earlier evaluation are cleared, so only the colors set by this rule apply.
		ctx.bgcolor = null;
		ctx.fgcolor = null;
		try {
			List<IElement> list = Evaluator.evaluateElement(element, rule.path, ctx);
			cell.setText(FormatterFactory.formatText(list, column.getRuleManager().getFormatter()));
			cell.data = new ChangeTrigger<Object>();
			cell.data.setData(list);
		} catch (EvaluationException e) {
			cell.setText(I18NMessages.getMessage(e.getProblems().key));
		}
		// The cell's own colors win over the line colors.
		cell.bgColor = toRGB(ctx.bgcolor != null ? ctx.bgcolor : ctx.lineBgColor);
		cell.fgColor = toRGB(ctx.fgcolor != null ? ctx.fgcolor : ctx.lineFgColor);
	}

	private static RGB toRGB(Color color) {
		return color != null ? new RGB((int) Math.round(color.getRed() * 255), (int) Math.round(color.getGreen() * 255),
				(int) Math.round(color.getBlue() * 255)) : null;
	}

	/**
	 * Sets a value at the end of the path starting at the element.
	 *
	 * @return a problem message, or null
	 */
	public Message setValue(EvaluationResultSegment element, IOperand path, Object data) {
		return executer.setElementValue(element, path, data).problems;
	}
}
