/*
 * Static, stateless helpers that walk a parsed rule tree. RuleElements are entries of
 * RuleOperations, and an element points to further RuleChains through nextSegment (the following
 * path segment), inBrackets (parameters) and inFilter (a filter). The navigation methods climb
 * through getContainer links and scan sibling entries to find segments, owners and equation
 * partners. getProposalType, getParentType and getTypeTester build on that navigation to pick the
 * type or parameter definition that fits a position, and remove detaches an element while keeping
 * operators and owner links consistent.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.evaluation.entities.functions.AbstractPushThroughFunction;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.Placeholder;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;

import java.util.List;

public class RuleSupport {

	public static RuleElement getFilterOwner(Placeholder ph) {
		// A FILTER placeholder takes the preceding element as owner; an EQUATION one defers to the
		// container's owner. Any other purpose has none.
		if (ph.purpose == Placeholder.FILTER && ph.previous instanceof RuleElement) {
			return (RuleElement) ph.previous;
		}
		if (ph.purpose == Placeholder.EQUATION) {
			// ph.getContainer() is a RuleOperation, so this call binds to the IRuleElement
			// overload, which scans the enclosing operation for the entry whose inFilter holds
			// that container.
			return getFilterOwner(ph.getContainer());
		}
		return null;
	}

	/**
	 * The element must be a RuleElement or a RuleOperation; any other kind fails the cast.
	 */
	public static boolean isEmpty(IRuleElement element) {
		if (element instanceof RuleElement) {
			return ((RuleElement) element).getType() == Tokens.EMPTY;
		}
		return ((RuleOperation) element).isEmpty();
	}

	/**
	 * Only NAME and FUNCTION tokens count as path segments, so operations and every other token
	 * type give false.
	 */
	public static boolean isSegmentElement(IRuleElement element) {
		if (!(element instanceof RuleElement)) {
			return false;
		}
		ITokens type = ((RuleElement) element).getType();
		if (type == Tokens.NAME || type == Tokens.FUNCTION) {
			return true;
		}
		return false;
	}

	/**
	 * A following segment exists only when nextSegment's operation has SINGLE_ITEM priority; its
	 * first entry is the segment, and a null element, a missing chain, another priority or an
	 * empty entry list give null.
	 */
	public static RuleElement getNextSegment(RuleElement element) {
		RuleChain nextChain = element != null ? element.nextSegment : null;
		if (nextChain != null) {
			RuleOperation op = nextChain.operation;
			if (op != null && op.priority == OperationPriorities.SINGLE_ITEM) {
				return (RuleElement) (!op.entries.isEmpty() ? op.entries.get(0) : null);
			}
		}
		return null;
	}

	/**
	 * The preceding segment lives in the operation one level above this element's own operation.
	 * It is the entry whose nextSegment chain starts with this element; entries with no
	 * nextSegment or an empty chain throw inside the try and are skipped. element.getContainer()
	 * must not be null.
	 */
	public static RuleElement getParentSegment(RuleElement element) {
		RuleOperation parentOp = element != null ? element.getContainer().getContainer() : null;
		if (parentOp != null) {
			for (IRuleElement entry : parentOp.entries) {
				if (entry instanceof RuleElement) {
					try {
						if ((((RuleElement) entry).nextSegment.entries.get(0) == element)) {
							return (RuleElement) entry;
						}
					} catch (NullPointerException | IndexOutOfBoundsException exe) {
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * An operation descends through its first entries until it reaches an element. An element
	 * climbs getParentSegment until none is left, e.g. for c in a.b.c it steps to b, then to a,
	 * and returns a. An empty operation fails on get(0).
	 */
	public static RuleElement getFirstSegment(IRuleElement element) {
		if (element instanceof RuleOperation) {
			IRuleElement first = ((RuleOperation) element).entries.get(0);
			if (first instanceof RuleOperation) {
				return getFirstSegment(first);
			}
			return (RuleElement) first;
		}
		RuleElement stepper = (RuleElement) element;
		RuleElement parent;
		do {
			parent = RuleSupport.getParentSegment(stepper);
			if (parent != null) {
				stepper = parent;
			}
		} while (parent != null);
		return stepper;
	}

	/**
	 * For a in a.b.c this follows getNextSegment to b, then to c, and returns c; a placeholder is
	 * its own last segment.
	 */
	public static RuleElement getLastSegment(RuleElement element) {
		if (element instanceof Placeholder) {
			return element;
		}
		RuleElement stepper = element;
		RuleElement next;
		do {
			next = RuleSupport.getNextSegment(stepper);
			if (next != null) {
				stepper = next;
			}
		} while (next != null);
		return stepper;
	}

	public static boolean isFirstChainSegment(RuleElement element) {
		if (element != null && RuleSupport.getParentSegment(element) == null) {
			return true;
		}
		return false;
	}

	public static boolean isLastChainSegment(RuleElement element) {
		if (element != null && RuleSupport.getNextSegment(element) == null) {
			return true;
		}
		return false;
	}

	public static boolean isFirstInFilter(RuleElement element) {
		// Statically this calls the IRuleElement overload, which still routes placeholders to the
		// placeholder rule.
		if (element != null && getFilterOwner(element) != null) {
			return true;
		}
		return false;
	}

	public static RuleElement getFilterOwner(IRuleElement element) {
		if (element instanceof Placeholder) {
			return getFilterOwner((Placeholder) element);
		}
		// An element is searched for in the operation above its own operation, and an operation in
		// its direct container. An owner matches when its filter operation holds the element as a
		// direct entry, or when that filter operation is the given operation itself.
		RuleOperation parentOp = element != null ? (element instanceof RuleElement ? element.getContainer().getContainer() : element.getContainer()) : null;
		if (parentOp != null) {
			for (IRuleElement entry : parentOp.entries) {
				if (entry instanceof RuleElement) {
					if (((RuleElement) entry).inFilter != null) {
						if ((element instanceof RuleElement) && ((RuleElement) entry).inFilter.operation.entries.contains(element)) {
							return (RuleElement) entry;
						}
						if ((element instanceof RuleOperation) && ((RuleElement) entry).inFilter.operation == element) {
							return (RuleElement) entry;
						}
					}
				}
			}
			return null;
		}
		return null;
	}

	public static RuleElement getParamOwner(IRuleElement element) {
		// Same search as getFilterOwner, but it matches the bracket chain, which yields the
		// function element whose parameters contain the given element.
		RuleOperation parentOp = element != null ? (element instanceof RuleElement ? element.getContainer().getContainer() : element.getContainer()) : null;
		if (parentOp != null) {
			for (IRuleElement entry : parentOp.entries) {
				if (entry instanceof RuleElement) {
					if (((RuleElement) entry).inBrackets != null) {
						if ((element instanceof RuleElement) && ((RuleElement) entry).inBrackets.operation.entries.contains(element)) {
							return (RuleElement) entry;
						}
						if ((element instanceof RuleOperation) && ((RuleElement) entry).inBrackets.operation == element) {
							return (RuleElement) entry;
						}
					}
				}
			}
			return null;
		}
		return null;
	}

	public static IRuleElement getFirstParameter(RuleElement element) {
		RuleChain chain = element.inBrackets;
		if (chain == null) {
			return null;
		}
		RuleOperation op = chain.operation;
		if (op == null) {
			return null;
		}
		if (op.entries.isEmpty()) {
			return null;
		}
		return op.entries.get(0);
	}

	/**
	 * Climbs from the element's first segment through the containers until an EQUATION operation
	 * appears; with direct set, only the immediate container may be that equation. The partner is
	 * the other one of the equation's first two entries, reduced to its last segment. E.g. for y
	 * in x.y = z.w it finds x, then z, and returns w. Reaching the top, or sitting at a third
	 * entry, gives null.
	 */
	public static IRuleElement getOppositeEquationElement(RuleElement element, boolean direct) {
		IRuleElement opposite = null;
		IRuleElement first = getFirstSegment(element);
		RuleOperation op = null;
		while (first != null) {
			op = first.getContainer();
			if (op != null && op.priority == OperationPriorities.EQUATION) {
				break;
			}
			if (direct) {
				return null;
			}
			first = op;
		}
		if (op != null) {
			if (op.entries.size() > 1 && op.entries.get(0) == first) {
				opposite = op.entries.get(1);
			} else if (op.entries.size() > 1 && op.entries.get(1) == first) {
				opposite = op.entries.get(0);
			}
			if (opposite instanceof RuleElement) {
				opposite = getLastSegment((RuleElement) opposite);
			}
		}
		return opposite;
	}

	public static boolean isBeforeEquation(RuleElement element) {
		element = getFirstSegment(element);
		// Chain entries carry the operator that precedes them, so an equation follows this element
		// when the next chain entry holds an equation token. A last or missing entry gives false.
		RuleChain chain = element != null ? element.getContainer().getChain() : null;
		if (chain != null) {
			int index = chain.entries.indexOf(element);
			if (index >= 0 && index < (chain.entries.size() - 1)) {
				RuleElement next = chain.entries.get(index + 1);
				if (next.operator != null && Tokens.equations.contains(next.operator.token)) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public static boolean isAfterEquation(RuleElement element) {
		if (element != null) {
			// Only a first chain segment carries the chain's operator, so later segments give
			// false even after an equation.
			if (isFirstChainSegment(element)) {
				if (element.operator != null) {
					if (Tokens.equations.contains(element.operator.token)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Climbs containers and stops at the first one that accepts a boolean: the right side (second
	 * entry) of an equation, or any priority in booleanContainers. Reaching a null container gives
	 * false.
	 */
	public static boolean canProposeBoolean(IRuleElement element) {
		RuleOperation op;
		while (element != null) {
			op = element.getContainer();
			if (op == null) {
				return false;
			}
			if (op.priority == OperationPriorities.EQUATION && op.entries.size() > 1 && op.entries.get(1) == element) {
				return true;
			} else if (OperationPriorities.booleanContainers.contains(op.priority)) {
				return true;
			}
			element = op;
		}
		return false;
	}

	public static void remove(RuleElement element) {
		RuleOperation container = element.getContainer();
		if (container.entries.size() > 1) {
			// When the first entry is removed, its operator moves to the first segment of the new
			// first entry, so the joining operator is kept.
			if (container.entries.indexOf(element) == 0) {
				RuleElement next = getFirstSegment(container.entries.get(1));
				next.operator = element.operator;
			}
			container.entries.remove(element);
		} else {
			// The element is the only entry, so its whole operation goes. Where the parent has
			// other entries the operation is dropped from it; otherwise the single owner link
			// pointing at it (brackets, filter or next segment) is cleared.
			RuleOperation parent = container.container;
			if (parent.entries.size() > 1) {
				parent.entries.remove(container);
			} else {
				for (IRuleElement entry : parent.entries) {
					if (entry instanceof RuleElement) {
						if (((RuleElement) entry).inBrackets != null && ((RuleElement) entry).inBrackets.operation == container) {
							((RuleElement) entry).inBrackets = null;
							continue;
						}
						if (((RuleElement) entry).inFilter != null && ((RuleElement) entry).inFilter.operation == container) {
							((RuleElement) entry).inFilter = null;
							continue;
						}
						if (((RuleElement) entry).nextSegment != null && ((RuleElement) entry).nextSegment.operation == container) {
							// Removing a function segment that has its own tail relinks the owner
							// to that tail, so a.f.b becomes a.b instead of losing b.
							if (Tokens.FUNCTION == element.partition.token && element.nextSegment != null) {
								((RuleElement) entry).nextSegment = element.nextSegment;
							} else {
								((RuleElement) entry).nextSegment = null;
							}
							continue;
						}

					}
				}
			}
		}
	}

	public static TypeDefinition getProposalType(IRuleElement element, boolean forInsert) {
		// get type of correct token within operations first
		IOperand analyzed;
		if (element instanceof RuleElement) {
			// With a clean analysis, insert mode proposes the base type for a Function and the
			// segment type otherwise. Plain proposals use the base type unless the operand is a
			// type segment.
			if (!element.hasError()) {
				analyzed = element.getAnalyzed();
				if (analyzed != null) {
					if (forInsert) {
						return (analyzed instanceof Function) ? analyzed.getBaseType() : analyzed.getSegmentType();
					} else {
						return (!analyzed.isTypeSegment()) ? analyzed.getBaseType() : null;
					}
				}
			}
			// case: element shares the error of its containing operation
			RuleOperation op = element.getContainer();
			if (op != null && element.getError() == op.getError()) {
				analyzed = element.getAnalyzed();
				if (analyzed != null) {
					return forInsert ? analyzed.getSegmentType() : (!analyzed.isTypeSegment()) ? analyzed.getBaseType() : null;
				}
			}
			// Any other element falls back to its operation's proposal type.
			return (op != null) ? op.proposalBaseTd : null;
		} else if (element instanceof RuleOperation && ((RuleOperation) element).proposalBaseTd != null) {
			return ((RuleOperation) element).proposalBaseTd;
		}
		return null;
	}

	public static TypeDefinition getParentType(IRuleElement element) {
		RuleOperation container = null;
		// A placeholder takes the container of the element before it, while other elements take
		// the operation two levels up, which holds their owning segment.
		if (element instanceof Placeholder) {
			IRuleElement previous = ((Placeholder) element).previous;
			container = (previous != null) ? previous.getContainer() : null;
			// after a push-through function, use the container one level up
			if (container != null && previous.getAnalyzed() instanceof AbstractPushThroughFunction) {
				container = container.getContainer();
			}
		} else {
			container = (element != null) ? element.getContainer() : null;
			container = (container != null) ? container.getContainer() : null;
		}
		return container != null ? container.proposalBaseTd : null;
	}

	public static ParamDefinition getTypeTester(IRuleElement element) {
		if (element == null) {
			return null;
		}
		if (element instanceof Placeholder) {
			return ((Placeholder) element).typeTester;
		}
		List<ParamDefinition> mandatories = null;
		RuleElement first = getFirstSegment(element);
		RuleOperation paramContainer = first.getContainer();
		if (paramContainer == null) {
			return null;
		}
		// The first segment's operation counts as a parameter list when a function element owns it
		// through its brackets.
		RuleElement fktElement = getParamOwner(paramContainer);
		if (fktElement != null && fktElement.getAnalyzed() instanceof Function) {
			Function function = (Function) fktElement.getAnalyzed();
			mandatories = function.getMandatoryParameters();
			IOperand parent = function.getParent();
			int pos = fktElement.inBrackets.entries.indexOf(first);
			if (!mandatories.isEmpty()) {
				ParamDefinition ph = mandatories.get(0);
				// When the first mandatory parameter may be filled by the function's parent and
				// the parent's segment type matches it, the parent takes that slot and the bracket
				// position shifts by one. E.g. with mandatories [p0, p1], bracket index 0 gives
				// pos 1 and p1.
				if (parent != null && ph.considerParent && ph.checkRequiredType(parent.getSegmentType())) {
					pos++;
				}
			}

			// either mandatory param or optional param
			if (pos >= 0 && pos < mandatories.size()) {
				return mandatories.get(pos);
			} else if (pos >= mandatories.size()) {
				List<ParamDefinition> optionals = function.getOptionalParameter();
				if (!optionals.isEmpty()) {
					// Past the mandatories, the first optional parameter serves every position
					// when several are allowed, and also the position right after them. Otherwise
					// the offset picks it, e.g. with 2 mandatories, optionals [o0, o1] and pos 3
					// this gives o1.
					if (function.canHaveMultipleOptionalParams() || pos == mandatories.size()) {
						return optionals.get(0);
					} else {
						pos = pos - mandatories.size();
						if (pos >= 0 && pos < optionals.size()) {
							return optionals.get(pos);
						}
					}
				}
			}
		} else {
			if (paramContainer.priority == OperationPriorities.EQUATION) {
				// Inside an equation, the expected type comes from the other side: a placeholder's
				// own tester, or a definition of the resulting type of that side's analysis.
				IRuleElement second = getOppositeEquationElement(first, true);
				if (second instanceof Placeholder) {
					return ((Placeholder) second).typeTester;
				}
				IOperand path = (second != null) ? second.getAnalyzed() : null;
				return path != null ? ParamDefinition.getDef(path.getResultingType()) : null;
			} else if (OperationPriorities.allOperations.contains(paramContainer.priority)) {
				IOperand path = paramContainer.getAnalyzed();
				return path != null ? ParamDefinition.getDef(path.getSegmentType()) : null;
			} else if (isFirstInFilter(first)) {
				return ParamDefinition.getDef(BaseTypeFactory.getBooleanType());
			}
		}
		return null;
	}
}
