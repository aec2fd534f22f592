package de.evbenia.model.evaluation.process;

import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.CPathFunction;
import de.evbenia.model.evaluation.entities.functions.ConditionFunction;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operations.AndOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.entities.operations.OrOperation;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The main method addresses the need of safely altering an element's property. The approach is to follow the chain of
 * segments of the element's operands and to check the filters applied along the way. Filters which are not fulfilled
 * by the element (or its parent, for filter functions) are adapted, in order to fulfill the rules.
 */
public class EditAdaptationHandler {

	/**
	 * @param element element to be adapted
	 * @throws EvaluationException 
	 */
	static public void adaptElementToPathFilter(EvaluationResultSegment element, EvaluationContext ctx) throws EvaluationException {
		// A null segment is ignored.
		if (element == null)
			return;
		IOperand le = element.operand;
		adaptElementToPathFilter(le, element, ctx);
		// The additional operand is adapted after the main operand, against the same element.
		if (element.additionalOperand != null) {
			adaptElementToPathFilter(element.additionalOperand, element, ctx);
		}
	}

	/**
	 * Walks along the segments of an operand and adapts the element to the filters found on the way.
	 * @param le
	 * @param element
	 * @param ctx
	 * @throws EvaluationException 
	 */
	private static void adaptElementToPathFilter(IOperand le, EvaluationResultSegment element, EvaluationContext ctx) throws EvaluationException {
		while(le != null) {
			SegmentFilter filter = null;
			if (le instanceof FilterFunction && element.getParent() != null) {
				IOperand condition = ((FilterFunction) le).getParametricCondition(ctx);
				if (condition != null) {
					// the condition of a filter function applies to the parent element
					filter = new SegmentFilter(condition);
					// The filter-function condition is checked against the parent. The segment's
					// own filter below is still applied to the element itself.
					adaptElementToPathFilter(filter, element.getParent(), ctx);
				}
			}
			filter = le.getFilter();
			if (filter != null) {
				adaptElementToPathFilter(filter, element, ctx);
			}
			le = le.getNextSegment();
		} 
	}

	/**
	 * @param sf
	 * @param element
	 * @param ctx 
	 * @throws EvaluationException 
	 */
	private static void adaptElementToPathFilter(SegmentFilter sf, EvaluationResultSegment element, EvaluationContext ctx) throws EvaluationException {
		IOperand operand = sf.condition;
		// A filter without a condition cannot be adapted.
		if (operand == null)
			throw new EvaluationException(EvaluationMessage.WrongPath);
		try {
			List<IElement> list = new ArrayList<>();
			if (element != null) {
				list.add(element);
			}
			// An empty result means the filter fails and adaptation follows. A null element is
			// evaluated against an empty list.
			List<IElement> results = sf.evaluate(list, ctx);
			if (!results.isEmpty())
				return;
		} catch (EvaluationException e) {
			/**
			 * An exception might be caused by false selection of a reference, the rules could still be ok.
			 */
		}
		adaptElementToPathFilter(element, operand, ctx);
	}

	/**
	 * 
	 * @param element
	 * @param operand
	 */
	public static void adaptElementToPathFilter(EvaluationResultSegment element, IOperand operand, EvaluationContext ctx) throws EvaluationException {
		if (operand == null)
			throw new EvaluationException(EvaluationMessage.WrongPath);
		// One true result is enough. Empty results count as a violation.
		List<IElement> results = Evaluator.evaluateElement(element, operand, ctx);
		for (IElement result : results) {
			if (result.getBooleanValue() == true)
				return; // rule already ok
		}
		if (operand instanceof OrOperation) {
			adaptOrOperation(element, operand, ctx);
		}
		else if (operand instanceof AndOperation) {
			adaptAndOperation(element, operand, ctx);
		}
		else if (operand instanceof EquationOperation) {
			adaptEquationOperation(element, (EquationOperation) operand, ctx);
		} else if (operand instanceof CPathFunction) {
			adaptCPathFunction(element, (CPathFunction) operand, ctx);
		} else if (operand instanceof ConditionFunction) {
			// A null parametric condition ends in WrongPath at the check above.
			adaptElementToPathFilter(element, ((ConditionFunction) operand).getParametricCondition(ctx), ctx);
		} else if (operand instanceof NavigationSegment) {
			if (((NavigationSegment) operand).isBooleanType()) {
				// pattern: layout:allInMainLayout1in(false)
				adaptBooleanProperty(element, (NavigationSegment) operand, ctx);
			} else {
				VariableDefinition var = ((NavigationSegment) operand).var;
				// A non-boolean segment without a variable leaves the element unchanged and raises
				// no error.
				if (var != null)
					adaptElementToPathFilter(element, var.getCorrectPath(), ctx);
			}
		}
	}

