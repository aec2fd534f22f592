/*
 * Implements a date rule function that finds the latest change time recorded in the history store
 * for properties of one domain object. It derives the object and the properties of interest from
 * the first input segment, reads per-property change records through the history manager component
 * and returns the newest modification time as a single DateElement, or nothing.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.history.entities.DataRecord;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates, when the property was last changed.
 *
 */
public class LastChangedFunction extends AbstractDateFunction {
	
	public LastChangedFunction(Functions token) {
		super(token);
	}
	

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		checkEitherParametersOrParent();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		if (operand == null || operand.getResultingPropDef() == null)
			throw new ValidationFailedException(ValidationError.PROPERTY_DEFINITION_EXPECTED);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		// Only the first element is used; an empty list makes get(0) throw.
		IElement element = elements.get(0);
		Set<PropertyDefinition> pds = new HashSet<PropertyDefinition>();
		if (element instanceof EvaluationResultSegment) {
			TypeDefinition td = ((EvaluationResultSegment)element).operand.getSegmentType();
			// For an object-typed segment the properties come from this function's own operands,
			// and an empty set means every recorded property counts. For a base-typed segment the
			// property is the segment's own, and the object is its parent.
			if (!td.isBaseType()) {
				for (IOperand op : this.operands) {
					PropertyDefinition pd = op.getSegmentPropDef();
					if (pd != null)
						pds.add(pd);
				}				
			}
			else {
				PropertyDefinition pd = ((EvaluationResultSegment)element).operand.getSegmentPropDef();
				element = ((EvaluationResultSegment)element).getParent();
				if (element != null && pd != null)
					pds.add(pd);
				else
					return results;
			}
			TypedElement te = ((EvaluationResultSegment)element).getTypedElement();
			if (te != null) {
				DataHistoryPersistor dPers = ((ModelHistoryManager)ctx.validationCtx.env.getComponent("HistoryManager")).getDataHistoryPersistor();
				try {
					// A missing type, key or property map throws NullPointerException, which is
					// caught so the result stays empty.
					Map<PropertyDefinition,List<DataRecord>> map = dPers.propChanges.get(te.getType()).get(te.pk);
					long last = 0L;
					for (PropertyDefinition pd : map.keySet()) {
						if (!pds.isEmpty() && !pds.contains(pd))
							continue;
						try {
							List<DataRecord> list = map.get(pd);
							// The last record of each list is taken as its change time; with times
							// 100 and 250 on two matching properties, last becomes 250.
							last = Math.max(last, list.get(list.size()-1).modifier.time);
						}
						catch (NullPointerException e){							
						}
					}
					// Zero means no matching record was found, so no date is added.
					if (last != 0L)
						results.add(new DateElement(Long.valueOf(last)));
					return results;
				}
				catch (NullPointerException e){					
				}
			}
		}
		return results;
	}
	
}
