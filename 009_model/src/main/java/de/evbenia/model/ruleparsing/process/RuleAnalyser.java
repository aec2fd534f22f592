/*
 * Answers questions about analyzed rule operand trees: whether a type or a property occurs
 * somewhere in a path, which variables a path uses, and whether an evaluation result chain refers
 * to a property or may be copied. The operand walks recurse into multi-operand parts, filter
 * conditions and next segments, and filter functions add their parametric condition, resolved with
 * the evaluation context. The property search also follows variable paths and, for editable if()
 * functions, parses and evaluates a small rule against the given values. The two result-segment
 * checks climb parent links until a line-base segment.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.functions.IdFunction;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link RuleAnalyser} has some analyzing features to determine for various {@link TypeDefinition}s
 * and {@link PropertyDefinition}s occurrence inside an {@link IOperand} or if they can be tracked
 * inside an {@link EvaluationResultSegment} for making copies.
 */
public class RuleAnalyser {
	
	/**
	 * Recursive search for a segment whose type is td, compared by identity; an IdFunction
	 * anywhere on the way counts as a match for any type, and a null path gives false.
	 */
	public static boolean containsType(IOperand path, TypeDefinition td, EvaluationContext ctx) {
		IOperand pc;
		if (path == null)
			return false;
		if (path instanceof NavigationSegment && ((NavigationSegment) path).getSegmentType() == td)
			return true;
		else if (path instanceof IdFunction)
			return true;
		else if (path instanceof IFilterFunction) {
			pc = ((IFilterFunction) path).getParametricCondition(ctx);
			if (pc != null && containsType(pc, td, ctx))
				return true;
		}
		else if (path instanceof MultiOperand) {
			for (IOperand op2 : ((MultiOperand)path).operands) {
				if (containsType(op2, td, ctx))
					return true;
			}
		}
		// Filter condition and next segment are checked for every kind of operand, also after a
		// filter function or multi operand found nothing.
		if (path.getFilter() != null && containsType(path.getFilter().condition, td, ctx)) {
			return true;
		}
		if (containsType(path.getNextSegment(), td, ctx))
			return true;
		return false;
		
	}
	
	/**
	 * Being a set, a variable used several times is reported once; a null path yields an empty
	 * set.
	 */
	public static Set<VariableDefinition> findVariables(IOperand path) {
		Set<VariableDefinition> vars = new HashSet<VariableDefinition>();
		findVariables(path, vars);
		return vars;
	}

	private static void findVariables(IOperand path, Set<VariableDefinition> vars) {
		if (path == null)
			return;

		// Only navigation segments contribute variables; the variable's own path is not followed
		// here, unlike in containsProperty.
		if (path instanceof NavigationSegment && ((NavigationSegment) path).var != null)
			vars.add(((NavigationSegment) path).var);
		else if (path instanceof MultiOperand) {
			for (IOperand op2 : ((MultiOperand)path).operands)
				findVariables(op2, vars);
		}
		if (path.getFilter() != null)
			findVariables(path.getFilter().condition, vars);
		findVariables(path.getNextSegment(), vars);
	}

	/**
	 * Checks if the path contains a certain {@link PropertyDefinition} and returns the result
	 * as a boolean value.
	 * 
	 * @param path the current {@link IOperand} to check
	 * @param pd the current {@link PropertyDefinition} to look for
	 * @param values the current value base for possible test evaluations
	 * @param ctx the related {@link EvaluationContext}
	 * @return <code>true</code> if the {@link PropertyDefinition} is inside the path 
	 */
	public static boolean containsProperty(
			IOperand path, PropertyDefinition pd, List<TypedElement> values, EvaluationContext ctx) {
		// One visited set is shared by the whole walk, so each operand is descended into at most
		// once.
		Set<IOperand> done = new HashSet<IOperand>();
		return containsProperty(path, pd, values, ctx, done);
	}
	
