/*
 * Exports the contents of a named table view as JSON. The view is found by name and loaded, its
 * root path is evaluated into row elements, and each row's cells are evaluated with the matching
 * column container's paths and then formatted. All output goes through the protected hooks
 * createTableStart, createTableHeading, createLineHeader, createCellContent, createLineEnd,
 * createTableEnd and getContentType. A subclass can therefore change the notation while keeping
 * the evaluation. Rule parsing, row filtering and formatter choice follow the same steps as
 * TableContentExtractor.
 */
package de.evbenia.views.table.process;

import de.evbenia.core.actions.IActionHandler;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.utils.JSONUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.TableDescription;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * returns the pure table contents in JSON notation
 */
public class TableContentToJSONExtractor {

	/**
	 * Overwritten on each getTableContent call with the view being exported.
	 */
	private TableDescription desc;
	public TableContentToJSONExtractor() {
		
	}

	public IActionHandler.Result getTableContent(String viewName) throws Exception {
		
		Environment env = StartUpManager.getDefault().getEnv();
		TableDescriptionManager mgr = (TableDescriptionManager) env.getComponent("TableViewsManager");
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		
		try {
			// Lookup is by view name; the NumberFormatException catch below only matters if the
			// view manager throws one.
			IViewDescription view = mgr.vMgr.getViewDescription(viewName);
			if (view instanceof TableDescription) {
				desc = (TableDescription)view;
			} else {
				throw new RuntimeException("\"" + viewName + "\" must be the name of a table view");
			}
		} catch (NumberFormatException nf) {
			
			throw new RuntimeException("cannot open view: " + viewName);
		}
		
		// Loading the view and waiting for the persistor's pending change records both happen
		// before any rule is parsed.
		mgr.load(desc);
		pers.waitForUpdateChangeRecords();
		
		VariablesManager varMgr = (VariablesManager) env.getComponent("VariablesManager");
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		
		ValidationContext ctx = new ValidationContext(varMgr.globalContext.validationCtx);
		EvaluationContext viewCtx = new EvaluationContext(varMgr.globalContext, ctx);
		NavRuleManager ruleMgr = new NavRuleManager(ctx);

		ruleMgr.setInitialText(desc.rootLine.path);
		IOperand path = ruleMgr.getParsedRule().getCorrectPath();

		// The flag is set before evaluation; segments still lacking a lineContext get one in
		// evaluateLineElements.
		IOperand last = path.getLastRelevantSegment();
		if (last instanceof NavigationSegment) {
			
			((NavigationSegment)last).needToCreateLineContext = true;
		}
		
		// After an evaluation failure this list is empty, and the result holds only the table
		// start, the headings and the end.
		List<IElement> lines = evaluateLineElements(path, viewCtx);
		int lineCnt;
		StringBuilder sb = new StringBuilder();

		// begin of json
		createTableStart(sb, desc);

		// format headings
		createTableHeading(sb, desc);
		
		TypeDefinition td = path.getResultingType();
		Map<ColumnDescription, ParsedRule> colRules = new HashMap<ColumnDescription, ParsedRule>(); 
		Map<ColumnDescription, IEvalResultFormatter> formatters = new HashMap<ColumnDescription, IEvalResultFormatter>();
		
		// Je ein Block je Typ
		ColumnContainer cont = null;
		// Containers are matched by identity of the resolved type; the first match wins. With no
		// match, no rows are written, but the "lines" list is still opened and closed.
		for (ColumnContainer cand:desc.columns) {
			
			if (td == mmm.getType(cand.typeName)) {
				
				cont = cand;
				break;
			}
		}
		if (cont != null) {
			
			for (lineCnt = 0; lineCnt < lines.size(); lineCnt++) {
				
				IElement lineElement = lines.get(lineCnt);
				
				// format element id
				createLineHeader(sb, lineElement);
				
				for (int index = 0; index < cont.columns.size(); index++) {
					
					ColumnDescription col = cont.columns.get(index);
					ParsedRule rule = colRules.get(col);
					if (rule == null) {
						
						// Each column's rule is parsed once, with the root result type as base
						// type, and reused for all rows.
						ruleMgr = new NavRuleManager(ctx);
						ruleMgr.setBaseType(td);
						ruleMgr.setInitialText(col.path);
						rule = ruleMgr.getParsedRule();
						colRules.put(col, rule);
					}
					
					path = rule.getCorrectPath();
					// The cast holds because evaluateLineElements keeps only
					// EvaluationResultSegment elements.
					List<IElement> list = Evaluator.evaluateElement(lineElement, path, ((EvaluationResultSegment)lineElement).lineContext);
					IEvalResultFormatter formatter = formatters.get(col);

					if (formatter == null) {
						
						formatter = getFormatter(col, path);
						formatters.put(col,formatter);
					}
					
					// The comma flag compares the column index with the headline count, so it
					// assumes one headline per container column, as RawTableManager builds them.
					createCellContent(sb, desc, FormatterFactory.formatText(list, formatter), index < desc.headlines.size()-1);
				}

				// end of line
				createLineEnd(sb, lineCnt < lines.size() -1);
			}
			
		}
		
		// end of json
		createTableEnd(sb);

		// The content type comes from getContentType, so an override changes both the notation and
		// its declared type.
		IActionHandler.Result result = new IActionHandler.Result();
		result.content = sb.toString();
		result.contentType = getContentType();
		
		return result;
	}
	
