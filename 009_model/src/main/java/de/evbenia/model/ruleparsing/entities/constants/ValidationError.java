/*
 * Enumerates the error kinds reported while validating scanned and parsed rules, each constant
 * acting as an i18n message. Its key is "ValidationError." followed by the constant name, and its
 * text property is created lazily on first request.
 */
package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Errors used in the validation process for the scanner and parser. 
 */
public enum ValidationError implements II18nMsg{
	PARAMETER_EXPECTED, 
	MORE_PARAMETERS_EXPECTED,
	OPERATOR_EXPECTED, 
	OPERAND_EXPECTED, 
	LEFTSIDE_OPERAND_EXPECTED, 
	
	TYPE_DEFINITION_EXPECTED,
	PROPERTY_DEFINITION_EXPECTED, 
	RELATION_DEFINITION_EXPECTED, 
	NUMBER_EXPECTED, 
	INTEGER_EXPECTED, 
	BOOLEAN_EXPECTED, 
	DATE_EXPECTED, 
	DATE_OR_NUMBER_EXPECTED, 
	TEXT_EXPECTED, 
	DOUBLEQUOTE_EXPECTED, 

	CPATH_DEFINITION_EXPECTED, 
	
	NUM_PARAM_EXPECTED, 
	BOOL_PARAM_EXPECTED, 
	NO_PARENT_LINE_AVAILABLE, 
	PARENT_LINE_MULTIPLE_CANDIDATES, 
	NO_GROUPING_FOR_TYPE, 
	
	NOT_ALLOWED_TOO_MANY_PARAMETERS, 
	NOT_ALLOWED_TOO_MANY_RELATIONS, 
	NOT_ALLOWED_NEXT_SEGMENT, 
	NOT_ALLOWED_FILTER, 
	NOT_ALLOWED_PARAMETERS, 
	NOT_ALLOWED_BASE_PROPERTY, 
	NOT_ALLOWED_NOT_DATE_PARENT, 
	NOT_ALLOWED_NOT_NUMERIC_PARENT, 
	NOT_ALLOWED_FUNCTION, 
	NOT_ALLOWED_UNARY_OPERATOR, 
	NOT_COMPLETE, 
	OPERAND_TYPES_DONT_MATCH, 
	
	NOT_VALID_TEXT, 
	NOT_VALID_OPERATOR, 
	NOT_VALID_ELEMENT_NAME, 
	VARIABLE_HAS_PATH_ERROR, 
	NOT_VALID_CATEGORY_NAME, 
	NOT_VALID_FILTER,
	NOT_VALID_FILTER_TYPE,
	RANGE_OPERAND_MUST_BE_INTEGER, 
	
	NOT_VALID_FUNCTION, 
	FUNCTION_NOT_SUITABLE, 
	;
	
	/**
	 * One property per constant; since enum constants are single instances, every caller of text()
	 * on a constant shares it.
	 */
	private StringProperty text;
	

	@Override
	public String getKey() {
		// E.g. PARAMETER_EXPECTED gives the key "ValidationError.PARAMETER_EXPECTED".
		return new StringBuilder("ValidationError.").append(name()).toString();
	}
	
	@Override
	public final StringProperty text() {
		if (text == null) {
			text = new SimpleStringProperty();
			// refresh from II18nMsg runs only when the property is first created; later calls
			// return the same property without refreshing it.
			refresh();
		}
		
		return text;
	}
}
