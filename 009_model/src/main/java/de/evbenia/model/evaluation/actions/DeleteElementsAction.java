package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.ActionKey;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Deletes all elements held by the given action context.<br />
 * <br />
 * The parameters are the "ctx" parameter holding the
 * {@link EvaluationActionContext} with an optional "type" parameter:<br />
 * {@code type :<TypeDefinition>} <br />
 * In this case the parent elements of the given type will be deleted instead of the
 * result itself. E.g. "root.factsChecker.diagnose" with ("diagnose" has min = 1)
 * then root.factsChecker.diagnose.symptom.listString is empty and therefore root.factsChecker.diagnose
 * in invalid. But if you combine this with the "type" parameter using
 * the type definition of "Activity" the action will delete the Activity element
 * instead of diagnose.
 *
 */
public class DeleteElementsAction extends EvaluationAction {

    /**
     * The used actionKey of this action.
     */
    public static final ActionKey KEY
        = new ActionKey("deleteElements");

    @Override
    public ActionKey getAction() {
        return KEY;
    }

    @Override
    public String getActionDescription() {
        return "Delete the given elements.";
    }

    /**
     * Deletes every element of the action context, or its parent of the
     * given type.
     * @param params map containing the parameter.
     */
    @Override
    public Result run(Map<String, Object> params) throws Exception {

        // Any other kind of "ctx" value makes the action do nothing and return null.
        Object value = params.get("ctx");
        if (value instanceof EvaluationActionContext) {

            EvaluationActionContext ctx = (EvaluationActionContext) value;

            // Rebinds the parser to this evaluation's context, which drops a cached parse if the
            // context differs.
            setContext(ctx.ctx.validationCtx);

            // get type parameter if available
            value = params.get("type");
            // A "type" value that is not a TypeDefinition is ignored, so every element is deleted
            // itself.
            TypeDefinition td = (value instanceof TypeDefinition)
                    ? (TypeDefinition) value : null;

            List<TypedElement> toDelete = new LinkedList<>();
            for (IElement element : ctx.getElements()) {

                // With a type, a segment is walked upward from itself to the first ancestor whose
                // type is td. If there is none, nothing is added for it.
                if ((td != null) && (element instanceof EvaluationResultSegment)) {
                    EvaluationResultSegment stepper
                        = (EvaluationResultSegment) element;
                    while (stepper != null) {
                        // TypeDefinitions are compared by identity.
                        if (stepper.getType() == td) {
                            TypedElement typed = getTypedElement(stepper);
                            toDelete.add(typed);
                            break;
                        }
                        stepper = stepper.getParent();
                    }
                } else {
                    // Plain elements are never walked upward. With a type they are only deleted if
                    // their own type matches exactly.
                    TypedElement typed = getTypedElement(element);
                    if (typed != null) {
                       if (td == null || typed.getType() == td) {
                          toDelete.add(typed);
                       }
                    }
                }
            }
            // The editor comes from the context's environment, not from a cached one.
            ElementEditingManager editor
                = (ElementEditingManager) ctx.getEnv().getComponent(
                    "ElementEditor");
            
            // All deletions are collected first and applied in one call, so the context's element
            // list is not changed while it is iterated.
            editor.deleteElements(toDelete);
        }
        return null;
    }    
}