	/**
	 * Handles OR-operations which are violated. Picks the first operation and tries to adapt the operand until one operation can 
	 * be satisfied.
	 * @param element
	 * @param operand
	 * @param ctx
	 * @throws EvaluationException 
	 */
	private static void adaptOrOperation(EvaluationResultSegment element, IOperand operand, EvaluationContext ctx) throws EvaluationException {
		Message msg = Message.createCoverMessage(
				EditAdaptationHandler.class, 
				new I18NWrapper("none of the operands could adapt the element to the filter condition")
				);
		// Operands are tried in order and the first one that adapts without throwing ends the
		// loop. Failures are only collected until the last operand also fails, and then all of
		// them are thrown together. An empty operand list throws nothing.
		for (Iterator<IOperand> it = ((OrOperation) operand).operands.iterator(); it.hasNext();) {
			IOperand op = it.next();
			try {
				adaptElementToPathFilter(element, op, ctx);
				break;
			} catch (EvaluationException e) {
				if (it.hasNext()) {
					msg.add(e.getProblems());
				} else {
					throw new EvaluationException(msg);
				}
			}
		}
	}

	/**
	 * <p>
	 * Adapts AND-operations. Equations whose left operand is a navigation segment are grouped by the property
	 * definition of that segment and adapted together. All remaining operands of the operation are adapted
	 * individually afterwards.
	 * </p>
	 * 
	 * @param element
	 * @param operand
	 * @param ctx 
	 * @throws EvaluationException 
	 */
	private static void adaptAndOperation(EvaluationResultSegment element, IOperand operand, EvaluationContext ctx) throws EvaluationException {
		// 1. Deal with list member conditions first
		MapOfLists<PropertyDefinition, EquationOperation> members = new MapOfLists<> ();
		for (IOperand op : ((AndOperation) operand).operands) {
			if (op instanceof EquationOperation) {
				IOperand left = ((EquationOperation) op).operands.get(0);
				if (left instanceof NavigationSegment) {
					// Equations whose left side reaches the same property are collected under one
					// key, so they can be satisfied by a single target element.
					PropertyDefinition pd = ((NavigationSegment) left).getSegmentPropDef(); {
						members.addElement(pd, ((EquationOperation) op));
					}
				}
			}
		}
		for (PropertyDefinition pd : members.keySet()) {
			adaptEquationOperation(element, pd, members.getElements(pd), ctx);
		}
		// 2. Deal with everything else
		for (IOperand op : ((AndOperation) operand).operands) {
			// Equations grouped above are skipped here, so each operand is handled either in the
			// grouping step or in this one, never twice.
			if (op instanceof EquationOperation == false || ((EquationOperation) op).operands.get(0) instanceof NavigationSegment == false)
				adaptElementToPathFilter(element, op, ctx);
		}
	}

	/**
	 * Handles boolean properties used as conditions, e.g. layout:allInMainLayout1in(false), by setting them to true.
	 * 
	 * @param element
	 * @param condition
	 * @throws EvaluationException 
	 */
	private static void adaptBooleanProperty(EvaluationResultSegment element, NavigationSegment condition, EvaluationContext ctx) throws EvaluationException {
		// Always writes true, whatever value the condition names.
		Evaluator.setElementValue(element, condition, new BooleanElement(true), true, ctx);
	}

	/**
	 * Navigation has to re-trace a function path to an element which is controlled.
	 * 
	 * @param element
	 * @param function
	 * @throws EvaluationException 
	 */
	private static void adaptCPathFunction(EvaluationResultSegment element, CPathFunction function, EvaluationContext ctx) throws EvaluationException {
		/* just recalculate the path and everything is fine */
		ControlledPath cpath = function.recalculateCPath(element, ctx);
		// The controlled path is recalculated from the element and written back through the
		// function's path.
		Evaluator.setElementValue(element, function.getPathToCPathElement(), cpath, true, ctx);
	}

