package de.evbenia.core.ui.controls;

import de.evbenia.core.ui.menu.control.MenuEntry;

import java.util.function.BiConsumer;

/**
 * Single proposal entry within a proposal list, used for {@code TableCell Editors}
 * or {@code ProposalEditors}.
 *
 * @param <P> the concrete proposal type, may differ from general return
 *        type
 *
 */
public class Proposal<P> extends MenuEntry {

    /** Should be a simple object with an accurate {@code toString()} implementation. **/
    public P element;

    /** Initiates the commit of the concrete proposal. */
    public BiConsumer<P, String> onCommit;

    /**
     * Constructor.
     *
     * @param element
     * @param text can be a static label or {@code ResourceKeyMsg}
     * @param onCommit
     */
    public Proposal(P element, Object text, BiConsumer<P, String> onCommit) {
        // The text may be a plain label or a message object, so it is set after construction.
        super(null);
        this.element = element;
        this.onCommit = onCommit;
        setText(text);
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.menu.control.MenuEntry#execute()
     */
    @Override
    protected void execute() {
        // Passes the element with its displayed label; onCommit must be set before execution.
        onCommit.accept(element, getLabel());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Uses the label, so proposals with equal labels print the same.
        return "Proposal(" + getLabel() + ")";
    }

}
