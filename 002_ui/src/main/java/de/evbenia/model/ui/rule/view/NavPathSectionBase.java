/*
 * Base for navigation path sections: each keeps its FX node, the dashboard and a parent link, and
 * the hooks it offers do nothing by default. Containers override getSections; getSibling and
 * selectNext use that list together with the parent chain to move selection forwards or backwards
 * through the section tree.
 */
package de.evbenia.model.ui.rule.view;

import java.util.List;

import javafx.scene.layout.Region;

public abstract class NavPathSectionBase {

    protected Region node;
    protected NavigationPathDashboard board;
    protected FilterSegmentSection filter;
    private NavPathSectionBase parent;

    public NavPathSectionBase(NavigationPathDashboard board) {
        this.board = board;
    }

    public boolean containsSegment(NavPathSectionBase segment) {
        if (segment == this) {
            return true;
        }
        return false;
    }

    public void closeSubLine() {
    }

    public void wasExpanded() {
    }

    public abstract NavPathSectionBase getLastSegment();

    public void select() {
    }

    public void unselect() {
    }

    public NavPathSectionBase getParent(boolean next) {
        return parent;
    }

    public void setParent(NavPathSectionBase parent) {
        this.parent = parent;
    }

    public List<NavPathSectionBase> getSections() {
        // Null marks a section without children, which getSibling treats like an empty list.
        return null;
    }

    public NavPathSectionBase getSibling(NavPathSectionBase ref, boolean next, boolean global) {
        // With ref null, descends into the first child, or the last one when going back, down to a
        // section without children; otherwise steps to the neighbour of ref. Past either end it
        // asks the parent with this as ref, but only when global is set or this is a
        // SegmentChainSection; otherwise ref is returned so selection stays put. Example: a
        // function with sections [f, p1, p2] and next true gives p2.getSibling(null, true, true)
        // for ref p1.
        List<NavPathSectionBase> sections = getSections();
        if (sections != null && !sections.isEmpty()) {
            int pos = sections.indexOf(ref);

            if (next && ((pos >= 0 && pos < sections.size() - 1) || ref == null)) {
                NavPathSectionBase toSelect = ref == null ? sections.get(0) : sections.get(pos + 1);

                // A container listed in its own sections, as a FunctionSection is, returns itself
                // instead of recursing into itself.
                return toSelect != null && toSelect != this ? toSelect.getSibling(null, next, true) : this;
            } else {
                if (!next && (pos > 0 || ref == null)) {
                    NavPathSectionBase toSelect = ref == null ? sections.get(sections.size() - 1) : sections.get(pos - 1);
                    return toSelect != null && toSelect != this ? toSelect.getSibling(null, next, true) : this;
                }
            }
        }
        if (ref == null) {
            return this;
        }

        NavPathSectionBase parent = getParent(false);
        if (parent != null && (global || this instanceof SegmentChainSection)) {
            return parent.getSibling(this, next, global);
        }
        return ref;
    }

    /**
     * Selects this section first, then moves to the sibling the parent finds; a null result clears
     * the board's selection, and with no parent the selection stays here.
     */
    public void selectNext(boolean next, boolean global) {
        select();
        NavPathSectionBase toSelect;
        NavPathSectionBase parent = getParent(next);
        if (parent != null) {
            toSelect = parent.getSibling(this, next, global);
            if (toSelect != null) {
                toSelect.select();
            } else {
                board.unselect();
            }
        }

    }
}
