package de.evbenia.model.evaluation.actions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * The context to be transferred for evaluation actions as
 * defined as in {@link de.evbenia.core.actions.IActionHandler#run(java.util.Map)} {@code params}.
 *
 */
public class EvaluationActionContext {

    /**
     * Stays null until one of the setters or addElement() runs.
     */
    private List<IElement> elements;

    public EvaluationContext ctx;

    public EvaluationActionContext(EvaluationContext ctx) {
        this.ctx = ctx;
    }

    public Environment getEnv() {
        return this.ctx.validationCtx.env;
    }
    
    /**
     * Creates a new context with the same evaluation context and a copy
     * of the elements list.
     * So change of elements list will not affect other instance holding
     * the shared elements list.</br>
     * This is used to make sure that an action does not modify the elements's list 
     * which another active action relies on. I.e.: An exists condition is processed while 
     * another action changes the parent's elements.
     * @return the copied context
     */
    public EvaluationActionContext copy() {
        
        final EvaluationActionContext copy = new EvaluationActionContext(this.ctx);
        
        // addAll iterates the source list. If another thread changes it meanwhile, the
        // ConcurrentModificationException restarts the copy with a fresh list. If elements is
        // null, the copy keeps a null list as well.
        while (true) {
            try {
                if (this.elements == null) {
                    break;
                }
                copy.elements = new ArrayList<>();
                copy.elements.addAll(this.elements);
                break;
            } catch (ConcurrentModificationException e) {
                // not nice. but if it happens take the copy again.
            }
        }
        copy.ctx = this.ctx;
        return copy;
    }

    /**
     * Returns the target elements of the action.
     * @return the elements of this context
     */
    public List<IElement> getElements() {
        // Returns the live list, not a copy.
        return this.elements;
    }

    /**
     * Returns the first element in the calculation result.
     * @return The first element or null if there are no elements.
     */
    public IElement getFirstElement() {
        // Safe when no elements were ever set.
        return this.elements != null && !this.elements.isEmpty() ? this.elements.get(0) : null;
    }

    /**
     * Sets one element for this context.
     * @param element
     */
    public void setElement(IElement element) {
        // A new list is created, so holders of the previous list are not affected.
        this.elements = new ArrayList<IElement>();
        this.elements.add(element);
    }

    /**
     * Add an element as a result element for this context
     * @param element
     */
    public void addElement(IElement element) {
        if (this.elements == null) {
            this.elements = new ArrayList<IElement>();
        }
        this.elements.add(element);
    }

    /**
     * Set a list as result elements for this context.
     * @param list
     */
    public void setElements(List<IElement> list) {
        // The given list is stored as is and stays shared with the caller.
        this.elements = list;
    }
}
