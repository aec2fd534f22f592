/*
 * Chooses and checks result formatters for property definitions and operand paths, and joins
 * formatted element lists into one text. For a path, a formatter on its resulting property
 * definition wins; otherwise date paths get the shared default DateFormatter, numeric paths a new
 * NumberFormatter, and anything else the shared ToStringFormatter. isValidFormatter applies the
 * same type categories to decide whether a given formatter fits a path.
 */
package de.evbenia.model.evaluation.formatting;

import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;

public class FormatterFactory {
	
	public static final String SEP = ", ";
	public static final ToStringFormatter DEFAULT = new ToStringFormatter(null);
	
	public static IEvalResultFormatter getFormatter(PropertyDefinition pd) {
		IEvalResultFormatter formatter = pd!=null?pd.getFormatter():null;
		return formatter!=null?formatter:DEFAULT;
	}

	public static IEvalResultFormatter getFormatter(IOperand path) {
		PropertyDefinition pd = path!=null?path.getResultingPropDef():null;
		if(pd!=null) {
			IEvalResultFormatter formatter = pd.getFormatter();
			if(formatter!=null) { 
				return formatter;
			}
		}
		if(path!=null && path.isDateType()) {
			return DateFormatter.getDefault();
		} else if(path!=null && path.isNumericType()) {
			// A new instance per call, flagged as integer when the resulting type is an
			// IntegerTypeDefinition.
			return new NumberFormatter(null,path.getResultingType() instanceof IntegerTypeDefinition);
		} else {
			return DEFAULT;
		}	
	}
	
	public static boolean isValidFormatter(IEvalResultFormatter formatter, IOperand path ) {
		PropertyDefinition pd = path!=null?path.getResultingPropDef():null;
		// Properties with value lists accept only a ToStringFormatter, checked before the date and
		// numeric cases.
		if(pd!=null && pd.hasValues()) { 
			return formatter instanceof ToStringFormatter;
		} else if(path!=null && path.isDateType()) {
			return formatter instanceof DateFormatter;
		} else if(path!=null && path.isNumericType()) {
			if(formatter instanceof NumberFormatter && 
				 !( ( ((NumberFormatter)formatter).isInteger() ) ^ ( BaseTypeFactory.getIntegerType() == path.getResultingType() )) ) {
				return true;  
			} else {
				return false;
			}
		} else {
			return formatter instanceof ToStringFormatter;
		}
	}

	public static String formatText(List<? extends IElement> list, IEvalResultFormatter formatter) {
		List<String> texts = new ArrayList<>();
		CollectionsUtil.loop(list, element->{
			// Without a formatter each element's string value is used; texts are joined with ", ".
			texts.add(formatter!=null ? formatter.format(element) : element.getStringValue());
		});
		return StringUtil.join(texts,SEP);
	}

}
