package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.ActionKey;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;

import java.util.List;
import java.util.Map;

/**
 * Evaluate the given rule and replace the current elements in the context 
 * with the results of the rule.<br />
 * <br />
 * The parameters for this action are: <br />
 * <br />
 * ctx &lt;EvaluationActionContext&gt; : The context holding the elements
 *
 */
public class EvaluateListAction extends EvaluationAction {

    /**
     * The used actionKey of this action.
     */
    public static final ActionKey KEY
        = new ActionKey("evaluateList");

    @Override
    public ActionKey getAction() {
        return KEY;
    }

    @Override
    public String getActionDescription() {
        return "Evaluate the elements for rule: " + getRuleText();
    }

    @Override
    public Result run(Map<String, Object> params) throws EvaluationException {

        Object value = params.get("ctx");
        if (value instanceof EvaluationActionContext) {

            EvaluationActionContext ctx = (EvaluationActionContext) value;

            // Must precede getPath(): a changed context clears the cached parse so the rule is
            // parsed against this context.
            setContext(ctx.ctx.validationCtx);

            IOperand path = getPath();
            // Guards a parsed rule whose correct path is null. A failed parse already throws
            // inside getPath().
            if (path == null) {
                throw new EvaluationException(EvaluationMessage.WrongPath);
            }
            
            // The second getPath() call returns the cached parse. The results replace the
            // context's elements, so later actions work on them.
            List<IElement> elements
                = Evaluator.evaluateElements(ctx.getElements(), getPath(), ctx.ctx);

            ctx.setElements(elements);
        }
        return null;
    }
}