	/**
	 * Tries to adapt an element to a set of conditions (all of them must be true). The equations are combined into a
	 * single filter, which is used to select a matching target element. If none can be related, a modified element
	 * path is built from the filter and the value is set through it.
	 * 
	 * @param element related element to be adapted
	 * @param pd property definition linking the element to result elements
	 * @param conditions required settings
	 * @throws EvaluationException 
	 */
	private static void adaptEquationOperation(EvaluationResultSegment element, PropertyDefinition pd, List<EquationOperation> conditions, EvaluationContext ctx) throws EvaluationException {
		if (conditions.size() == 1) {
			adaptEquationOperation(element, conditions.get(0), ctx);
			return;
		}
		try {
			TypeDefinition propType = pd.getType();
			String filter = "";
			NavigationSegment left;
			IElement right;
			boolean adaptationPossible = false;
			for (EquationOperation op : conditions) {
				// Any operator other than EQUALS aborts the whole group before any value is
				// changed.
				if (op.operators.get(1).token == Tokens.EQUALS) {
					left = (NavigationSegment) op.operands.get(0);
					List<IElement> rightElements = Evaluator.evaluateElement(element, op.operands.get(1), ctx);
					right = rightElements.isEmpty() == false ? rightElements.get(0) : null;
					if (right instanceof EvaluationResultSegment) right = ((EvaluationResultSegment) right).getElement();
					// Builds one filter from all equations, joined by " & ", with each left
					// segment's own filter put first. For example, conditions on ui_name and kind
					// give "ui_name = 'COMPILE' & kind = 'x'". An empty right side leaves nothing
					// after " = ".
					filter = filter + (filter.isEmpty() == false ? " & " : "") + (left.filter != null ? left.filter.toString()+" & " : "") + left.getNextSegment() + " = " +
							(right != null ? right : "");
					adaptationPossible = true;
				} else {
					throw new EvaluationException(new I18NWrapper("weak condition: "+op));
				}
			}
			// False only when conditions is empty, because every other path through the loop
			// either sets it or throws.
			if (adaptationPossible) {
				if (findAndRelateMatchingElement(element, pd, propType.getName(), filter, ctx) == true)
					return;
				IOperand mPath = new Parser(ctx.validationCtx, element.getType()).parseUnchecked(pd.getName()+"["+filter+"]");
				// The parsed filter is an AndOperation because at least two conditions reach this
				// point, since one condition returns early above. Removing its first equation
				// leaves the others as the filter of mPath, and that equation's left segment
				// becomes the next segment, so its right value is set on an element matching the
				// remaining conditions.
				EquationOperation op = (EquationOperation) ((AndOperation) mPath.getFilter().condition).operands.remove(0);
				left = (NavigationSegment) op.operands.get(0);
				right = Evaluator.evaluateElement(element, op.operands.get(1), ctx).get(0);
				mPath.setNextSegment(left);
				Evaluator.setElementValue(element, mPath, (IFieldEntry) right, true, ctx);
			}
		} catch (EvaluationException e) {
			// Evaluation failures reach the caller unchanged. Any other exception is logged and
			// ends in the "cannot adapt" exception below.
			throw e;
		} catch (Exception e) {
			Logger.logInternalError(
					EditAdaptationHandler.class, 
					"Problem adapting " + (element != null ? element.getValue(): "null") + " with " + Arrays.toString(conditions.toArray()), 
					e
				);
			throw new EvaluationException(new I18NWrapper("cannot adapt: " + Arrays.toString(conditions.toArray())));
		}
	}

	/**
	 * Tries to adapt an element to an equality condition. The value of the right side of the equation determines
	 * the value to which the left part is set, or, for non-base types, a matching element is searched and related.
	 * If the condition cannot be adapted, an exception is thrown.
	 * 
	 * @param element
	 * @param condition
	 * @throws EvaluationException 
	 */
	private static void adaptEquationOperation(EvaluationResultSegment element, EquationOperation condition, EvaluationContext ctx) throws EvaluationException {
		if (condition.operators.get(1).token == Tokens.EQUALS) {
			try {
				List<IElement> results = Evaluator.evaluateElement(element, condition, ctx);
				for (IElement result : results) {
					if (result.getBooleanValue() == true)
						return; // rule already ok
				}
				IOperand left = condition.operands.get(0), rightOperand = condition.operands.get(1);
				IElement rightElement = Evaluator.evaluateElement(element, rightOperand, ctx).get(0);
				// check editability condition (of property)
				EditabilityCheckResult editCheck = EditabilityTester.testPropertyEditability(left, false);
				if (editCheck.error != null) {
					throw new EvaluationException(editCheck.getErrorMessage());
				} else if (left.getSegmentType().isBaseType() == false && left.getNextRegularSegment() != null) {
					// id adaption may be possible, e.g., board:willAreasAreNew(getBoardAreaById('1020', layout:getBoardAreaByName('main')), '1')
					TypeDefinition propType = left.getSegmentType();
					String filter = (left.getFilter() != null ? left.getFilter().toString()+" & " : "") + (left.getNextSegment() + " = " + 
							 (rightOperand.getResultingType().isBaseType() ? rightElement.toString() : rightOperand.toString()));
					// Relating an existing element is tried only for the editability type 2, or
					// for a dependent type that is editable. Otherwise the value is set directly
					// below.
					if ((editCheck.type == 2 || (propType.isDependent() && editCheck.isEditable())) &&
							findAndRelateMatchingElement(element, left.getSegmentPropDef(), propType.getName(), filter, ctx) == true)
						return; // rule modified and refreshed
				}
				// The raw element is set instead of its wrapper.
				if (rightElement instanceof IDataWrapper) {
					rightElement = (IElement) ((IDataWrapper) rightElement).getElement();
				}
				// A property that is not editable falls through to the "cannot adapt" exception.
				if (editCheck.isEditable()) {
					Evaluator.setElementValue(element, left, (IFieldEntry) rightElement, true, ctx);
					return;
				}
			} catch (EvaluationException e) {
				// Other exceptions, such as an empty right-hand result at get(0), are logged and
				// then end in the "cannot adapt" exception below.
				throw e;
			} catch (Exception e) {
				Logger.logInternalError(
						EditAdaptationHandler.class, 
						"Problem adapting " + (element != null ? element.getValue(): "null") + " with " + condition, 
						e
					);
			}
		}
		throw new EvaluationException(new I18NWrapper("cannot adapt: " + String.valueOf(condition)));
	}

