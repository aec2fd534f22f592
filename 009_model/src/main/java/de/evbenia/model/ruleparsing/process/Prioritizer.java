package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A {@link Prioritizer} will create the structure of {@link RuleOperation}s out of a linear lists
 * of the contained {@link RuleChain}. This structure is nothing else as a logical tree, which is
 * correct regarding the prioritized order of mathematical functions and their parameters, e.g. the
 * multiply operator * is used before the addition operator + etc. In this tree, we will finally
 * have a hierarchy of {@link RuleOperation}s, where the lowest priority elements can be found at
 * the root of the tree. This will enable any top-down parsing for calculation or evaluation.
 */
public class Prioritizer {

	/**
	 * Recursively creates {@link RuleOperation} trees based on created {@link RuleChain}s and the
	 * related sets of {@link RuleElement}s. Works on all nested {@link RuleChain}s, so there is no
	 * need to directly start this algorithm explicitly for nested {@link RuleChain}s.
	 * 
	 * @param chain the current rule part
	 * @param inBracketsOf a parent {@link RuleElement}, may also be <code>null</code>
	 */
	public static void createPriorityTrees(RuleChain chain, RuleElement inBracketsOf) {
		// createPriorityTree reads the first entry without checking, so empty chains must stop
		// here.
		if (chain == null || chain.entries.isEmpty())
			return;

		createPriorityTree(chain);
		if (inBracketsOf != null)
			chain.operation.setContainer(inBracketsOf.getContainer());

		for (RuleElement entry : chain.entries) {
			createPriorityTrees(entry.inBrackets, entry);
			createPriorityTrees(entry.inFilter, entry);
			createPriorityTrees(entry.nextSegment, entry);
		}
	}

	/**
	 * The mathematically prioritized order of operation types and their matching {@link RuleOperation}s
	 * are evaluated here, so that a correct evaluation tree for the rule is created.
	 * 
	 * @param chain the current {@link RuleChain} node in the overall logical structure
	 */
	private static void createPriorityTree(RuleChain chain) {
		Map<OperationPriorities, RuleOperation> hierarchy = new HashMap<OperationPriorities, RuleOperation>();

		OperationPriorities formerPrio = null;
		RuleOperation activeContainer = null;
		Iterator<RuleElement> it = chain.entries.iterator();

		RuleElement element = it.next();
		RuleElement next = null;

		do {
			next = it.hasNext()? it.next() : null;

			// priorize
			RuleOperator operator = next != null? next.getOperator() : null;
			// An operator is stored on its right operand, so each element is grouped under the
			// priority of the operator that follows it, and the last element gets SINGLE_ITEM. In
			// a + b * c, a goes under the priority of + and b under *.
			OperationPriorities currentPrio = operator != null?
				operator.getPriority() : OperationPriorities.SINGLE_ITEM;
			// A rising priority always starts a new container, even if one for that priority
			// already exists.
			if (currentPrio.greater(formerPrio)) {
				activeContainer = new RuleOperation(currentPrio);
				hierarchy.put(currentPrio, activeContainer);
			}

			// put element into container and begin new container if necessary
			if (activeContainer != null)
				activeContainer.add(element);

			// set parent container if necessary
			if (next != null && formerPrio != null && formerPrio.greater(currentPrio)) {
				RuleOperation cont = hierarchy.get(currentPrio);
				if (cont == null) {
					cont = new RuleOperation(currentPrio);
					hierarchy.put(currentPrio, cont);
				}
				RuleOperation upperCont = hierarchy.get(formerPrio);
				for (OperationPriorities prio : OperationPriorities.getReverseSubList(formerPrio, currentPrio)) {
					RuleOperation lowerCont = hierarchy.get(prio);
					if (lowerCont == null)
						continue;
					// The folded container's slot is cleared so the final folding below does not
					// add it a second time.
					hierarchy.put(upperCont.priority, null);
					lowerCont.add(upperCont);

					activeContainer = lowerCont;
					upperCont = lowerCont;
				}				
			}

			formerPrio = currentPrio;
			element = next;
		}
		while (element != null);

		// set parent container if necessary at the end of this rule part
		RuleOperation upperCont = activeContainer = hierarchy.get(OperationPriorities.highestPriority());

		// From the highest priority down, each remaining container is added to the next lower one
		// that exists; the lowest one becomes the root.
		for (OperationPriorities prio : OperationPriorities.getAllReversed()) {
			RuleOperation lowerCont = hierarchy.get(prio);
			if (upperCont != null) {
				if (lowerCont == null)
					continue;
				lowerCont.add(upperCont);
			}
			activeContainer = lowerCont;
			upperCont = lowerCont;
		}

		// An empty root leaves chain.operation unset.
		if (!activeContainer.isEmpty()) {
			chain.operation = activeContainer;
			activeContainer.chain = chain;
		}
	}
}
