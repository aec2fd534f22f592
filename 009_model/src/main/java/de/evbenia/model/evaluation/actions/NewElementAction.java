package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.ActionKey;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.process.ElementEditingManager;

import java.util.Map;

/**
 * Class that initiate the creation of a new element(s) for the rule.<br />
 * <br />
 * The parameters for this action are: <br />
 * <br />
 * ctx &lt;EvaluationActionContext&gt; : The context holding the parent element<br />
 * ref &lt;IElement&gt; : The reference element<br />
 * <br />
 * The result of this action holds the new created element as string.
 *
 */
public class NewElementAction extends EvaluationAction {

    /**
     * The used actionKey of this action.
     */
    public static final ActionKey KEY
        = new ActionKey("newElement");

    @Override
    public ActionKey getAction() {
        return KEY;
    }

    @Override
    public String getActionDescription() {
        return "Create a new value for : "
             + getRuleText();
    }

    /**
     * Create a new change and apply it to the model to add a new element.
     * @return a result holding the new element as string.
     */
    @Override
    public Result run(Map<String, Object> params) throws Exception {

        // get parameters
        EvaluationActionContext ctx = (EvaluationActionContext) params.get("ctx");
        // Unlike the other actions there is no type check, so "ctx" must be an
        // EvaluationActionContext.
        setContext(ctx.ctx.validationCtx);
        // "ref" may be absent and is passed on as null.
        IElement ref = (IElement) params.get("ref");

        ElementEditingManager editor
            = (ElementEditingManager) ctx.getEnv().getComponent("ElementEditor");

        Result result = new Result();
        // Only the first context element is used as parent, and it yields null if it is neither a
        // segment nor a TypedElement. The editor's result must be non-null for toString().
        result.content
            = editor.newElement(getEvaluationResult(ctx.getFirstElement()), getPath(),
                    ref, null, ctx.ctx).toString();
        return result;
    }
}
