/*
 * Handles an external setValue request by parsing "element" as Type(id), finding its type through
 * the MetaModelManager and the element through that type's TypeManager, then parsing "property" as
 * a rule relative to that element. The unquoted "newValue" is written through the element editor.
 * On success it returns JSON with the status, element, property and the value read back. Any
 * exception along the way becomes an UnprocessableQueryException carrying a JSON error body.
 */
package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.ActionKey;
import de.evbenia.core.actions.ExternalRequestAction;
import de.evbenia.core.actions.IActionHandler;
import de.evbenia.core.utils.JSONUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.process.UnprocessableQueryException;
import de.evbenia.startup.environment.Environment;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of a setValue action for the HTTP interface.
 * <br /><br />
 * Semantics of the action call are related to the {@link ExternalRequestAction}.
 * Expected parameters are "element" in the form "Type(id)", "property"
 * and "newValue".
 * 
 * Note: This action does not need a specific type context. It will be set.
 * 
 *
 */
public class SetValueAction extends EvaluationAction {

    /**
     * The underlying actionKey object.
     */
    private ExternalRequestAction action;
    
    /**
     * Instantiate action. Inits the environment.
     * @param env
     */
    public SetValueAction(Environment env) {
        
        // env must be set before initialize(), which falls back to StartUpManager only when env is
        // null and also prepares the parser context and the editor that setElementValue uses.
        this.env = env;
        initialize();
    }
    
    @Override
    public ActionKey getAction() {
        
        // The key is built on first use and reused afterwards.
        if (this.action == null) {
            this.action = new ExternalRequestAction("setValue");
        }
        
        return this.action;
    }

    @Override
    public String getActionDescription() {
        return "Set a value for : "
             + getRuleText();
    }

    @Override
    public IActionHandler.Result run(Map<String, Object> params) throws Exception {

        // get element and property.
        String element = Objects.toString(params.get("element"), "");
        // Missing parameters become empty strings, so an absent element fails the pattern check
        // below instead of causing a null dereference.
        String property = Objects.toString(params.get("property"),"");
        String value = Objects.toString(params.get("newValue"),"");
        try {
            // test element
            Pattern p = Pattern.compile("(.+?)\\((.+?)\\)");
            // Both groups are non-greedy, so "Person(12)" yields "Person" and "12". find(0) also
            // accepts trailing text, as in "Person(12)x".
            Matcher m = p.matcher(element);

            if (!m.find(0)) {
                throw new Exception("Wrong parameters: \"Element(id).property=value\" expected");
            }

            String name = m.group(1);
            String id = m.group(2);
            int iid = -1;
            try {
                // A non-numeric id such as "ab" is rethrown with a readable message.
                iid = Integer.parseInt(id);
            } catch (Exception e) {
                throw new Exception("Index: \"" + id + "\" must be a number.");
            }

            // get data structure.
            MetaModelManager mmm = (MetaModelManager) this.env.getComponent("MetaModelManager");
            ModelKernelManager mgr = (ModelKernelManager) this.env.getComponent("KernelManager");

            TypeDefinition td = mmm.getType(name);
            if (td == null) {
                throw new Exception(name + " is not a valid Type.");
            }
            TypeManager tm = mgr.getTypeManager(td);
            // getElement returns null for deleted pks and for a manager flagged toBeDeleted, so
            // such elements are reported as not existing.
            TypedElement te = tm.getElement(iid);

            // some validations.
            if (te == null) {
                throw new Exception("Element: " + element + " does not exist.");
            }
            EvaluationResultSegment segment = new EvaluationResultSegment(te);
        
            // remove enclosing "
            if (value.startsWith("\"")) {
                // A leading quote and a trailing quote are removed independently, so both
                // "\"abc\"" and "\"abc" become abc.
                value = value.substring(1);
            }
            if (value.endsWith("\"")) {
                value = value.substring(0, value.length() - 1);
            }
        
            // The property rule is parsed with the element's type as its base type.
            IOperand path = getOperand(segment, property);
            boolean changed = setElementValue(segment, path, value);
        
            // give back an json response string.
            String msg = changed ? "Executed successfully" : "Not changed";
        
            // The value is read back from the element after the set, so the response shows what is
            // stored even when nothing changed.
            IElement adapted = (IElement) PropertyHandler.getFieldEntry(te, path.getResultingPropDef());
            Map<String, Object> map = JSONUtil.add("setValue.status", null, msg);
            JSONUtil.add("setValue.element", map, te.toString());
            JSONUtil.add("setValue.property", map, property);
            JSONUtil.add("setValue.value", map, adapted.getStringValue());

            return JSONUtil.asJSON(map);
        
        } catch (Exception e) {
            
            // value may already be unquoted here, because the reassignment inside the try block
            // persists.
            String query = element + "." + property + "=" + value;
            StringBuilder sb = new StringBuilder();
            JSONUtil.treeOpener(sb, "setValue", 0, true);
            JSONUtil.keyValue(sb, "status", "Execution failed", 3, true);
            JSONUtil.keyValue(sb, "query", query, 3, true);
            JSONUtil.keyValue(sb, "message", e.getMessage(), 3, false);
            
            JSONUtil.treeCloser(sb, 1, false);
            JSONUtil.treeCloser(sb, 0, false);
            
            // The plain message goes first and the JSON error body second.
            throw new UnprocessableQueryException("Execution failed: " + e.getMessage(),
                    sb.toString());
            
        }
    }
}
