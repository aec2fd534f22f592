/*
 * Renders a stored table view as an HTML table. The view is looked up by numeric id and loaded,
 * then its root path is parsed and evaluated to get one element per row. Each row element is
 * evaluated with every column path of the column container whose type matches the root path's
 * result type. Each cell is then formatted and HTML-escaped. Parsed column rules and formatters
 * are cached per column for one call, and the fetched view is kept in the desc field.
 */
package de.evbenia.views.table.process;

import de.evbenia.core.explorer.IViewDescription;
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

public class TableContentExtractor {
	
	/**
	 * Overwritten on each getTableContent call with the view being rendered.
	 */
	private TableDescription desc;
	public TableContentExtractor() {
		
	}

	public String getTableContent(String value) throws Exception {
		
		Environment env = StartUpManager.getDefault().getEnv();
		TableDescriptionManager mgr = (TableDescriptionManager) env.getComponent("TableViewsManager");
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		
		try {
			// The value must be a decimal view id: "abc" ends in "cannot open view: abc", while a
			// known id of a non-table view gives "Is not a table view".
			int id = Integer.parseInt(value);
			IViewDescription view = mgr.vMgr.getViewDescription(id);
			if (view instanceof TableDescription) {
				desc = (TableDescription)view;
			} else {
				throw new RuntimeException("Is not a table view: " + value + " (" + view + ")");
			}
		} catch (NumberFormatException nf) {
			
			throw new RuntimeException("cannot open view: " + value);
		}
		
		// Loading the view and waiting for the persistor's pending change records both happen
		// before any rule is parsed or evaluated.
		mgr.load(desc);
		pers.waitForUpdateChangeRecords();
		
		VariablesManager varMgr = (VariablesManager) env.getComponent("VariablesManager");
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		
		// The root rule and every column rule below are parsed against this same context ctx.
		ValidationContext ctx = new ValidationContext(varMgr.globalContext.validationCtx);
		EvaluationContext viewCtx = new EvaluationContext(varMgr.globalContext, ctx);
		NavRuleManager ruleMgr = new NavRuleManager(ctx);

		ruleMgr.setInitialText(desc.rootLine.path);
		IOperand path = ruleMgr.getParsedRule().getCorrectPath();

		IOperand last = path.getLastRelevantSegment();
		// The flag is set before evaluation; rows whose segment still has no lineContext
		// afterwards get one in evaluateLineElements.
		if (last instanceof NavigationSegment) {
			
			((NavigationSegment)last).needToCreateLineContext = true;
		}
		
		List<IElement> lines = evaluateLineElements(path, viewCtx);
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body><table>");
		sb.append("<tr style=\"background-color: #efefef\">");
		// One header cell per headline, escaped, regardless of which column container is chosen
		// later.
		for (HeadlineDescription hl:desc.headlines) {
			
			sb.append("<th>");
			sb.append(escapeHtml(hl.title));
			sb.append("</th>");
		}
		sb.append("</tr>");
		
		TypeDefinition td = path.getResultingType();
		Map<ColumnDescription, ParsedRule> colRules = new HashMap<ColumnDescription, ParsedRule>(); 
		Map<ColumnDescription, IEvalResultFormatter> formatters = new HashMap<ColumnDescription, IEvalResultFormatter>();
		
		// Je ein Block je Typ
		ColumnContainer cont = null;
		// Containers are matched by identity of the resolved type against the root path's result
		// type. The first match wins, and with no match the table has only its header row.
		for (ColumnContainer cand:desc.columns) {
			
			if (td == mmm.getType(cand.typeName)) {
				
				cont = cand;
				break;
			}
		}
		if (cont != null) {
			
			for (IElement lineElement:lines) {
				
				sb.append("<tr>");
				for (ColumnDescription col:cont.columns) {
					
					// Each column's rule is parsed on the first row only, with the root result
					// type as base type, and then reused for every later row.
					ParsedRule rule = colRules.get(col);
					if (rule == null) {
						
						ruleMgr = new NavRuleManager(ctx);
						ruleMgr.setBaseType(td);
						ruleMgr.setInitialText(col.path);
						rule = ruleMgr.getParsedRule();
						colRules.put(col, rule);
					}
					
					path = rule.getCorrectPath();
					// The cast holds because evaluateLineElements drops every element that is not
					// an EvaluationResultSegment.
					List<IElement> list = Evaluator.evaluateElement(lineElement, path, ((EvaluationResultSegment)lineElement).lineContext);
					IEvalResultFormatter formatter = formatters.get(col);

					if (formatter == null) {
						
						formatter = getFormatter(col, path);
						formatters.put(col,formatter);
					}
					sb.append("<td>");
					// Escaping happens after formatting, so markup inside the data shows up as
					// text.
					sb.append(escapeHtml(FormatterFactory.formatText(list, formatter)));
					sb.append("</td>");
					
				}
				sb.append("</tr>");
			}
			
		}
		
		sb.append("</table></body></html>");
		return sb.toString();
	}
	
	/**
	 * maskiert die HTML-Sonderzeichen eines Textes
	 */
	private static String escapeHtml(Object value) {
		
		// String.valueOf turns null into "null"; an input of a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;.
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Evaluates the root path without a base element and filters the result in place. On an
	 * EvaluationException the trace is printed and an empty list is returned, which leaves a table
	 * with only headers.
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
			// Removing through the iterator requires the list returned by
			// Evaluator.evaluateElement to support removal.
			for (Iterator<IElement> it = evaluatedElements.iterator(); it.hasNext();) {
		
				IElement element = it.next();
				// Dropped are non-segments and segments whose parent reports the segment's typed
				// element as contained for ctx.element.
				if (   !(element instanceof EvaluationResultSegment) 
					|| isContainedInParentChain((EvaluationResultSegment)element, ctx)) {

					it.remove();
				} else {
					
					EvaluationResultSegment seg = (EvaluationResultSegment)element;
					if (seg.lineContext == null) {
						
						// Rows without a line context get one built from the view context and the
						// segment itself, because each cell is later evaluated in seg.lineContext.
						seg.lineContext = new EvaluationContext(ctx, ctx.validationCtx, seg);
					}
					
					// A set bgcolor or fgcolor is copied into the row colors; otherwise
					// lineBgColor and lineFgColor stay unchanged.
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
		// Only a non-blank format builds a formatter here: a date result gets a DateFormatter, a
		// numeric result a NumberFormatter flagged for integer types. Any other type, or any
		// exception while building, leaves o null for the generic fallback.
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
		// no0Values is applied to every NumberFormatter, including one returned by
		// FormatterFactory.
		if (o instanceof NumberFormatter) {
			
			((NumberFormatter)o).setNo0Values(col.no0Values);
		}
		return (IEvalResultFormatter)o;
	}

	private String getFormatPattern(ColumnDescription col, IOperand op) {

		// A non-empty column format wins; an empty one falls back to the property's default, so
		// format "" with defltFormat "#,##0" yields "#,##0".
		if (!"".equals(col.format)) {
			
			return col.format;
		}
		return getMMFormat(op);
	}

	/**
	 * returns the format pattern of the resulting property definition <br/>
	 * - an empty string, if there is no resulting property definition.
	 */
	private String getMMFormat(IOperand op) {
		
		PropertyDefinition pd = op.getResultingPropDef();
		if (pd != null) {
			
			return pd.defltFormat;
		}
		return "";
	}

}