	/**
	 * Searches for existing elements of the given type which match the filter. If one of them is already related
	 * to the base element, nothing is changed. Otherwise the first match is related to the base element.
	 * 
	 * @param base base element (e.g., a 'board')
	 * @param pd referencing property definition
	 * @param typeName name of the matching element's type (e.g., 'Component')
	 * @param filter condition of the matching element (e.g., "ui_name = 'COMPILE'")
	 * @return true, if an element has been found and is related to the base element
	 * @throws EvaluationException
	 */
	private static boolean findAndRelateMatchingElement(EvaluationResultSegment base, PropertyDefinition pd, 
			String typeName, 
			String filter, 
			EvaluationContext ctx) throws EvaluationException {
		// A null context type and a null base element make this a search over all elements of
		// typeName, not only those reachable from base.
		ParsedRule rule = new Parser(ctx.validationCtx, null).parseAndTest(typeName + "[" + filter + "]");
		IOperand mPath = rule.getCorrectPath();
		List<IElement> results = Evaluator.evaluateElement(null, mPath, ctx); {
			if (results.isEmpty() == false) {
				try {
					List<TypedElement> existing = PropertyHandler.getRelatedAsList(base.getTypedElement(), pd);
					for (IElement result : results) {
						// Matches are compared to related elements by value, so an existing
						// relation satisfies the condition without any change.
						if (existing.contains(result.getValue())) {
							// related element with this ID exists
							return true;
						}
					}
					mPath = new Parser(ctx.validationCtx, base.getType()).parseUnchecked(pd.getName());
					// Only the first match is related, in result order.
					TypedElement mElement = ((EvaluationResultSegment) results.get(0)).getTypedElement();
					Evaluator.setElementValue(base, mPath, mElement, true, ctx);
					return true;
				} catch (InvalidArgumentException e) {
					// ignore and normally return false in this case
				}
			}
		}
		return false;
	}

	/**
	 * For each property of the new element's type which bears a default value and is not yet set, the default value
	 * is evaluated and assigned to the element.
	 */
	public static void runCreationAction(EvaluationResultSegment segment, EvaluationContext ctx) {
		TypeDefinition td = segment.getType();
		for (PropertyDefinition pd : td.propDefs) {
			// Null or blank defaults are skipped.
			if (pd.dfltValue == null || pd.dfltValue.isBlank())
				continue;
			try {
				TypedElement te = segment.getTypedElement();
				// Properties that already hold a value keep it.
				if (te.hasProperty(pd) == false) {
					// Default-value initialisation reads the property from the shared validation
					// context, so it has to be set first.
					ctx.validationCtx.defaultPd = pd;
					IOperand path = pd.initDfltValueMgr(ctx.validationCtx).getCorrectPath();
					List<IElement> results = Evaluator.evaluateElement(segment, path, ctx);
					if (results.isEmpty() == false) {
						PropertyHandler.setFieldEntry(te, pd, pd.adaptValue(results.get(0)));
					}
				}
			} catch (Exception e) {
				// A failure on one property is printed, and the loop continues with the next one.
				e.printStackTrace();
			}
		}
	}

	public static boolean runQuickCreationAction(TypedElement te, EvaluationContext ctx) {
		// Always returns false.
		return false;
	}
}
