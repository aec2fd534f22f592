package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * Entry object for the evaluation process of a written path expression.
 * Additionally helper methods are provided, encompassing
 * creation or change of a value based on an existing evaluation result.
 */
public class Evaluator {

    /**
     * Evaluates a given expression tree for every element of a given list of base elements.
     *
     * @param args
     *         List of base elements.
     * @param operand
     *         Head of an expression tree (
     *         {@link de.evbenia.model.ruleparsing.process.Parser#parseUnchecked(String) Parser.parseUnchecked(String)}        
     *         can be used to obtain an expression tree).
     * @param ctx
     *         Validation context.
     * @return All elements related satisfying the rule.
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    public static List<IElement> evaluateElements(List<IElement> args, IOperand operand, EvaluationContext ctx)
            throws EvaluationException {
        if (operand == null) {
            // Without an expression the base list itself is returned, not a copy.
            return args;
        }
        if (args == null) {
            // A null list is evaluated as an empty base list via evaluateElement.
            return evaluateElement(null, operand, ctx);
        } else {
            return operand.evaluate(args, ctx);
        }
    }

    /**
     * Evaluates a given expression tree for a base elements.
     *
     * @param args
     *         The base element.
     * @param operand
     *         Head of an expression tree (
     *         {@link de.evbenia.model.ruleparsing.process.Parser#parseUnchecked(String) Parser.parseUnchecked(String)}
     *         can be used to obtain an expression tree).
     * @param ctx
     *         Validation context.
     * @return The evaluated element.
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    public static List<IElement> evaluateElement(IElement args, IOperand operand, EvaluationContext ctx)
            throws EvaluationException {
        List<IElement> argsList = new ArrayList<>();
        // A null base element yields an empty base list rather than a list holding null.
        if (args != null) {
            argsList.add(args);
        }
        if (operand == null) {
            return argsList;
        }
        return operand.evaluate(argsList, ctx);
    }

    /**
     * Get all possible values of a <code>PropertyDefinition</code>.
     *
     * @param pd
     *         PropertyDefinition.
     * @param ctx
     *         Validation context.
     * @return All possible values (sorted).
     */
    public static List<String> getAllValues(PropertyDefinition pd, ValidationContext ctx) {
        if (pd != null) {
            List<String> fixValues = pd.getValuesList();
            if (fixValues != null) {
                // Fixed values are returned as given, without the sorting and the blank entry.
                return fixValues;
            }

            IEvalResultFormatter formatter = FormatterFactory.getFormatter(pd);

            TypeManager tm = ctx.getTypeManager(pd.getOwner());
            // The set drops duplicate formatted values across elements.
            Set<String> results = new HashSet<>();
            // The blank entry gives choosers an empty choice. On its own it means no element
            // produced a value, and then an empty list is returned.
            results.add("");
            for (TypedElement element : tm.getElements()) {
                try {
                    if (pd.isToMany()) {
                        for (TypedElement member : PropertyHandler.getRelatedAsList(element, pd)) {
                            if (member != null) {
                                results.add(formatter.format(member));
                            }
                        }
                    } else {
                        IFieldEntry entry = PropertyHandler.getFieldEntry(element, pd);
                        if (entry != null) {
                            results.add(formatter.format((IElement) entry));
                        }
                    }
                } catch (Exception e) {
                    // A failing element is printed and skipped; the remaining elements still
                    // contribute values.
                    e.printStackTrace();
                }
            }
            List<String> values = results.stream().sorted().collect(Collectors.toList());
            if (values.size() != 1 || !values.get(0).isBlank()) {
                return values;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Creates a new element (with the <code>PropertyDefinition</code> from the last segment of <code>path</code>)
     * within a <i>cascade</i> of elements, setting or relating it to a given reference element.
     * If no cascade element exists yet, it is created <b>with</b> respect to the desired type of the new element.
     * An additional filter may be given to ensure that the result matches a specified rule in any case (see
     * {@link de.evbenia.model.evaluation.process.EditAdaptationHandler#adaptElementToPathFilter(EvaluationResultSegment,
     * IOperand, EvaluationContext) EditAdaptationHandler.adaptElementToPathFilter(EvaluationResultSegment, IOperand,
     * EvaluationContext)}).
     *
     * @param parent
     *         Already existing element cascade.
     * @param path
     *         Destination of the new element.
     * @param ref
     *         Reference element.
     * @param adHocFilter
     *         Optional rule for ensuring a special value.
     * @param ctx
     *         Validation context.
     * @return Element cascade with the new element(s) and created value(s).
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    public static EvaluationResultSegment newElement(
            EvaluationResultSegment parent, IOperand path, IElement ref, IOperand adHocFilter, EvaluationContext ctx)
            throws EvaluationException {
        EvaluationResultSegment element = null;
        // A lone type segment with nothing after it gets a standalone segment without parent. Any
        // other path is evaluated into a cascade first.
        if (path.isTypeSegment() && path.getNextRegularSegment() == null) {
            element = new EvaluationResultSegment(null, path, null);
        } else {
            element = extendElementCascade(parent, path, ctx);
        }
        if (element == null) {
            Logger.logInternalError(Evaluator.class, "Programming error: newElement: null when: "
                    + parent + " extending with " + path, null);
            return parent;
        }

        // The segment now gets a single new element, so only the parents are checked for
        // ambiguity.
        element.multipleCandidates = false;
        EditabilityCheckResult result = EditabilityTester.checkMultipleParentCandidates(
                element, EvaluationMessage.MultipleParentCandidates);
        if (result != null) {
            throw new EvaluationException(result.getErrorMessage());
        }
        TypeDefinition td = element.getType();
        // Write protection of the type is checked before the element is created, so a refused type
        // leaves no new element behind.
        if (td.getProtector() != null && !td.getProtector().isEditEnabled()) {
            throw new EvaluationException(new I18NMessage(
                    EvaluationMessage.NoWritePermission, td.getMsg()));
        }
        TypedElement te = ctx.getTypeManager(td).newElement();
        element.setElement(te);
        element.hasNewValue = true;

        try {
            executeElementCascade(element, ref, true, false, ctx);
            if (adHocFilter != null) {
                EditAdaptationHandler.adaptElementToPathFilter(element, adHocFilter, ctx);
            }
            return element;
        } catch (EvaluationException e) {
            // Any failure while joining or adapting is rethrown naming the type and the path.
            throw new EvaluationException(
                    Evaluator.class, new I18NMessage(EvaluationMessage.CannotCreate2, td.getName(), path), e);
        }
    }

    /**
     * Sets or relates the element obtained by evaluating <code>path</code>
     * starting from <code>element</code> to the value <code>entry</code>.
     * If no evaluation result exists yet, it is created with respect to the desired type of the new element
     * and set or related afterwards to <code>entry</code>.
     * <code>ignoreMultiple</code> can be used to overwrite the member <i>multipleCandidates</i> of
     * <code>element</code> in a temporarily way.
     *
     * @param element
     *         Already existing evaluation result.
     * @param path
     *         Complements start element and reference element to the target element making changes on.
     * @param entry
     *         Value for target.
     * @param ignoreMultiple
     *         Flag for temporary ignoring the actual value of <i>multipleCandidates</i>.
     * @param ctx
     *         Validation context.
     * @return <code>true</code> if a value has been set or related to a target element, <code>false</code> otherwise.
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    public static boolean setElementValue(
            EvaluationResultSegment element, IOperand path, IFieldEntry entry, boolean ignoreMultiple,
            EvaluationContext ctx)
            throws EvaluationException {
        EvaluationResultSegment cascade = extendElementCascade(element, path, ctx);
        if (cascade == null) {
            Logger.logInternalError(Evaluator.class, "Programming error: setElementValue: null when: "
                    + element + " extending with " + path, null);
            return false;
        }

        IElement current = cascade.getElement();
        // An entry that is already the target element changes nothing. It returns false without
        // checking candidates or running the cascade.
        if (current != null && current.equals(entry)) {
            return false;
        }

        // Unless told to ignore it, a target chosen among several candidates is refused rather
        // than overwritten.
        if (!ignoreMultiple) {
            EditabilityCheckResult result = EditabilityTester.checkMultipleCandidates(cascade);
            if (result != null) {
                throw new EvaluationException(result.getErrorMessage());
            }
        }
        cascade.setElement((IElement) entry);
        executeElementCascade(cascade, null, true, false, ctx);
        return true;
    }

    /**
     * Creates or recreates an evaluation result of elements following a given (head) base element
     * <code>element</code>. The expression <code>path</code> determines how to evaluate this result
     * in form of a linked list of nested <code>EvaluationResultSegment</code>.
     *
     * @param element
     *         Already given evaluation result as starting point. Can be <code>null</code> if
     *         <code>path</code> starts with type segment.
     * @param path
     *         Expression tree describing this result.
     * @param ctx
     *         Validation context.
     * @return Result head.
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    public static EvaluationResultSegment extendElementCascade(
            EvaluationResultSegment element, IOperand path, EvaluationContext ctx) throws EvaluationException {
        if (path == null || !path.isValid()) {
            throw new EvaluationException(new I18NMessage(
                    EvaluationMessage.WrongPath, path));
        }

        IOperand fullPath = path;
        Stack<EvaluationResultSegment> cache = new Stack<>();
        if (element != null) {
            Object[] result = adjustStartingSegment(element, path, cache);
            if (result != null) {
                element = (EvaluationResultSegment) result[0];
                path = (IOperand) result[1];
            }
        }

        // When starting from an existing segment, that segment already stands for the type
        // segment, so it is skipped.
        if (element != null && path.isTypeSegment()) {
            path = path.getNextSegment(); // jump over type segment if necessary
        }

        EvaluationResultSegment segment = element;
        while (path != null) {
            EvaluationResultSegment next = null;

            // The cache holds the segments that adjustStartingSegment skipped on the way up. While
            // regular segments remain, those existing segments are reused one per step instead of
            // being evaluated again. If one does not fit, the path cannot be related and
            // evaluation stops.
            if (!cache.isEmpty() && path.getNextRegularSegment() != null) {
                // Resulting segments has been changed to match an upper type => hollow out
                next = assureCorrectSegmentType(segment, path, cache);
                if (next != null) {
                    path = path.getNextRegularSegment();
                    segment = next;
                    continue;
                } else {
                    throw new EvaluationException(new I18NMessage(
                            EvaluationMessage.CannotRelate, path.getBaseType(), fullPath));
                }
            }

            IOperand[] split = path.isFilterSegment() ?
                    extractOneSegment(path, ctx.validationCtx) :
                    extractOneRegularSegment(path, ctx.validationCtx);

            IOperand segPath = split[0];

            if (segment != null) { // evaluation cache
                next = segment.candidates.get(segPath);
            }

            // Candidates are cached per segment operand. The last segment (no rest) is always
            // evaluated again, so the final target reflects the current model state.
            if (next == null || split[1] == null) {
                if (segPath instanceof NavigationSegment && (((NavigationSegment) segPath).var != null)) {
                    // The variable's own path text is put in front of the rest of the path, and
                    // the result is parsed again against the same base type. The loop then goes on
                    // with a path free of that variable.
                    IOperand varPath = ((NavigationSegment) path).var.getCorrectPath();
                    String rule = varPath != null ? varPath.toString() : "";
                    if (path.getNextSegment() != null) {
                        rule += "." + path.getNextSegment().toString();
                    }

                    path = new Parser(ctx.validationCtx,
                            path.getBaseType()).parseUnchecked(rule);
                    split = extractOneRegularSegment(path, ctx.validationCtx);
                    segPath = split[0];
                }

                List<IElement> list = new ArrayList<>();
                if (segment != null) {
                    // A filter segment refines the current segment rather than adding a child. So
                    // the base list is rebuilt from the parent through the segment's own operand
                    // before the filter is applied to it.
                    if (segPath.isFilterSegment()) {
                        EvaluationResultSegment parent = segment.getParent();
                        if (parent != null) {
                            list.add(parent);
                        }
                        list = segment.operand.evaluate(list, ctx);
                    } else {
                        list.add(segment);
                    }
                }

                list = segPath.evaluate(list, ctx);
                IElement entry = null;
                // Only a unique result becomes the element. Zero or several results leave it null;
                // several also set multipleCandidates so that later edits can refuse to pick one.
                if (list.size() == 1) {
                    entry = list.get(0);
                }

                // The filter result is written into the current segment in place. It takes the
                // filtered element only if exactly one element matched, keeps the filter as
                // additionalOperand, and is marked as new so that executeElementCascade adapts it
                // later.
                if (segPath.isFilterSegment() && segment != null) {
                    if (entry instanceof EvaluationResultSegment) {
                        segment.setElement(((EvaluationResultSegment) entry).getElement());
                    }
                    segment.additionalOperand = segPath;
                    segment.hasNewValue = true;
                    entry = segment;
                }

                if (entry instanceof EvaluationResultSegment) {
                    next = (EvaluationResultSegment) entry;
                } else {
                    next = new EvaluationResultSegment(segment, segPath, entry);
                }

                next.multipleCandidates = list.size() > 1;

                if (segment != null) {
                    segment.candidates.put(segPath, next);
                }
            }

            path = split[1];
            segment = next;
        }
        return segment;
    }

    /**
     * Adjust given segment if between expressions types do not match.
     *
     * @param element
     *         Element to adjust.
     * @param path
     *         Corresponding expression.
     * @param cache
     *         Cache for evaluation results.
     * @return First valid segment if adjustment was necessary, <code>null</code> otherwise.
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    private static Object[] adjustStartingSegment(
            EvaluationResultSegment element,
            IOperand path,
            Stack<EvaluationResultSegment> cache) throws EvaluationException {
        EvaluationResultSegment test = element;
        IOperand fullPath = path;
        do {
            // The cache is cleared on each attempt, so it only ever holds the chain for the path
            // segment that was finally accepted.
            cache.clear();
            TypeDefinition td = path.getBaseType();
            test = element;
            // Walks up from element to the nearest ancestor whose type is this path segment's base
            // type. The segments passed on the way are pushed, so the top of the stack is the one
            // directly below that ancestor.
            while (test != null && test.getType() != td) {
                cache.push(test);
                test = test.getParent();
            }

            // An ancestor is accepted only for a push-through segment or for a segment that is its
            // own relevant segment. Otherwise the next path segment is tried with a fresh walk.
            if (test != null && (path.isPushThroughSegment() || path.equals(path.getThisOrNextRelevantSegment()))) {
                break;
            }
            path = path.getNextSegment();
        } while (path != null);
        if (path == null) {
            throw new EvaluationException(new I18NMessage(
                    EvaluationMessage.WrongPath, fullPath));
        }

        // If element already has the path's base type, nothing was skipped and the cache stays
        // empty. The caller then keeps its own element and path.
        if (test == element) {
            return null; // path's start matches argument
        } else {
            return new Object[] {test, path};
        }
    }

    /**
     * Consume cache in order to adjust segments.
     *
     * @param element
     *         Corresponding element.
     * @param path
     *         Corresponding expression.
     * @param cache
     *         Cache with segments to go through.
     * @return Next actual valid element.
     */
    private static EvaluationResultSegment assureCorrectSegmentType(
            EvaluationResultSegment element,
            IOperand path,
            Stack<EvaluationResultSegment> cache) {
        if (element != null) {
            // The current segment must have the path segment's base type. The popped segment must
            // have its segment type. The pop happens before the second check, so a mismatching
            // cached segment is consumed anyway.
            if (element.getType() == path.getBaseType()) {
                if (!cache.isEmpty()) {
                    element = cache.pop();
                    if (element.getType() == path.getSegmentType()) {
                        return element;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extract one segment of a path representing a property of a certain type.
     *
     * @param path
     *         The whole navigation path.
     * @param ctx
     *         Validation context.
     * @return One segment with the rest, both as <code>IOperand</code>
     * (the rest will be null if no further segment exists).
     */
    public static IOperand[] extractOneRegularSegment(IOperand path, ValidationContext ctx) throws EvaluationException {
        String rule = path.toString();
        IOperand next = path;

        // Segments that are not their own relevant segment and carry no filter are skipped, so
        // that they stay in the extracted head.
        while (next != null && next.getThisOrNextRelevantSegment() != next && !next.hasFilter()) {
            next = next.getNextSegment();
        }


        // With no further regular segment, the whole path is returned unchanged as the head, and
        // the rest is null.
        if (next != null) {
            next = next.getNextRegularSegment();
            if (next != null) {
                // Cuts the rest and its separating dot off the rule text. For example, "a.b.c"
                // with rest "b.c" gives length 5 - 3 - 1 = 1, leaving "a".
                rule = rule.substring(0, rule.length() - next.toString().length() - 1);
                ParsedRule parsed = new Parser(ctx, path.getBaseType()).parseAndTest(rule);
                path = parsed.getCorrectPath();
                if (path == null) {
                    throw new EvaluationException(new I18NWrapper("Invalid rule: " + rule));
                }
            }
        }
        return new IOperand[]{path, next};
    }

    /**
     * Extract one segment of a path representing a property from type to subtype.
     *
     * @param path
     *         The whole navigation path.
     * @param ctx
     *         Validation context.
     * @return One segment with the rest, both as <code>IOperand</code>
     * (the rest will be null if no further segment exists).
     */
    private static IOperand[] extractOneSegment(IOperand path, ValidationContext ctx) {
        // The cut is made on a re-parsed operand rather than on path itself, and its tail becomes
        // the rest.
        AbstractOperand copy = (AbstractOperand) new Parser(ctx, path.getBaseType()).parseUnchecked(path.toString());
        IOperand next = copy.getNextSegment();
        copy.setNextSegment(null);
        return new IOperand[]{copy, next};
    }

    /**
     * Merge two cascades of <code>EvaluationResultSegment</code>.
     *
     * @param cascade
     *         Element cascade for merging.
     * @param parent
     *         Element cascade which receives <code>cascade</code> as sub cascade.
     */
    public static void mergeCascades(EvaluationResultSegment cascade, EvaluationResultSegment parent) {
        EvaluationResultSegment stepper = cascade;
        // A cascade without parent has nothing to attach.
        if (stepper.getParent() == null) {
            return;
        }

        // Climbs to the highest segment below a line base and hangs it under parent, so the whole
        // upper chain is replaced.
        while (!(stepper.getParent().isLineBase())) {
            stepper = stepper.getParent();
        }
        stepper.setParent(parent);
    }

    /**
     * Propagates and integrates a newly set value <code>element</code> within an existing cascade along the
     * parents and sets their values respectively.
     *
     * @param element
     *         Already existing evaluation result.
     * @param ref
     *         Reference element.
     * @param after
     *         Flag whether to relate/set before or after <code>ref</code>.
     * @param replace
     *         Flag whether to replace the old value.
     * @param ctx
     *         Validation context.
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    public static void executeElementCascade(
            EvaluationResultSegment element,
            IElement ref,
            boolean after,
            boolean replace,
            EvaluationContext ctx) throws EvaluationException {
        executeElementCascade(element, ref, after, replace, false, ctx);
    }

    /**
     * Set element of a given evaluation result within its cascade respectively and adjust
     * other elements if necessary.
     *
     * @param element
     *         Already existing evaluation result.
     * @param ref
     *         Reference element.
     * @param after
     *         Flag whether to relate/set before or after <code>ref</code>.
     * @param replace
     *         Flag whether to replace the old value.
     * @param alwaysAdapt
     *         Flag for always adapting the current element cascade.
     * @param ctx
     *         Validation context.
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    public static void executeElementCascade(
            EvaluationResultSegment element,
            IElement ref,
            boolean after,
            boolean replace,
            boolean alwaysAdapt,
            EvaluationContext ctx) throws EvaluationException {
        // This runs before any parent is created or joined, so a circular relation fails before
        // the model is changed.
        checkInfiniteLoop(element); // endless loop of parent relations
        List<EvaluationResultSegment> segments = new ArrayList<>();
        EvaluationResultSegment segment = element;
        segments.add(0, segment);
        // Each parent gets an element before the join, because joinWithParent does nothing while
        // the parent has no typed element. Segments are collected at index 0, so the list runs
        // from the root down to element.
        while (segment != null && segment.getParent() != null) {
            checkAndCreateNewParentElement(segment, ctx);
            joinWithParent(segment, ref, after, replace);
            segment = segment.getParent();
            if (!segments.contains(segment)) {
                segments.add(0, segment);
            }
        }

        // Adaptation runs from the root downwards. Creation actions run only for segments holding
        // a new value. The flag is then cleared so that a later run does not repeat them.
        for (EvaluationResultSegment cascadeSegment : segments) {
            if (cascadeSegment.hasNewValue || alwaysAdapt) {
                EditAdaptationHandler.adaptElementToPathFilter(cascadeSegment, ctx);
                if (cascadeSegment.hasNewValue) {
                    EditAdaptationHandler.runCreationAction(cascadeSegment, ctx);
                }
                cascadeSegment.hasNewValue = false;
            }
        }
    }

    /**
     * Check for a looping relation.
     *
     * @param element
     *         Element to evaluate.
     * @throws EvaluationException
     *         Abandon execution if something's going funny
     */
    private static void checkInfiniteLoop(EvaluationResultSegment element) throws EvaluationException {
        EvaluationResultSegment current = element;
        IElement target = element.getElement();
        // With no element there is nothing that could repeat, so the check is skipped. Otherwise
        // the element must not appear again at any ancestor.
        if (target != null) { // relation to next parent might be missing
            while (true) {
                if (current.getParent() == null) {
                    break;
                }
                current = current.getParent();
                if (target.equals(current.getElement())) {
                    throw new EvaluationException(EvaluationMessage.CircleRelation);
                }
            }
        }
    }

    /**
     * Creates a new element for the parent of a given element if the parent has none yet.
     *
     * @param element
     *         Current element cascade.
     * @param ctx
     *         Validation context.
     * @return <code>true</code> if a new parent element has been created and set, <code>false</code> otherwise.
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    private static boolean checkAndCreateNewParentElement(
            EvaluationResultSegment element, EvaluationContext ctx) throws EvaluationException {
        EvaluationResultSegment parent = element.getParent();
        // Precondition: element has a parent. A parent that is still empty gets a fresh element of
        // its type, subject to the type's write protection.
        boolean parentIsEmpty = parent.getTypedElement() == null;
        if (parentIsEmpty) { // new parent
            TypeDefinition td = parent.getType();
            if (td == null) {
                throw new EvaluationException(EvaluationMessage.InvalidPath);
            }
            if (td.getProtector() != null && !td.getProtector().isEditEnabled()) {
                throw new EvaluationException(new I18NMessage(
                        EvaluationMessage.NoWritePermission, td.getMsg()));
            }
            TypedElement te = ctx.getTypeManager(td).newElement();
            parent.setElement(te);
            parent.hasNewValue = true;
            parent.multipleCandidates = false;
        }
        return parentIsEmpty;
    }

    /**
     * Joins the element of an evaluation result with the element of its parent via the segment's
     * property definition, using a reference element belonging to the same evaluation result
     * (see {@link #setOrRelate(TypedElement, PropertyDefinition, IElement, TypedElement, boolean,
     * boolean, boolean) setOrRelate(TypedElement, PropertyDefinition, IElement, TypedElement, boolean, boolean,
     * boolean)}).
     *
     * @param element
     *         Target element.
     * @param reference
     *         Element to add.
     * @param after
     *         Flag whether to add/set element before or after <code>reference</code>.
     * @param replace
     *         Flag whether to replace reference's content.
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    private static void joinWithParent(
            EvaluationResultSegment element, IElement reference, boolean after, boolean replace)
            throws EvaluationException {
        PropertyDefinition pd = element.getPd();
        EvaluationResultSegment parent = element.getParent();
        if (pd != null && parent != null && parent.getTypedElement() != null) {
            TypedElement first = parent.getTypedElement();
            IElement second = element.getElement();
            if (second != null && !(second instanceof IFieldEntry)) {
                Logger.logInternalError(Evaluator.class, "Programming error: want to join " + element, null);
            }

            // The reference counts only if it is a segment or a typed element. Without one,
            // ignoreSequence is set, so a value already in a to-many relation is not moved.
            TypedElement ref = reference instanceof EvaluationResultSegment ? ((EvaluationResultSegment) reference)
                    .getTypedElement() : reference instanceof TypedElement ? (TypedElement) reference : null;
            setOrRelate(first, pd, second, ref, after, replace, ref == null);
        }
    }

    /**
     * Sets or relates a second to a first element as if relating a property
     * <code>pd</code> of the first element to the second object.
     * The boolean flag <code>after</code> specifies whether the value will added after <code>ref</code>.
     * Nothing is done if the value has not changed.
     *
     * @param first
     *         Element receiving value.
     * @param pd
     *         Property definition of first element.
     * @param second
     *         Value to set.
     * @param ref
     *         Reference element in relation to the new value.
     * @param after
     *         Flag whether add value before <code>ref</code> or not.
     * @param replace
     *         Flag whether to replace reference <code>ref</code>.
     * @param ignoreSequence
     *         Flag whether to prevent reordering a sequence.
     * @throws EvaluationException
     *         Stops evaluation process.
     */
    public static void setOrRelate(
            TypedElement first,
            PropertyDefinition pd,
            IElement second,
            TypedElement ref,
            boolean after,
            boolean replace,
            boolean ignoreSequence) throws EvaluationException {
        try {
            // With ignoreSequence, an already related to-many value is left where it is rather
            // than being reordered.
            if (ignoreSequence && pd.isToMany()
                    && PropertyHandler.getRelatedAsList(first, pd).contains(second)) {
                return; // don't reorder
            }
            // Write protection is checked only when something actually changes, so writing an
            // unchanged value to a protected property does not throw.
            if (PropertyHandler.anythingDifferent(first, pd, (IFieldEntry) second, ref, after)) {
                if (pd.getProtector() != null && !pd.getProtector().isEditEnabled()) {
                    throw new EvaluationException(new I18NMessage(
                            EvaluationMessage.NoWritePermission, pd.getMsg()));
                }
                PropertyHandler.setOrRelate(first, pd, (IFieldEntry) second, ref, after, replace);
            }
        } catch (InvalidArgumentException iae) {
            // An InvalidArgumentException is passed on to the caller as an evaluation failure.
            iae.printStackTrace();
            throw new EvaluationException(new I18NWrapper("Invalid argument: " + iae.getMessage()));
        }
    }
}
