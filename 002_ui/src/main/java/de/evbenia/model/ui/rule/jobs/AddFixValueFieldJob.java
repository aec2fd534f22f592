package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.Placeholder;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.process.RuleSupport;

import java.util.Date;

/**
 * Inserts a fix value (a default literal fitting the expected type) at the selected element,
 * or as initial text if the rule is still empty.
 */
public class AddFixValueFieldJob extends BaseNavPathChangeJob {

	/** Empty quoted String is default, if no other type is known. */
	private static final String EMPTY_TEXT = "\"\"";
	
	public static final CommandType COMMAND = new CommandType(AddFixValueFieldJob.class);

	@Override
	public synchronized void execute(JobContext ctx) {
		super.execute(ctx);
		
		RuleElement selected = controller.getSelected();
		
		// A blank rule has no element to attach to, so the whole text becomes the empty quoted
		// string.
		if (controller.getRuleText().isBlank()) {
			setInitialText(EMPTY_TEXT);
			controller.addAndCommitTransaction(this);
		} else if ((selected != null) && ((selected instanceof Placeholder) || (selected.partition.token == Tokens.NAME) || (selected.partition.token == Tokens.FUNCTION))) {
			RuleElement segment = selected;
			String toInsert = null;
			
			// On the right of an equation, the literal is derived from the first segment of the
			// left side, so it fits the type it is compared with.
			if (RuleSupport.isAfterEquation(selected)) {
				segment = RuleSupport.getFirstSegment(RuleSupport.getOppositeEquationElement(selected, true));
				IOperand path = segment.getAnalyzed();
				toInsert = getDefaultValue(path);
			} else {
				Class<?> cls = null;
				if (selected instanceof Placeholder) {
					// The first placeholder in a filter always gets "0", whatever type it
					// requires.
					if (RuleSupport.isFirstInFilter(selected)) {
						toInsert = "0";
					} else {
						cls = ((Placeholder)selected).typeTester.requiredType;
					}
				} else {
					try {
						// If the container, its analysis or its resulting type is missing, the
						// exception is swallowed and cls stays null.
						cls = selected.getContainer().getAnalyzed().getResultingType().getClass();
					} catch (NullPointerException npe) {
						// ignore here	
					}	
				}
				
		        if (toInsert == null) {
		        	toInsert = getDefaultValue(cls);
		        }
			}
			 
	        if (toInsert == null) {
	        	toInsert = EMPTY_TEXT;
	        }
	        
	        if (text.isBlank()) {
				setInitialText(toInsert);
			} else {
				// remove all possible structures, before setText swaps a function for a new
				// element that takes over its filter and next segment
				selected.nextSegment = null;
				selected.inFilter    = null;
				selected.inBrackets  = null;
				
				setText(selected, toInsert);
				
				controller.updateRuleFromTree();
			}
	        
	        controller.addAndCommitTransaction(this);
		}
	}

	/**
	 * Order matters: a property with a value list gives its quoted adapted value, a date property
	 * gives today's date, and otherwise the operand decides between "1", "true" and the empty
	 * quoted string.
	 */
	private String getDefaultValue(IOperand path) {
		PropertyDefinition pd = (path != null) ? path.getResultingPropDef() : null;
		if (pd != null) {
			if (pd.hasValues()) {
				return new StringBuilder("\"").append(pd.getAdaptedValue(null)).append("\"").toString();
			} else if (pd.getType() == BaseTypeFactory.getDateType()) {
				return new DateElement(new Date()).getElementPresentation();
			}
		}
		 
		return (path != null) ? (path.isNumericType() ? "1" : (path.isBooleanType() ? "true" : EMPTY_TEXT)) : EMPTY_TEXT;
	}
	 
	/**
	 * Numeric types match by subtype, but boolean only by exact class. A null class gives the empty
	 * quoted string.
	 */
	private String getDefaultValue(Class<?> cls) {
		if (cls == null) {
			return EMPTY_TEXT;
		}
		if (INumericTypeDefinition.class.isAssignableFrom(cls)) {
			return "1";
		}
		if (BooleanTypeDefinition.class == cls) {
			return "true";
		}
		return EMPTY_TEXT;
	}
}