	private static boolean containsProperty(
			IOperand path, PropertyDefinition pd, List<TypedElement> values,
			EvaluationContext ctx, Set<IOperand> done) {
		IOperand pc;

		if (path == null)
			return false;
		
		// Marking before descending stops the recursion when a parametric condition, variable path
		// or segment is reached again.
		done.add(path);
		
		if (path instanceof IFilterFunction) {
			pc = ((IFilterFunction) path).getParametricCondition(ctx);
			if (pc != null && !done.contains(pc) && containsProperty(pc, pd, values, ctx, done))
				return true;
		}
		else if (path instanceof IfFunction) {
			// A non-editable if() falls through to the general checks below; an editable one is
			// finished inside this branch.
			EditabilityCheckResult result = EditabilityTester.testPropertyEditability(path, false);
			if (result.isEditable()) {
				IfFunction iff = (IfFunction) path;

				if (result.path instanceof NavigationSegment) {
					NavigationSegment relOperand = (NavigationSegment) result.path;
					if (relOperand.getSegmentPropDef() == pd) {
						// special options for if()-conditions for ref-properties
						IOperand next = relOperand.getNextSegment();
						PropertyDefinition nextPd = next != null? next.getSegmentPropDef() : null;
						
						EquationOperation eq = (EquationOperation) iff.operands.get(0);
						// The rule is the next property's name, or this() when there is none,
						// joined to the text of the equation's second operator and the name of its
						// second operand; for example, property status, operator = and operand x
						// give status=x.
						String rule = (nextPd != null? nextPd.getName() : "this()")
								+ eq.operators.get(1).getText()
								+ eq.operands.get(1).getName();
	
						// The rule is parsed without checks against the reference's target type
						// and evaluated per value; a value whose first result is boolean true
						// means the property is found.
						IOperand op = new Parser(ctx.validationCtx, relOperand.getSegmentType()).
								parseUnchecked(rule);
						for (TypedElement te : values) {
							try {
								List<IElement> result2 = Evaluator.evaluateElement(te, op, ctx);
								if (!result2.isEmpty() && result2.get(0).getBooleanValue())
									return true;
							} catch (Exception e) {
								// A failing evaluation is printed and the loop goes on with the
								// next value.
								e.printStackTrace();
							}
						}
					}
				}
				
				// For an editable if() only the next segment is searched further; its filter and
				// own property are not compared.
				IOperand next = path.getNextSegment();
				if (!done.contains(next) && containsProperty(next, pd, values, ctx, done))
					return true;
				return false;
			}
		}
		if (path instanceof MultiOperand) {
			for (IOperand op2 : ((MultiOperand)path).operands) {
				if (!done.contains(op2) && containsProperty(op2, pd, values, ctx, done))
					return true;
			}
		}
		// A variable reference is searched through the variable's resolved path.
		if (path instanceof  NavigationSegment && ((NavigationSegment) path).var != null) {
			IOperand vPath = ((NavigationSegment) path).var.getCorrectPath();
			if (!done.contains(vPath) && containsProperty(vPath, pd, values, ctx, done))
				return true;
		}

		if (path.getSegmentPropDef() == pd) {
			return true;
		}
		IOperand nPath = path.getNextSegment();
		if (!done.contains(nPath) && containsProperty(nPath, pd, values, ctx, done))
			return true;
		
		if (path.getFilter() != null) {
			IOperand fPath = path.getFilter().condition;
			if (!done.contains(fPath) && containsProperty(fPath, pd, values, ctx, done))
				return true;
		}
		
		return false;
	}
	
	

	/**
	 * Climbs parent links from the given segment and stops at a line-base segment without
	 * comparing its property; a null chain gives false.
	 */
	public static boolean containsProperty(EvaluationResultSegment chain, PropertyDefinition pd) {
		while (chain != null && !chain.isLineBase()) {
			if (chain.getPd() == pd)
				return true;
			chain = chain.getParent();
		}
		return false;
	}

	/**
	 * The chain must not be null. The first segment's property is always checked, even on a line
	 * base; a missing property counts as copyable, and reaching a null parent or a line base gives
	 * true.
	 */
	public static boolean canCopy(EvaluationResultSegment chain) {
		while (true) {
			PropertyDefinition pd = chain.getPd();
			if (pd != null && !pd.copy)
				return false;
			chain = chain.getParent();
			if (chain == null || chain.isLineBase())
				return true;
		}
	}
}
