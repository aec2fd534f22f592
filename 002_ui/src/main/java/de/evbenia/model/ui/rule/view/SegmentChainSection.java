/*
 * Keeps one child section per element of a rule chain, in chain order, and updates that list in
 * place as the rule is edited. refresh handles one element, placing or reusing a section of the
 * matching kind at the current index, then passes the element's next segment operation to the
 * board. It shares index, segments and refreshing across calls, so a nested refresh of this chain
 * continues where the previous element stopped. Only the call for an element with no successor
 * trims stale sections, restores the selection and hands the collected nodes to the pane on the FX
 * thread. Selection is delegated to the board; this chain only remembers which position is
 * selected.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.Placeholder;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Represents a chain of rule segments on the navigation path dashboard.
 * 
 * Every segment chain takes care of its sections. Sections are added and/or adapted
 * depending on the actual edit state when the refresh method is invoked.
 * 
 * The selection is delegated to the dashboard.
 */
public class SegmentChainSection extends NavPathSectionBase {

    /**
     * Style class that a segment's node carries while its element has a filter; handleFilter adds
     * or removes it.
     */
    private static final String WITH_FILTER_STYLE = "with-filter";
    
    /**
     * Position in sections of the selected child; select() clamps it into range before using it.
     */
    private int selectedIndex = 0;
    /**
     * Child sections in element order: position i holds the section for the i-th element visited
     * during one refresh.
     */
    final LinkedList<NavPathSectionBase> sections = new LinkedList<>();

    /**
     * True while a refresh is running, so a nested call keeps index and segments instead of
     * resetting them.
     */
    private boolean refreshing;
    /**
     * Set by handleName when it absorbs a pending proposal; the finishing refresh then calls
     * selectNext on the last section.
     */
    private boolean isNew;
    /**
     * Position in sections for the element now being handled; each handler advances it by one
     * after placing its section.
     */
    private int index;
    /**
     * Nodes collected during one refresh, in element order; they become the pane's children at the
     * end, and the field is null outside a refresh.
     */
    private List<Node> segments;

    /**
     * Section waiting to be shown as a sub-line once its owner's node has been laid out.
     */
    private NavPathSectionBase toBeExpanded;
    private NavPathSectionBase expandOwner;

