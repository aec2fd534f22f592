/*
 * A menu entry for one filter value of a column condition, classified at construction as text,
 * boolean, date or numeric from the column path. createPath combines it with the owning facade's
 * column path and equation into rule text. execute applies it to the facade and registers the
 * filter with the controller. Equality, hash and ordering follow the type, so proposals collapse
 * and sort by value except for text.
 */
package de.evbenia.tableview.ui.filter.control;

import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.IfElement;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;

/**
 * Note that internal comparison methods are dependent of those fields set by the constructor
 * and should therefore be called after the constructor call.
 */
public class FilterElement extends MenuEntry {
	
	private static final int TEXT = 1;
	public static final int BOOLEAN = 2;
	private static final int DATE = 3;
	private static final int NUMERIC = 4;
	
	public final ColumnConditionFacade facade;
	
	public int type = TEXT;
	
	/**
	 * Holds the value for BOOLEAN; numValue holds it for DATE and NUMERIC, and both stay at their
	 * defaults when element is null.
	 */
	public boolean b;
	private double numValue;
	
	public FilterElement(String text, IOperand path, IElement element, ColumnConditionFacade facade) {
		super(new I18NWrapper(text));
		this.facade = facade;
		// Boolean, date and numeric paths are checked before IfFunction, so an IF with such a type
		// never reaches that branch.
		if (path.isBooleanType()) {
			type = BOOLEAN;
			b = element != null ? element.getBooleanValue() : false;
		}
		else if (path.isDateType()) {
			type = DATE;
			numValue = element != null ? element.getNumberValue().doubleValue() : 0;
		}
		else if (path.isNumericType()) {
			type = NUMERIC;
			numValue = element != null ? element.getNumberValue().doubleValue() : 0;
		}
		else if (path instanceof IfFunction) {
			// Side effect on the shared facade: an IF-based element forces its equation to EQUALS
			// unless it is NOT_EQUALS.
			if (facade.getEquation() != Tokens.NOT_EQUALS) {
				facade.equation.set(Tokens.EQUALS);
			}
			
			// A numeric IF result gives NUMERIC and a string result gives TEXT, with numValue left
			// at 0. Without a result type, b is true when the element's operand equals the IF's
			// second operand.
			type = BOOLEAN;
			TypeDefinition td = path.getResultingType();
			if (td != null) {
				if (td instanceof INumericTypeDefinition) {
					type = NUMERIC;
				}
				else if (td instanceof StringTypeDefinition) {
					type = TEXT;
				}
			}
			else if (element instanceof IfElement) {
				b = ((IfFunction) path).operands.size() > 1
						&& ((IfElement) element).operand.equals(((IfFunction) path).operands.get(1));
			}
		}
	}
	
	/**
	 * Note that dates MUST be passed in the format specified by the corresponding column.
	 */
	public String createPath() {
		StringBuilder sb = new StringBuilder();
		IOperand path = facade.getColumnPath();
		if (path == null) {
			return "";
		}
		Tokens equation = facade.getEquation();
		// For a navigation with a further segment, an empty label yields empty(path) under EQUALS
		// and has(path) otherwise. Negative equations get an "empty(segment) | " prefix.
		if (path instanceof NavigationSegment && ((NavigationSegment) path).getNextRegularSegment() != null) {
			if ("".equals(getLabel())) {
				return new StringBuilder(facade.getEquation() == Tokens.EQUALS ? "empty(" : "has(").append(path.toString()).append(")").toString();
			}
			if (Tokens.negativeEquations.contains(equation)) {
				sb.append("empty(").append(((AbstractOperand) path).getSegmentString()).append(") | ");
			}
		}
		if (type == BOOLEAN) {
			// Example: b true under EQUALS yields the bare path; b true under NOT_EQUALS yields
			// "(path) = false", without parentheses for navigation paths.
			boolean not = !b;
			if (facade.getEquation() != Tokens.EQUALS) {
				not = !not;
			}
			if (not) {
				String left = path.toString();
				if (!(path instanceof NavigationSegment)) {
					left = new StringBuilder("(").append(left).append(")").toString();
				}
				return sb.append(left).append(" = false").toString();
			}
			else return sb.append(path.toString()).toString();
		}
		else if (type == DATE && (equation == Tokens.EQUALS || equation == Tokens.NOT_EQUALS)) {
			ColumnFacade column = facade.getColumnFacade();
			// Date equality compares formatted text: the path is wrapped in the FORMAT function
			// with the column's applied pattern and compared with the quoted label.
			String pattern = column != null ? ((DateFormatter) column.getRuleManager().getFormatter()).getAppliedPattern() : null;
			sb.append(Functions.FORMAT.getPartitionText());
			sb.append("\"");
			sb.append(pattern);
			sb.append("\", ");
			sb.append(path.toString());
			sb.append(")");
		}
		else {
			sb.append(path.toString());
		}
		sb.append(" ");
		sb.append(equation.getText());
		sb.append(" ");
		switch (type) {
		case DATE:
			if (equation != Tokens.EQUALS && equation != Tokens.NOT_EQUALS) {
				// Ordering comparisons on dates use numValue, cast to int, as a DateElement
				// presentation.
				sb.append(new DateElement(Integer.valueOf((int) numValue)).getElementPresentation());
				break;
			}
			// equality on dates compares the formatted label
		case TEXT:
			sb.append("\"");
			sb.append(getLabel());
			sb.append("\"");
			break;
		case NUMERIC:
			// Whole numbers print without decimals, so 3.0 becomes 3 while 2.5 stays 2.5.
			sb.append(numValue - (int) numValue == 0 ? Integer.toString((int) numValue) : numValue);
		}
		return sb.toString();
	}
	
	protected void execute() {
		facade.setFilter(this);
		facade.tFacade.controller.registerColumnFilter(facade);
	}
	
	@Override
	public int compareTo(MenuEntry o) {
		if (!(o instanceof FilterElement)) {
			return 1;
		}
		FilterElement other = (FilterElement) o;
		switch (type) {
		// False orders before true.
		case BOOLEAN: return b == other.b ? 0 : b ? 1 : -1;
		case NUMERIC:
		case DATE: return numValue - other.numValue < 0 ? -1 : numValue - other.numValue == 0 ? 0 : 1;
		}
		// TEXT falls back to MenuEntry ordering.
		return super.compareTo(o);
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FilterElement)) {
			return false;
		}
		
		FilterElement other = (FilterElement) o;
		// Only this element's type selects the comparison: DATE and NUMERIC compare numValue,
		// BOOLEAN compares b, and TEXT compares trimmed labels.
		switch (type) {
		case DATE:
			Tokens equation = facade.getEquation();
			if (equation != Tokens.EQUALS && equation != Tokens.NOT_EQUALS) {
				return numValue == other.numValue;
			}
		case NUMERIC: return numValue == other.numValue;
		case BOOLEAN: return b == other.b;
		}
		return getLabel().trim().equals(other.getLabel().trim());
	}
	
	@Override
	public int hashCode() {
		switch (type) {
		case DATE:
		// Truncating keeps equal values on equal hashes, e.g. 2.3 and 2.7 both hash to 2.
		case NUMERIC: return (int) numValue;
		case BOOLEAN: return b ? 1 : 2;
		}
		return getLabel().hashCode();
	}
}
