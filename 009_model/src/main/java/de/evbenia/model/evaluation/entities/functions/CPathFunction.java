/*
 * Implements the C-PATH boolean rule function. It checks whether the chain of parents above each
 * evaluated segment matches, entry by entry, the ControlledPath stored in the relation named by
 * the first operand. Validation requires that relation to have a controlled path type and allows
 * an optional numeric second operand as a depth. Evaluation reads the path through getCPath and
 * walks the parents against the type's path cascade from getPathCascade. recalculateCPath rebuilds
 * the stored path from the same parents and cascade. getDepth supplies the limit to both, and 0 or
 * an unreadable depth means no limit.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * C-PATH(&lt;relation&gt;, &lt;integer&gt;)
 * Returns true if the parents of the current Element follow the ControlledPath given by the
 * &lt;relation&gt;, which must be a property of a controlled path type.
 * &lt;integer&gt; is an optional parameter that limits the depth checked along the path.
 */
public class CPathFunction extends AbstractBooleanFunction {

    public CPathFunction(Functions token) {
        super(token);
    }

    @Override
    public List<ParamDefinition> getMandatoryParameters() {
        // The relation operand is the property that holds the controlled path; its type is checked
        // in checkOperandType.
        return Arrays.asList(ParamDefinition.Relation);
    }
    @Override
    public List<ParamDefinition> getOptionalParameter() {
        // An optional second operand limits the depth; only one such operand is allowed.
        return Arrays.asList(ParamDefinition.Integer);
    }

    @Override
    public boolean canHaveMultipleOptionalParams() {
        return false;
    }