    /**
     * Loads the segmentChain template with this section as its controller and keeps the loaded
     * root as node.
     */
    public SegmentChainSection (NavigationPathDashboard board) {
        super(board);
        node = (Region) FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("segmentChain"), this);
    }



    // ==============================================================================================
    // Various methods for interaction with the section 
    // ==============================================================================================

    /*
     * This can be used to identify that one branch of this element is currently in focus.
     */
    @Override
    public boolean containsSegment (NavPathSectionBase segment) {
        // Each child decides through its own containsSegment, so a match anywhere below a child
        // counts as a match for this chain.
        if ( sections.stream().filter( s -> s.containsSegment(segment)).count() > 0 ) {
            return true;
        } else {
            return false;
        }
    }

    public NavPathSectionBase getFirstSegment () {
        // Returns null on an empty chain.
        return !sections.isEmpty() ? sections.get(0) : null;
    }
    
    @Override
    public NavPathSectionBase getLastSegment () {
        return !sections.isEmpty() ? sections.getLast() : null;
    }

    @Override
    public List<NavPathSectionBase> getSections () {
        // Returns the live list, so callers that change it change this chain's sections.
        return sections;
    }



    // ==============================================================================================
    // Called after the edit state was changed, to refresh the section.
    // ==============================================================================================

    public void refresh (RuleElement element) {
        // Only the outermost call starts a new walk; a nested call continues at the index and node
        // list the previous element left.
        if (! refreshing) {
            index = 0;
            segments = new ArrayList<>();
        }
        refreshing = true;
        RuleChain next = null;
        try {
            // The section already at this position, if any, is offered for reuse; a handler
            // replaces it when its class doesn't fit the element.
            NavPathSectionBase segment = index < sections.size() ? sections.get(index) : null;
            
            // A null element places no section and, with next left null, ends the walk, so every
            // section from the current index on is dropped.
            if (element == null || element.getType() == Tokens.NAME || element.getType() == Tokens.FUNCTION) {
                if (element != null && element.getType() == Tokens.NAME) {
                    segment = handleName(element, segment);
                } else if (element != null && element.getType() == Tokens.FUNCTION) {
                    if ("date".equals(element.name)) {
                        handleHardcodedValue(element, segment);
                    } else {
                        handleFunction(element, segment);
                    }
                    // handleFunction and handleHardcodedValue return nothing, so the section they
                    // just placed is read back at index - 1.
                    segment = sections.get(index - 1);
                }
                // Filters are handled only for name and function elements, on the section just
                // placed.
                handleFilter(element, segment);
            } else if (Tokens.fixValueTokens.contains(element.getType())) {
                handleHardcodedValue(element, segment);
            } else if (element instanceof Placeholder) {
                handlePlaceholder((Placeholder) element, segment);
            } else {
                // Any other token places no section and leaves index unchanged.
                System.out.println("SegmentChainSection: should not occur: other token: " + element.getType());
            }
            next = (element != null) ? element.nextSegment : null;
            if (next != null) {
                // refreshing is still true here, so a refresh of this chain reached from the board
                // continues at the current index rather than at 0.
                board.refresh(this, next.operation);
            }
        } finally {
            // Only the call whose element has no successor finishes the walk; next also stays null
            // when an exception is thrown before it is set, so the finish runs then too.
            if (next==null) {
                if (index < sections.size()) {
                    // Sections past the last visited position belong to elements no longer in the
                    // chain, e.g. 5 sections and 3 elements visited gives index 3, so positions 3
                    // and 4 are removed.
                    sections.subList(index, sections.size()).clear();
                }
                if (isNew) {
                    // isNew is only set by handleName after it has placed a section below index,
                    // so sections is not empty here.
                    sections.getLast().selectNext(true, false);
                } else if (board.selectedChain == this) {
                    // preselection after switch of pathes
                    select();
                }
                // A local copy of the reference is needed because segments is set to null below,
                // before the deferred runnable runs.
                List<Node> collected = segments;
                FXRunner.run(( ) -> ((Pane)node).getChildren().setAll(collected));
            }
            // Every call resets the walk state on exit; in a nested chain of calls this happens
            // after the innermost call has already finished the walk.
            refreshing = false;
            segments = null;
            isNew = false;
            index = 0;
        }        
    }
    
    /**
     * Reuses the offered section only when it is a PathSegmentSection, otherwise removes it and
     * inserts a new one at the same index; returns the section used. When the position was empty
     * or held a placeholder, a pending proposal is absorbed: isNew records it and the controller
     * flag is cleared so no later handler takes it again.
     */
    private NavPathSectionBase handleName(RuleElement element, NavPathSectionBase segment) {
        if (segment==null || segment instanceof PlaceholderSection) {
            isNew |= board.controller.proposalToBeAbsorbed;
            board.controller.proposalToBeAbsorbed = false;
        }
        if (segment != null && !(segment instanceof PathSegmentSection)) {
            // Removing shifts the following sections down one place; the insertion below then
            // fills the same index again.
            sections.remove(index);   
            segment = null;
        }
        if (segment == null) {
            sections.add(index, segment = new PathSegmentSection(index, this));
            segment.setParent(this);
        }
        ((PathSegmentSection)segment).setRuleElement(element, index);
        segments.add(segment.node);
        index++;
        return segment;
    }

    /**
     * Same reuse-or-replace scheme for a FunctionSection; unlike handleName it does not absorb a
     * pending proposal.
     */
    private void handleFunction(RuleElement element, NavPathSectionBase segment) {
        if (segment != null && !(segment instanceof FunctionSection)) {
            sections.remove(index);
            segment = null;
        }
        if (segment == null) {
            sections.add(index, segment = new FunctionSection(index, this));
            segment.setParent(this);
        }
        ((FunctionSection)segment).setRuleElement(element, index);
        segments.add(segment.node);
        index++;
    }

    /**
     * With a filter on the element, the section gets one FilterSegmentSection, created on first
     * need and kept in segment.filter, plus the with-filter style; without one, an existing filter
     * is closed and detached. segment can only be null here when element is null, since name and
     * function elements always place a section before this runs.
     */
    private void handleFilter (RuleElement element, NavPathSectionBase segment) {
        if (element != null && element.inFilter != null) {
            if (segment.filter == null) {
                segment.filter = new FilterSegmentSection (this);
                segment.filter.setParent(segment);
            }
            // addIfNew keeps repeated refreshes from adding the filter node or the style class
            // twice.
            FXRunner.runUIorLater( () -> CollectionsUtil.addIfNew(((Pane)segment.node).getChildren(), segment.filter.node));
            CollectionsUtil.addIfNew(segment.node.getStyleClass(), WITH_FILTER_STYLE);
            segment.filter.setElement(element);
        } else if (segment != null) {
            if (segment.filter != null) {
                segment.filter.closeFilter();
                // Only the node removal is deferred to the FX thread; the filter reference is
                // cleared at once.
                var closed = segment.filter;
                // The deferred removal must use the captured local, because segment.filter is
                // already null when it runs.
                segment.filter = null;
                FXRunner.run( () -> {
                    ((Pane)segment.node).getChildren().remove(closed.node);
                });
            }
            try {
                segment.node.getStyleClass().remove(WITH_FILTER_STYLE);
            } catch (Exception e) {
                // silent if not set for some reason.
            }
        }
    }

    /**
     * Reuse-or-replace for a HardcodedValueSection; it has no return value, so refresh reads the
     * section back from sections.
     */
    private void handleHardcodedValue(RuleElement element, NavPathSectionBase segment) {
        if (segment != null && !(segment instanceof HardcodedValueSection)) {
            sections.remove(index);
            segment = null;            
        }
        // Computed after a mismatching section was dropped, so a replaced section counts as new
        // and may absorb the pending proposal by selecting itself.
        boolean doSelect = (segment==null && board.controller.proposalToBeAbsorbed);
        if (segment == null) {
            sections.add(index, segment = new HardcodedValueSection(index, this));
        }
        ((HardcodedValueSection)segment).setRuleElement(element, index);
        if (doSelect) {
            ((HardcodedValueSection)segment).select();
            board.controller.proposalToBeAbsorbed = false;
        }
        segments.add(segment.node);
        index++;
    }

    private void handlePlaceholder(Placeholder marker, NavPathSectionBase segment) {
        // Computed before the mismatch check, so replacing a section of another kind does not
        // count as new here; a placeholder whose purpose is FILTER or higher is selected in every
        // case and also clears the proposal flag.
        boolean doSelect = (segment==null && board.controller.proposalToBeAbsorbed) || marker.purpose >= Placeholder.FILTER;
        if (segment != null && !(segment instanceof PlaceholderSection)) {
            sections.remove(index);
            segment = null;            
        }
        if (segment == null) {
            sections.add(index, segment = new PlaceholderSection(index, this));
            segment.setParent(this);
        }
        ((PlaceholderSection)segment).setRuleElement(marker, index);
        segments.add(segment.node);
        if (doSelect) {
            segment.select();
            board.controller.proposalToBeAbsorbed = false;
        }
        index++;
    }

    
    
    // ==============================================================================================
    // Methods for selection handling. Includes sub-line creation for expanding the chain.
    // ==============================================================================================

    public void select (Node node, int index, RuleElement element) {
        board.select(node, this, element);
        selectedIndex = index;;
    }

    @Override
    public void select () {
        // Clamps into 0..size-1, e.g. 3 sections and selectedIndex 7 gives 2; on an empty chain
        // the clamp yields -1 and the board's selection is cleared instead.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex >= sections.size()) {
            selectedIndex = sections.size()-1;
        }
        if (selectedIndex >= 0 && selectedIndex < sections.size()) {
            sections.get(selectedIndex).select();;
        } else {
            board.unselect();
        }
    }

    @Override
    public void unselect () {
        // Unselects only the child at selectedIndex, if that index is in range.
        var segment = getSelectedSection();
        if (segment != null) {
            segment.unselect();
        }
    }

    public NavPathSectionBase getSelectedSection () {
        return selectedIndex >= 0 && selectedIndex < sections.size() ? sections.get(selectedIndex) : null;
    }
    
    public boolean isSelected (int index) {
        // True only when this chain is the board's selected chain and the index matches.
        if (board.selectedChain == this && index == selectedIndex) {
            return true;
        } else {
            return false;
        }
    }

    public void registerExpandSection (NavPathSectionBase expanded, NavPathSectionBase owner) {
        // A later call overwrites both fields, and any job still retrying reads the new values
        // when it next runs.
        toBeExpanded = expanded;
        expandOwner = owner;
        runExpandJob();
    }

    // retries until the owner node has been laid out
    private void runExpandJob() {
        FXRunner.runLater( () -> {
            Parent node = expandOwner.node;
            Bounds bnds = node.getBoundsInLocal();
            // A centre X of 0 in local bounds is taken as not yet laid out, so the job schedules
            // itself again.
            if (bnds.getCenterX() == 0) {
                runExpandJob();
            } else {
                board.addSubline(toBeExpanded, node);
                // Cleared after use; expandOwner keeps its last value.
                toBeExpanded = null;
            }
        });
    }

}
