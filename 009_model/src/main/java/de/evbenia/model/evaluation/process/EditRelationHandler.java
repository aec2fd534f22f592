package de.evbenia.model.evaluation.process;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.ElementProposal;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.functions.ThisFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.ImageTypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditRelationHandler {
	
	public final static EventType ABOUT_TO_WRITE = new EventType();

	/**
	 * Returns a list of candidates for setting the relation given by /path/.
	 * 
	 * @param formater formatter used to build the candidate labels
	 * @param path path to be related
	 * @param ctx context for evaluation
	 * @return proposals for all candidate elements, may be empty
	 * @throws EvaluationException 
	 */
	public static List<ElementProposal> collectRelationProposals(
			IEvalResultFormatter formater,
			IOperand path,
			EvaluationContext ctx) throws EvaluationException {
		List<ElementProposal> results = new ArrayList<ElementProposal>();
		
		// If we have a 'current' segment, we need to proceed on the next one
		if (path != null && (path.isTypeSegment() || 
				(path instanceof NavigationSegment && ((NavigationSegment) path).var != null)))
			path = path.getNextSegment();
		if (path == null || ctx == null)		// strange things are happening
			return results;
		
		// retrieve all candidates and fill them into the result list
		TypeDefinition type = path.getSegmentType();
		// The rule text is the type name directly followed by the filter's string form.
		String relRule = type.getName() + (path.getFilter() != null? path.getFilter().toString() : "");
		final Parser parser = new Parser(ctx.validationCtx, null);
		final ParsedRule rule = parser.parseAndTest(relRule);
		final List<IElement> elements = Evaluator.evaluateElement(null, rule.getCorrectPath(), ctx);
		// Check if there is an empty segment
		if (!elements.isEmpty())
			results.add(new ElementProposal(null, ""));
		// fill in the remaining candidates
		for (int i = 0; i < elements.size(); i++) {
			// Each candidate is evaluated alone, so its label reflects only that element's
			// next-segment values.
			List<IElement> input = new ArrayList<IElement>();
			input.add(elements.get(i));
			List<IElement> list = path.getNextSegment() != null ?
					path.getNextSegment().evaluate(input, ctx) :
						input;
			String label = FormatterFactory.formatText(list, formater);
			// Candidates whose formatted label is empty are not offered.
			if (!label.isEmpty())
				results.add(new ElementProposal(((EvaluationResultSegment) elements.get(i)).getTypedElement(), label));
		}
		return results;
	}
	
	/**
	 * Searches the segment type of the given path for elements which fulfill
	 * a relation with the given path and the given data. This follows kind of a
	 * bogus algorithm, since only the first match per data object is taken. For
	 * obvious cases, such as relating an element by a 'if' function, it should be
	 * OK, though.
	 * @param path the relevant relation path
	 * @param data a single data object or a list of data objects correlating to elements
	 * @param ctx context for evaluation
	 * @throws EvaluationException 
	 */
	public static List<TypedElement> getRelatingElement(
			IOperand path,
			Object data,
			EvaluationContext ctx) throws EvaluationException {
		if (path != null && (path.isTypeSegment() || 
			(path instanceof NavigationSegment && ((NavigationSegment) path).var != null)))
			path = path.getNextSegment();
		// Returns null when no segment is left. This differs from the empty list returned when
		// data is null.
		if (path == null)
			return null;
		TypeDefinition td = path.getSegmentType();
		Object[] parts = null;
		if (data instanceof List) {		// the children list
			int size = ((List<?>) data).size();
			parts = new Object[size];
			for (int i = 0; i < size; i++)
				parts[i] = ((List<?>) data).get(i);
		} else if (data != null) {
			parts = new Object[1];
			parts[0] = data;
		}
		List<TypedElement> results = new ArrayList<TypedElement>();
		if (parts != null)
			for (Object datum : parts) {
				// Builds a rule such as Type[toString()  = "abc"] when there is no filter or next
				// segment. With both it is Type[filter & next = value]. Strings are quoted, dates
				// use the DateElement presentation, and other data uses its string form.
				String relRule = "" + td.getName() + (
					path.getFilter() != null ? "[" + path.getFilter().toString() + " & " : "[") +
					(path.getNextSegment() != null ? path.getNextSegment() : "toString() ") + " = " +
					(datum instanceof String ? "\"" + datum + "\"" : datum instanceof Date ?
							new DateElement(datum).getElementPresentation() : datum ) + "]";
				final Parser parser = new Parser(ctx.validationCtx, null);
				final ParsedRule rule = parser.parseAndTest(relRule);
				final List<IElement> elements = Evaluator.evaluateElement(null, rule.getCorrectPath(), ctx);
				// Only the first match per datum is kept. A datum without a match adds nothing, so
				// the result can be shorter than the input.
				if (!elements.isEmpty())
					results.add(((EvaluationResultSegment) elements.get(0)).getTypedElement());
			}
		return results;
	}

	/**
	 * Finds all elements which fulfill the relation navigation which is
	 * described by the given path and match the given data object.
	 * @param elements the input list
	 * @param path the relation path
	 * @param data the value to be matched
	 * @param ctx context for evaluation
	 * @return the matching elements
	 * @throws EvaluationException 
	 * 
	 */
	public static List<IElement> findMatches(List<IElement> elements, 
		IOperand path, Object data, EvaluationContext ctx) throws EvaluationException {
		final TypeDefinition td = path.getSegmentType();
		final SegmentFilter filter = path.getFilter();
		final IOperand next = path.getNextSegment();
		// This uses the same rule format as getRelatingElement but evaluates it against the given
		// elements and returns every match. Unlike there, path must not be null and is not
		// advanced past a type segment.
		final String relRule = "" + td.getName() + (
				filter != null ? "[" + filter.toString() + " & " : "[") +
				(next != null ? next : "toString() ") + " = " +
				(data instanceof String ? "\"" + data + "\"" : data instanceof Date ?
						new DateElement(data).getElementPresentation() : data ) + "]";
		final Parser parser = new Parser(ctx.validationCtx, null);
		final ParsedRule rule = parser.parseAndTest(relRule);
		final List<IElement> result = Evaluator.evaluateElements(elements, rule.getCorrectPath(), ctx);
		return result;
	}

	/**
	 * Returns both the "if" and "else" parts of an if function as a list. If
	 * a part evaluates to nothing or the function has no else part, that part
	 * is an empty string.
	 * @param element the element
	 * @param iff the if function
	 * @return a list of two strings
	 */
	public static List<String> getIfValues(EvaluationResultSegment element, IfFunction iff) {
		final EvaluationContext ctx = element.lineContext;
		List<String> labels = new ArrayList<String>();
		try {
			labels.add(getIfValue(element, iff, ctx));
			labels.add(getElseValue(element, iff, ctx));
		} catch (EvaluationException e) {
			e.printStackTrace();
			while (labels.size() < 2)
				labels.add("");
		}
		
		return labels;
	}
	
	private static String getIfValue(EvaluationResultSegment element, IfFunction iff, EvaluationContext ctx) 
			throws EvaluationException {
		// Operand 1 is the if-branch; only the first evaluated value is used.
		IOperand iOperand = iff.operands.get(1);
		List<IElement> elements = Evaluator.evaluateElement(element, iOperand, ctx);
		return elements.size() > 0 ? elements.get(0).getStringValue() : "";
	}

	private static String getElseValue(EvaluationResultSegment element, IfFunction iff, EvaluationContext ctx) 
			throws EvaluationException {
		// Operand 2 is the else-branch, so a function with fewer than three operands has none.
		if (iff.operands.size() < 3)
			return "";
		IOperand eOperand = iff.operands.get(2);
		List<IElement> elements = Evaluator.evaluateElement(element, eOperand, ctx);
		return elements.size() > 0 ? elements.get(0).getStringValue() : "";
	}

	public static II18nMsg relateIf(EvaluationResultSegment element, 
			IfFunction iff, String text, EvaluationContext ctx) throws EvaluationException {
		// This expects the condition to be an equation whose left operand is the relation path and
		// whose right operand yields the compared value.
		EquationOperation condition = (EquationOperation) iff.operands.get(0);
		IOperand relPath = condition.operands.get(0);
		TypeDefinition td = relPath.getSegmentType();
		NavigationSegment seg = new NavigationSegment(td);
		EquationOperation filter = new EquationOperation();
		try {
			IOperand left = relPath.getNextSegment();
			// Without a segment after the relation path, the related element itself is compared
			// via this.
			if (left == null)
				left = new ThisFunction(Functions.THIS);
			filter.checkOperandType(left, 0);
			filter.addOperand(left, null);
			IOperand right = condition.operands.get(1); 
			List<IElement> elements = Evaluator.evaluateElement(element, right, ctx);
			// The right side must give exactly one value. Its string becomes the text the target's
			// filter must equal.
			if (elements.size() != 1)
				throw new EvaluationException(
					new I18NMessage(EvaluationMessage.CannotRelateBecause, 
							new Object[] { element.getTypedElement(), td.getName() }));
			String filterText = elements.get(0).getStringValue();
			IOperand rightOperand = Tokens.TEXT.createOperand(filterText); 
			filter.checkOperandType(rightOperand, 1);
			filter.addOperand(rightOperand, NavRuleManager.createRuleOperator(Tokens.EQUALS));
			seg.setFilter(new SegmentFilter(filter));
			
			// Exactly one element of the path's type must match the filter. Zero or several
			// matches cannot be related.
			elements = Evaluator.evaluateElement(null, seg, ctx);
			if (elements.size() != 1)
				throw new EvaluationException(
					new I18NMessage(EvaluationMessage.CannotRelateBecause,
							new Object[] { element.getTypedElement(), td.getName() }));
		
			if (text == null)
				text = "";
			// Text equal to the if-branch value relates the element; any other text, including
			// null, unrelates it.
			boolean relate = text.equals(getIfValue(element, iff, ctx));
			if (relate) {
				seg = new NavigationSegment(relPath.getSegmentPropDef());
				EvaluationResultSegment cascade = Evaluator.extendElementCascade(element, seg, ctx);
				// If the cascade cannot be extended, null is returned without relating. A failed
				// validation also returns null.
				if (cascade == null)
					return null;
				IElement te = elements.get(0);
				cascade.setElement(te);
				Evaluator.executeElementCascade(cascade, null, true, false, ctx);
			} else {
				TypedElement first = element.getTypedElement();
				TypedElement second = (TypedElement) elements.get(0).getValue();
				PropertyHandler.unrelate(first, relPath.getSegmentPropDef(), second);
			}
			return new I18NMessage(relate ? I18NKeys.ifRelated : I18NKeys.ifUnrelated, new Object[] { filterText });
			
		} catch (ValidationFailedException e1) {
			return null;
		}
	}


	/**
	 * Determines a the target element of a given relation path.
	 * @param sourceTd type definition of the element which is to be related.
	 * @param target the acceptor of a relation
	 * @param path the relevant relation path
	 * @return the relation candidate which is an end element of the relation path and has
	 * the given source type
	 * @throws EvaluationException 
	 */
	public static EvaluationResultSegment getRelateCascade(
			TypeDefinition sourceTd,
			EvaluationResultSegment target,
			IOperand path) throws EvaluationException {
		if (path instanceof IfFunction) {
			EditabilityCheckResult result = new EditabilityCheckResult();
			result.path = path;
			EditabilityTester.checkIfEditable(result);
			// The path is replaced only when the checker reports type 1. Otherwise it stays an
			// IfFunction and reaches the final CannotRelate throw.
			if (result.type == 1)
				path = result.path;
		}

		// this is for path segments only
		EvaluationResultSegment cascade = null;
		if (path instanceof NavigationSegment && target != null) {
			cascade = Evaluator.extendElementCascade(target, path, target.lineContext);
			if (cascade != null && cascade.getType().isBaseType() &&
					!(cascade.getType() instanceof ImageTypeDefinition))
				// an image is the only base type in the app which may have children:
				// thumbnails
				cascade = cascade.getParent();
			// This rejects four cases: no cascade, a cascade without a parent to relate to, a path
			// that leads back to the target itself, and an end type other than sourceTd.
			if (cascade == null || cascade.getParent() == null || cascade == target ||
					cascade.getType() != sourceTd) 
				throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelate,
						new Object[] { sourceTd, cascade != null ? cascade.operand : null }));
			EditabilityCheckResult result = EditabilityTester.checkMultipleParentCandidates(cascade, 
					EvaluationMessage.CannotRelateBecause);
			if (result != null)
				throw new EvaluationException(result.getErrorMessage());
			return cascade;
		}
		throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelate,
				new Object[] { sourceTd, path }));
	}

	/**
	 * Relates the element te to the new parent given by <cascade>.
	 * 
	 * @param cascade
	 * @param te
	 * @param ctx
	 * @throws EvaluationException 
	 */
	public static void relateElement(EvaluationResultSegment cascade,
			TypedElement te, EvaluationContext ctx) throws EvaluationException {
		// A null cascade makes this a no-op.
		if (cascade != null) {
			cascade.setElement(te);
			// The element is appended: no reference position, after set, and nothing replaced.
			Evaluator.executeElementCascade(cascade, null, true, false, ctx);
		}
	}

	/**
	 * Removes the given cascade's element from its parent segment. Uses the
	 * property definition of the cascade to handle the relation.
	 * 
	 * @param cascade
	 * @throws EvaluationException 
	 */
	public static void cutElementFromSegmentParent(EvaluationResultSegment cascade) 
			throws EvaluationException {
		EvaluationResultSegment parent = cascade.getParent();
		if (parent == null)
			return;
		TypedElement first = parent.getTypedElement();
		TypedElement second = cascade.getTypedElement();
		PropertyDefinition pd = cascade.getPd();
		// A protector with editing disabled blocks the cut before anything is unrelated.
		if (pd.getProtector() != null && !pd.getProtector().isEditEnabled())
			throw new EvaluationException(
				new I18NMessage(EvaluationMessage.NoCutAllowed, new Object[] { pd.getPropName() }));
		PropertyHandler.unrelate(first, pd, second);
		try {
			// After unrelating, entries in the parent's candidates that point to the same typed
			// element are dropped.
			for (IOperand key : parent.candidates.keySet()) {
				EvaluationResultSegment value = parent.candidates.get(key);
				if (value.getTypedElement().equals(cascade.getTypedElement()))
					parent.candidates.remove(key);
			}
		} catch (Exception e) { 
			// ignored: updating the parent's candidates is best effort
		}
	}

	/**
	 * Tries to identify the line relation by which the source can be related
	 * to the target.
	 * @param source the source acting as <b>a</b> child which is to be related
	 * @param target the target which will be <b>the</b> parent
	 * @param reference a segment whose path is preferred if several relations apply
	 * @return the line relation segment which represents the sought parent position
	 * @throws EvaluationException 
	 */
	public static EvaluationResultSegment getLineRelationCascade(
			EvaluationResultSegment source,
			EvaluationResultSegment target,
			EvaluationResultSegment reference) throws EvaluationException {
		// A missing source or target gives null rather than an exception.
		if (target == null || source == null)
			return null;
		final EvaluationContext ctx = target.lineContext;
		final List<EvaluationResultSegment> matchingChildren = new ArrayList<EvaluationResultSegment>();
		final List<ParsedRule> foundRules = new ArrayList<ParsedRule>();
		for (ParsedRule rule : findAllApplyingLineRules(ctx, target.getType())) {	
			IOperand path = rule.getCorrectPath();
			if (path == null)
				continue;
			EvaluationResultSegment cascade = Evaluator.extendElementCascade(target, path, ctx);
			if (cascade != null && cascade.getType() == source.getType()) {
				foundRules.add(rule);
				if (!(ctx.validationCtx.isEditEnabled(rule)))
					continue;
				matchingChildren.add(cascade);
			}
		}
		// Matching rules exist but none is editable. One such rule names its path in the message;
		// several give the general NoLineEditable.
		if (!foundRules.isEmpty() && matchingChildren.isEmpty()) {
			if (foundRules.size() == 1)
				throw new EvaluationException(
					new I18NMessage(EvaluationMessage.LineNotEditable, new Object[] { foundRules.get(0).path }));
			throw new EvaluationException(EvaluationMessage.NoLineEditable);
		}
		if (!matchingChildren.isEmpty()) {
			List<IElement> list = new ArrayList<IElement>();
			list.add(source);
			// The first candidate wins if its relevant segment has no filter or its filter accepts
			// the source. The order follows the line rules.
			for (EvaluationResultSegment element : matchingChildren) {
				IOperand op = element.operand.getThisOrNextRelevantSegment();
				if (op.getFilter() == null ||
					!op.getFilter().evaluate(list, ctx).isEmpty())
					return element;
			}		
			// No filter matched: prefer the one with the same path as the reference,
			// otherwise fall back to the first one
			for (EvaluationResultSegment mWrapper : matchingChildren)
				if (reference != null && reference.operand.toString().equals(mWrapper.operand.toString()))
					return mWrapper;
			if (!matchingChildren.isEmpty())
				return matchingChildren.get(0);
		}
		throw new EvaluationException(EvaluationMessage.NoLineApplicable);
	}
	
	/**
	 * Relates the element te to the new parent given by <cascade>.
	 * 
	 * @param cascade
	 * @param te
	 * @param reference
	 * @param after
	 * @param replace
	 * @param ctx
	 * @throws EvaluationException 
	 */
	public static void relateElement(EvaluationResultSegment cascade,
			TypedElement te, EvaluationResultSegment reference, boolean after, boolean replace,
			EvaluationContext ctx) throws EvaluationException {
		if (cascade != null) {
			cascade.setElement(te);
			Evaluator.executeElementCascade(cascade, reference, after, replace, ctx);
		}
	}

	/**
	 * Checks if - for the given <target> context - the element represented
	 * by <dropped> is to be inserted if it is dropped over the target or if
	 * it is added to the end of the line.
	 * 
	 * @param target
	 * @param dropped
	 * @return
	 */
	public static boolean isInsertEnabled(EvaluationResultSegment target,
			EvaluationResultSegment dropped) {
		if (dropped == null)
			return false;
		final TypeDefinition dropTd = dropped.getType();
		final TypeDefinition targetTd = target.getType();
		// Check if any rules are applicable
		final ListSortedMap<ParsedRule, Boolean> rules = 
			target.lineContext.validationCtx.getLineRules();
		if (rules == null)
			return false;
		for (int i = 0; i < rules.size(); i++) {
			final ParsedRule rule = rules.keyList().get(i);
			if (rules.get(rule)) {
				final IOperand path = rule.getCorrectPath();
				// The first line rule is skipped only when its path is a type segment. Every other
				// rule counts only if its map value is true and its resulting type equals both the
				// target type and the dropped type.
				if (path != null && (i != 0 || !path.isTypeSegment())) {
					final TypeDefinition resultingType = path.getResultingType();
					if (resultingType == targetTd && resultingType == dropTd)
						return true;
				}
			}
		}
		return false;
	}
	

	/**
	 * Finds the line rules whose path starts at the given type, or only the
	 * first line rule if no type is given.
	 * @param ctx
	 * @param td
	 * @return
	 */
	private static List<ParsedRule> findAllApplyingLineRules(EvaluationContext ctx, TypeDefinition td) {
		// With a type, rules from index 1 whose base type equals it are returned. Without a type,
		// only the first rule is returned.
		final List<ParsedRule> results = new ArrayList<ParsedRule>();
		final ListSortedMap<ParsedRule, Boolean> rules = 
			(ctx != null && ctx.validationCtx != null ?
					ctx.validationCtx.getLineRules() : null);
		if (rules != null)
			if (td != null)
				for (int i = 1; i < rules.size(); i++) {
					final ParsedRule rule = rules.keyList().get(i);
					final IOperand path = rule.getCorrectPath();
					if (path != null && path.getBaseType() == td)
						results.add(rule);
				}
			else {
				final ParsedRule rule = rules.keyList().get(0);
				results.add(rule);
			}
		return results;
	}
}