    @Override
    public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
        // Only the presence of operands is checked here; the relation's type is checked per
        // operand.
        if (operands.isEmpty()) throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
    }

    @Override
    public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
        if (index == 0) {
            // A null first operand fails here with PROPERTY_DEFINITION_EXPECTED, before the null
            // check at the end is reached.
            PropertyDefinition pd = operand != null ? operand.getResultingPropDef() : null;
            if (pd == null)
                throw new ValidationFailedException(ValidationError.PROPERTY_DEFINITION_EXPECTED);
            // The property must be typed by a ControlledPathTypeDefinition, since evaluation casts
            // the type to read its path cascade.
            if (!(pd.getType() instanceof ControlledPathTypeDefinition))
                throw new ValidationFailedException(ValidationError.PROPERTY_DEFINITION_EXPECTED);
        } else
        if (index == 1) {
            // A null second operand passes this test and is then rejected by the null check below.
            if ((operand != null) && !(operand.getResultingType() instanceof INumericTypeDefinition))
                throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
        } else
        if (index > 1) throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);

        // Reached only for index 0 or 1, since larger indexes have already thrown.
        if (operand == null)
            throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
    }

    /**
     * Walks up the parents of each segment and matches them in order against the entries of its
     * controlled path, guided by the path cascade. A non-segment, a missing cascade or an empty
     * path gives false. The path ending or the depth being reached gives true. Running out of
     * parents or cascade segments gives false, so there is one result per element.
     */
    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> results = new ArrayList<>();
        // Depth is read once per call and shared by all elements; each element starts its own
        // counter i from it.
        int depth = getDepth();
        EvaluationResultSegment current;

        for (IElement el : elements) {
            if (!(el instanceof EvaluationResultSegment)) {
                results.add(new BooleanElement(false));
                continue;
            }
            EvaluationResultSegment element = (EvaluationResultSegment) el;
            // The cascade comes from the first operand's type, not from the element, so it is the
            // same for each element.
            IOperand uPath = getPathCascade();
            if (uPath == null) {
                results.add(new BooleanElement(false));
                continue;
            }
            if (!(uPath instanceof NavigationSegment)) {
                results.add(new BooleanElement(false));
                continue;
            }
            current = element;
            ControlledPath cPath = getCPath(element, ctx);
            if (cPath == null) {
                results.add(new BooleanElement(false));
                continue;
            }
            // An empty path cannot be matched, so it yields false rather than true.
            Iterator<TypedElement> iterator = cPath.iterator();
            if (!iterator.hasNext()) {
                results.add(new BooleanElement(false));
                continue;
            }
            TypedElement ref = iterator.next();
            EvaluationResultSegment newCurrent = null;
            int i = depth;
            // Each round compares the current path entry with the current parent under the current
            // cascade segment; on a mismatch only the cascade advances, and the same parent is
            // tried again.
            while (uPath != null) {
                EvaluationResultSegment parent = current.getParent();
                if (parent == null) {
                    results.add(new BooleanElement(false));
                    break;
                }
                // Both tests use identity: the entry's type must be the same object as the segment
                // type, and the entry itself must be the parent's typed element.
                if ((ref.getType() == uPath.getSegmentType()) && (ref == parent.getTypedElement())) {
                    newCurrent = parent;
                    // Depth 0 or below means unlimited; otherwise i counts matched entries. For
                    // example, with depth 2 the first match makes i 1 and continues, and the
                    // second makes i 0 and gives true, so only two entries are checked.
                    if (iterator.hasNext() && (depth <= 0 || --i > 0)) {
                        current = newCurrent;
                        ref = iterator.next();
                        // A cascading segment stays active so several parents in a row can match
                        // it; otherwise the cascade moves on to its next regular segment.
                        if (!uPath.getSegmentPropDef().isCascading()) {
                            uPath = ((NavigationSegment) uPath).getNextRegularSegment();
                        }
                        continue;
                    }
                    // Reached when the path has no more entries or the depth is used up.
                    results.add(new BooleanElement(true));
                    break;
                }
                // On a mismatch the parent is not consumed; the next cascade segment is tried
                // against it.
                uPath = ((NavigationSegment) uPath).getNextRegularSegment();
            }
            // Both breaks happen while uPath is non-null, so uPath is null here only when the
            // cascade ran out, and exactly one result is added per element.
            if (uPath == null) results.add(new BooleanElement(false));
        }
        return results;
    }

    /**
     * Any failure, such as no operands or a first operand of another kind, gives null.
     */
    public NavigationSegment getPathToCPathElement() {
        try {
            return (NavigationSegment) operands.get(0);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Rebuilds the path from the element's parents. A path read from the element is cleared and
     * refilled in place; otherwise a new one is made with the first operand's type. Without a
     * cascade, the empty path is returned.
     */
    public ControlledPath recalculateCPath(EvaluationResultSegment element, EvaluationContext ctx) {
        ControlledPath cPath = getCPath(element, ctx);
        IOperand pathCascade = getPathCascade();
        if (cPath == null) {
            cPath = new ControlledPath((ControlledPathTypeDefinition) operands.get(0).getResultingType());
        } else {
            cPath.clear();
        }
        if (pathCascade == null) return cPath;

        IOperand uPath = pathCascade;
        int depth = getDepth();
        int i = depth;
        // Here i counts loop rounds, not matches. With depth 2 the test passes for i 2 and 1 and
        // fails at 0, so at most two rounds run, and mismatched rounds use up depth too.
        while ((element.getParent() != null) && ((depth <= 0) || (i-- > 0))) {
            // Unlike evaluation, the match here is on the parent's type alone; each matching
            // parent is added and becomes the new element.
            if (uPath.getSegmentType() == element.getParent().getType()) {
                cPath.addSegment(element.getParent().getTypedElement());
                element = element.getParent();
                // A cascading segment is kept so it can collect further parents of the same type.
                if (uPath.getSegmentPropDef().isCascading()) continue;

                // This walk uses getNextSegment and stops when no segment is left.
                uPath = uPath.getNextSegment();
                if (uPath != null) continue;
            } else {
                uPath = uPath.getNextSegment();
                if (uPath != null) continue;
            }
            break;
        }
        return cPath;

    }



    // -----------------private--------------------------------------------------------------------------------------------------

    /**
     * returns the path cascade of the controlled path type of the first operand,
     * null if it cannot be determined
     */
    private IOperand getPathCascade()
    {
        try {
            return ((ControlledPathTypeDefinition) getPathToCPathElement().getResultingType()).getPathCascade();
        } catch (Exception ex) {
            return null;
        }
    }

    private ControlledPath getCPath(IElement element, EvaluationContext ctx) {
        try {
            // The relation is evaluated with the element as start. Only a single result wrapping a
            // ControlledPath is accepted, and evaluation errors also give null.
            List<IElement> values = Evaluator.evaluateElement(element, operands.get(0), ctx);
            if ((values.size() != 1) || !(((EvaluationResultSegment) values.get(0)).getElement() instanceof ControlledPath)) return null;

            return (ControlledPath) ((EvaluationResultSegment) values.get(0)).getElement();
        } catch (EvaluationException evex) {
            return null;
        }
    }

    private int getDepth() {
        try {
            // The depth operand is evaluated without elements or context, and a fractional value
            // is cut off by intValue.
            List<IElement> values = operands.get(1).evaluate(null, null);
            return values.get(0).getNumberValue().intValue();
        } catch (Exception ex) {
            // No second operand, or any error, gives 0, which both callers read as no limit.
            return 0;
        }
    }

}
