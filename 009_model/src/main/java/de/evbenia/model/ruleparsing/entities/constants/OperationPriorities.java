package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.OperandsList;
import de.evbenia.model.evaluation.entities.operations.AdditiveOperation;
import de.evbenia.model.evaluation.entities.operations.AndOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.entities.operations.MultiplicativeOperation;
import de.evbenia.model.evaluation.entities.operations.OrOperation;
import de.evbenia.model.evaluation.entities.operations.RangeOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Priority order of operation groups.<br>
 * This enum meets the rules of a singleton.
 *
 */
public enum OperationPriorities {
    /* predefined instances */
    SINGLE_ITEM, PARAMETER {
        /**
         * Create the operation belonging to this priority.
         *
         * @return the operation instance
         */
        @Override
        public MultiOperand createOperation() {
            // Only PARAMETER among the lower priorities builds an operation; SINGLE_ITEM has no
            // body and gets the null default.
            return new OperandsList();
        }
    },
    /**
     * Declaration order is the priority order. Ordinals drive greater, lessEqual, greaterEqual,
     * highestPriority and getReverseSubList, so moving or inserting a constant changes precedence.
     */
    RANGE {
        /**
         * Create the operation belonging to this priority.
         *
         * @return the operation instance
         */
        @Override
        public MultiOperand createOperation() {
            return new RangeOperation();
        }
    },
    OR {
        /**
         * Create the operation belonging to this priority.
         *
         * @return the operation instance
         */
        @Override
        public MultiOperand createOperation() {
            return new OrOperation();
        }
    },
    AND {
        /**
         * Create the operation belonging to this priority.
         *
         * @return the operation instance
         */
        @Override
        public MultiOperand createOperation() {
            return new AndOperation();
        }
    },
    EQUATION {
        /**
         * Create the operation belonging to this priority.
         *
         * @return the operation instance
         */
        @Override
        public MultiOperand createOperation() {
            return new EquationOperation();
        }
    },
    ADD {
        /**
         * Create the operation belonging to this priority.
         *
         * @return the operation instance
         */
        @Override
        public MultiOperand createOperation() {
            return new AdditiveOperation();
        }
    },
    MULT {
        /**
         * Create the operation belonging to this priority.
         *
         * @return the operation instance
         */
        @Override
        public MultiOperand createOperation() {
            return new MultiplicativeOperation();
        }
    };

    /** Operations to consider when finding operations within a set of items */
    public static List<OperationPriorities> allOperations = Arrays.asList(OR, AND, ADD, MULT);

    /** Boolean operations to consider when finding operations within a set of items */
    public static List<OperationPriorities> booleanContainers = Arrays.asList(OR, AND);

    /**
     * @return the operation with the highest priority.
     */
    public static OperationPriorities highestPriority() {
        // Relies on MULT being declared last.
        return values()[values().length - 1];
    }

    /**
     * @return a filtered list of operation priorities in reversed order.
     */
    public static List<OperationPriorities> getAllReversed() {
        // MULT is the exclusive upper bound, so the result is ADD, EQUATION, AND, OR, RANGE,
        // PARAMETER, SINGLE_ITEM, and MULT is not included.
        return getReverseSubList(MULT, SINGLE_ITEM);
    }

    /**
     * Get a filtered list of operation priorities in reversed order.
     *
     * @param upper
     *            upper bound of the subset, not contained unless equal to <code>lower</code>
     * @param lower
     *            lowest priority of the enum to be contained
     * @return the filtered list of priorities
     */
    public static List<OperationPriorities> getReverseSubList(OperationPriorities upper, OperationPriorities lower) {
        final List<OperationPriorities> result = new ArrayList<>();
        // Equal bounds return a one-element list, even though upper is otherwise excluded.
        if (upper == lower) {
            result.add(lower);
            return result;
        }

        // Bounds may be given in either order; (SINGLE_ITEM, MULT) gives the same list as (MULT,
        // SINGLE_ITEM).
        if (upper.ordinal() < lower.ordinal()) { // switch order
            final OperationPriorities temp = upper;
            upper = lower;
            lower = temp;
        }

        // fill list with enum subset
        boolean doit = false;
        for (final OperationPriorities prio : OperationPriorities.values()) {
            // Testing upper before lower stops collection before upper is added, which makes the
            // upper bound exclusive.
            if (prio == upper) {
                doit = false;
            }
            if (prio == lower) {
                doit = true;
            }
            if (doit) {
                result.add(prio);
            }
        }
        // Reversed so the list runs from strongest to weakest.
        Collections.reverse(result);
        return result;
    }

    /**
     * Checks if this priority is "stronger" than the other one.
     *
     * @param other
     *            the other priority
     * @return true if condition is true else false
     */
    public boolean greater(final OperationPriorities other) {
        // A null other counts as weaker, so every priority is greater than null.
        if ((other == null) || (ordinal() > other.ordinal())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if other priority is "the same or stronger" than this one.
     *
     * @param other
     *            the other priority
     * @return true if condition is true else false
     */
    public boolean lessEqual(final OperationPriorities other) {
        // True when this is at most other by ordinal, e.g. ADD.lessEqual(MULT); a null other also
        // gives true.
        if ((other == null) || (ordinal() <= other.ordinal())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if other priority is "the same or weaker" than this one.
     *
     * @param other
     *            the other priority
     * @return true if condition is true else false
     */
    public boolean greaterEqual(final OperationPriorities other) {
        // A null other gives true here as well, so null satisfies all three comparisons.
        if ((other == null) || (ordinal() >= other.ordinal())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Create the operation belonging to this priority.
     *
     * @return the operation instance, or null if there is none
     */
    public MultiOperand createOperation() {
        // Only SINGLE_ITEM reaches this, as it is the only constant without a body.
        return null;
    }
}