	/**
	 * Evaluates the root path without a base element and filters the result in place; an
	 * EvaluationException is printed and yields an empty list.
	 */
	private List<IElement> evaluateLineElements(IOperand path, EvaluationContext ctx) {
		
		List<IElement> evaluatedElements = null;
		
		try {
			
			IOperand last = path.getLastRelevantSegment();
			if (last instanceof NavigationSegment) {
				
				((NavigationSegment)last).needToCreateLineContext = true;
			}
			
			// alle sich selbst referenzierenden elemente entfernen
			evaluatedElements = Evaluator.evaluateElement(null, path, ctx);
			// Removing through the iterator requires the evaluated list to support removal.
			for (Iterator<IElement> it = evaluatedElements.iterator(); it.hasNext();) {
		
				IElement element = it.next();
				if (   !(element instanceof EvaluationResultSegment) 
					|| isContainedInParentChain((EvaluationResultSegment)element, ctx)) {

					it.remove();
				} else {
					
					EvaluationResultSegment seg = (EvaluationResultSegment)element;
					if (seg.lineContext == null) {
						
						// Segments without a line context get one built from the view context and
						// the segment, because cells are evaluated in seg.lineContext.
						seg.lineContext = new EvaluationContext(ctx, ctx.validationCtx, seg);
					}
					
					if (seg.lineContext.bgcolor != null) {
						
						seg.lineContext.lineBgColor = seg.lineContext.bgcolor;
					}
					
					if (seg.lineContext.fgcolor != null) {
						
						seg.lineContext.lineFgColor = seg.lineContext.fgcolor;
					}
				}
			}
			
			return evaluatedElements;
			
		} catch (EvaluationException e) {
			
			e.printStackTrace();
		}
		return Collections.emptyList();
	}
	
	private boolean isContainedInParentChain(EvaluationResultSegment chain, EvaluationContext ctx) {
		
		// A segment without a parent is never treated as contained.
		EvaluationResultSegment test = chain.getParent();
		TypedElement element = chain.getTypedElement();
		if (   test != null
			&& test.isContained(element, ctx.element)) {
			
			return true;
		}
		return false;
	}
	
	
	/**
	 * liefert einen Formatter für eine Lesespalte
	 * @param col lesespalte, in der der Ausdruck steht für den der Formatter gesucht wird
	 * @param op navigations-operationen der lesespalte
	 * @return einen Formatter für eine Lesespalte
	 */
	private synchronized IEvalResultFormatter getFormatter(ColumnDescription col, IOperand op) {
		
		Object o = null;
		// Requires a non-null col.format. A blank format goes straight to the generic formatter;
		// otherwise a date result gets a DateFormatter and a numeric one a NumberFormatter, and
		// exceptions fall back to the generic formatter.
		if (!"".equals(col.format.trim())) {

			try {
				
				String pattern = getFormatPattern(col, op); 
				if (op.isDateType()) {
					
					o = new DateFormatter(pattern, true);
				} else if (op.isNumericType()) {
					
					o = new NumberFormatter(pattern, op.getResultingType() instanceof IntegerTypeDefinition);
				}
				
			} catch (Exception e) {
				
			}
		} 
		if (o == null) {
			
			// wenn kein formatter gewünscht, dann einen generischen formatter suchen
			o = FormatterFactory.getFormatter(op);
			
		}
		// no0Values is set on every NumberFormatter, including one returned by FormatterFactory.
		if (o instanceof NumberFormatter) {
			
			((NumberFormatter)o).setNo0Values(col.no0Values);
		}
		return (IEvalResultFormatter)o;
	}

	private String getFormatPattern(ColumnDescription col, IOperand op) {

		// A non-empty column format wins over the property's defltFormat, which in turn wins over
		// "".
		if (!"".equals(col.format)) {
			
			return col.format;
		}
		return getMMFormat(op);
	}

	/**
	 * returns the format pattern of the resulting property definition <br/>
	 * - an empty string, if there is no resulting property definition.
	 * @param op operand, not null
	 * @return format pattern
	 */
	private String getMMFormat(IOperand op) {
		
		PropertyDefinition pd = op.getResultingPropDef();
		if (pd != null) {
			
			return pd.defltFormat;
		}
		return "";
	}
	
	protected String getContentType() {
		// Overridable together with the create hooks when another notation is written.
		return "application/json";
	}
	
	protected void createTableStart(StringBuilder sb, TableDescription desc) {
		
		// The first entry written is the "table" key with the view's name.
		JSONUtil.keyValue(sb, "table", desc.getName(), 0, true, true);
	}
	
	protected void createTableHeading(StringBuilder sb, TableDescription desc) {
		
		// Opens "headings", writes each title with a comma after all but the last, closes that
		// list, and then opens the "lines" list that createTableEnd closes.
		JSONUtil.listOpener(sb, "headings", 1, false);

		for (int i = 0; i < desc.headlines.size(); i++) {
			
			HeadlineDescription hl = desc.headlines.get(i);
			JSONUtil.value(sb, hl.title, 3, i < desc.headlines.size() - 1);
		}

		JSONUtil.listCloser(sb, 2, true);
		JSONUtil.listOpener(sb, "lines", 1, false);
	}
	
	protected void createLineHeader(StringBuilder sb, IElement lineElement) {
		
		// The row's "element" value is the row element's string value.
		JSONUtil.keyValue(sb, "element", lineElement.getStringValue(), 2, true, true);		
		JSONUtil.listOpener(sb, "cells", 3, false);		
	}
	
	protected void createCellContent(StringBuilder sb, TableDescription desc, String text, boolean comma) {
		
		// Writes one formatted cell value; the comma flag is computed in getTableContent.
		JSONUtil.value(sb, text, 5, comma);		
	}
	
	protected void createLineEnd(StringBuilder sb, boolean comma) {
		
		// Closes the row's "cells" list first, then the row itself; comma separates it from the
		// next row.
		JSONUtil.listCloser(sb, 3, false);
		JSONUtil.treeCloser(sb, 2, comma);		
	}
	
	protected void createTableEnd(StringBuilder sb) {
		
		// Closes the "lines" list, then the outermost level, so it must follow every createLineEnd
		// call.
		JSONUtil.listCloser(sb, 1, false);
		JSONUtil.treeCloser(sb, 0, false);		
	}
	
}
