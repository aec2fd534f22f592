/*
 * Renders a rule function call as a navigation path section: a name label, a closing label and a
 * container with one child section per parameter. setRuleElement reads the element's bracketed
 * operation, reuses or creates a section for each parameter through refreshParameter, drops
 * leftover wrappers and rebuilds the FX children through FXRunner. The first parameter is held
 * directly in firstParameterSection; each later one sits inside a NextParameterSection whose
 * paramSection is the real section. getSections lists them in that order so
 * NavPathSectionBase.getSibling can step through them, and selection is handed to the owning
 * SegmentChainSection with this section's index and element.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ui.I18NKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class FunctionSection extends NavPathSectionBase {

    @FXML
    private Label textLabel;
    @FXML
    private Label closingLabel;
    @FXML
    private Pane parameterContainer;
    @FXML
    private Pane firstParamContainer;
    /**
     * Section for the parameter at position 0, null when the function has none; a
     * ParameterSegmentSection for operations, otherwise whatever board.refresh returns.
     */
    private NavPathSectionBase firstParameterSection;
    /**
     * Wrappers for the parameters after the first: the wrapper at list position k belongs to
     * parameter k+1, so after setRuleElement the list is one shorter than the parameter count, or
     * empty.
     */
    private LinkedList<NextParameterSection> nextParameterSections =
            new LinkedList<>();
    /**
     * Null until the first setRuleElement call, which uses that to recognise a freshly inserted
     * function.
     */
    public RuleElement element;
    /**
     * Position of this section in the chain area, passed to chainArea.select and
     * chainArea.isSelected.
     */
    private int index;
    final SegmentChainSection chainArea;

    public FunctionSection(int index, SegmentChainSection chainArea) {
        super(chainArea.board);
        this.chainArea = chainArea;
        this.index = index;
        // The template is loaded with this object as controller, so the @FXML labels and panes are
        // injected before the handlers below are attached to them.
        node = (Region) FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates
                .get("functionArea"), this);

        // Hovering either label switches the highlight pseudo-class on the whole function node,
        // not just on the label.
        textLabel.setOnMouseEntered(ev -> {
            node.pseudoClassStateChanged(NavigationPathDashboard.HIGHLIGHT_STATE,
                    true);
        });
        textLabel.setOnMouseExited(ev -> {
            node.pseudoClassStateChanged(NavigationPathDashboard.HIGHLIGHT_STATE,
                    false);
        });
        // Pressing the name selects without append mode and pressing the closing label selects
        // with it; both consume the event so enclosing sections do not also react to the click.
        textLabel.setOnMousePressed(ev -> {
            select(false);
            ev.consume();
        });

        closingLabel.setOnMouseEntered(ev -> {
            node.pseudoClassStateChanged(NavigationPathDashboard.HIGHLIGHT_STATE,
                    true);
        });
        closingLabel.setOnMouseExited(ev -> {
            node.pseudoClassStateChanged(NavigationPathDashboard.HIGHLIGHT_STATE,
                    false);
        });
        closingLabel.setOnMousePressed(ev -> {
            select(true);
            ev.consume();
        });
    }

    public NavPathSectionBase getFirstParameter() {
        return firstParameterSection;
    }

    @Override
    public boolean containsSegment(NavPathSectionBase segment) {
        // Returns true when the segment lies in the first parameter's subtree or in the subtree of
        // any later parameter wrapper.
        if (firstParameterSection != null && firstParameterSection.containsSegment(
                segment) || nextParameterSections.stream().filter(
                        s -> s.containsSegment(segment)).count() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public NavPathSectionBase getLastSegment() {
        // Descends into the last parameter: the final wrapper when there are two or more
        // parameters, otherwise the first parameter; null for a function with no parameters.
        if (!nextParameterSections.isEmpty()) {
            return nextParameterSections.getLast().getLastSegment();
        } else if (firstParameterSection != null) {
            return firstParameterSection.getLastSegment();
        }
        return null;
    }


    /**
     * Only RuleOperation parameters count as complex; refreshParameter gives those a
     * ParameterSegmentSection of their own.
     */
    private boolean isComplex(IRuleElement op) {
        if (op instanceof RuleOperation) {
            return true;
        }
        return false;
    }

    public void setRuleElement(RuleElement element, int index) {

        // A function counts as new when no element was set before and the controller still has a
        // pending proposal; the flag is cleared at once so only this section consumes it.
        boolean isNew = this.element == null && board.controller.proposalToBeAbsorbed;
        if (isNew) {
            board.controller.proposalToBeAbsorbed = false;
        }
        this.element = element;
        this.index = index;
        II18nMsg overallError = this.element.getOverallError();
        // An overall error is shown by a leading "! " on the name and by underlining it.
        String prefix = overallError != null ? "! " : "";

        II18nMsg description = getFunctionDescription(overallError);

        // The tooltip taken from the label gets its text bound to the description and stays
        // visible for 60 seconds; without a description the binding is released.
        FXRunner.run(() -> {
            textLabel.setText(new StringBuilder(prefix).append(element.name).toString());
            textLabel.setUnderline(overallError != null);
            Tooltip tt = textLabel.getTooltip();
            if (description != null) {
                tt.textProperty().bind(description.text());
                tt.setShowDuration(Duration.seconds(60));
            } else {
                tt.textProperty().unbind();
            }
        });
        // When the bracketed operation's priority is greater than PARAMETER, the whole operation
        // becomes the single parameter; otherwise its entries are the separate parameters. No
        // operation means no parameters.
        OperationPriorities prio = this.element.inBrackets.operation != null ?
                        this.element.inBrackets.operation.priority : null;
        List<IRuleElement> parameters;
        if (prio != null && prio.greater(OperationPriorities.PARAMETER)) {
            parameters = Arrays.asList(this.element.inBrackets.operation);
        } else {
            parameters = this.element.inBrackets.operation != null ?
                    this.element.inBrackets.operation.entries : null;
        }

        // After the loop i equals the number of parameters and drives the clean-up below.
        int i = 0;
        if (parameters != null) {
            for (; i < parameters.size(); i++) {
                IRuleElement nextParam = parameters.get(i);
                if (i == 0) {
                    firstParameterSection = refreshParameter(firstParameterSection,
                            nextParam);
                } else {
                    // Parameter i maps to wrapper i-1; an existing wrapper is reused so its
                    // section can be refreshed in place, and a missing one is appended and
                    // parented to this function.
                    NextParameterSection section =
                            i <= nextParameterSections.size() ? nextParameterSections.get(i - 1) : null;
                    if (section == null) {
                        nextParameterSections.add(i - 1, section = new NextParameterSection());
                        section.setParent(this);
                    }
                    section.refresh(nextParam);
                }
            }
        }
        // With no parameters the first parameter section and all later wrappers are dropped.
        if (i == 0) {
            firstParameterSection = null;
            nextParameterSections.clear();
        }
        // drop sections of parameters that no longer exist
        if (i > 0 && i <= nextParameterSections.size()) {
            // Example: three wrappers from four earlier parameters, now two parameters: i is 2, so
            // subList(1, 3) is cleared and one wrapper remains.
            nextParameterSections.subList(i - 1, nextParameterSections.size()).clear();
        }
        // A new function moves selection into its first parameter, or on to the next section when
        // it has none; otherwise it selects itself again if the chain still marks its index as
        // selected.
        if (isNew) {
            if (firstParameterSection != null) {
                firstParameterSection.select();
            } else {
                selectNext(true, false);
            }
        } else if (chainArea.isSelected(index)) {
            this.select();
        }

        // The first parameter's node goes into firstParamContainer and the wrapper nodes follow in
        // order; with no children the container is hidden and unmanaged so it takes no layout
        // space.
        FXRunner.run(() -> {
            List<Node> children = new ArrayList<>();
            if (firstParameterSection != null) {
                children.add(firstParamContainer);
                firstParamContainer.getChildren().setAll(firstParameterSection.node);
            }
            if (!nextParameterSections.isEmpty()) {
                children.addAll(nextParameterSections.stream().map(o -> o.node)
                        .collect(Collectors.toList()));
            }

            if (children.isEmpty()) {
                parameterContainer.setManaged(false);
                parameterContainer.setVisible(false);
            } else {
                parameterContainer.setManaged(true);
                parameterContainer.setVisible(true);
                parameterContainer.getChildren().setAll(children);
            }
        });


    }

    @Override
    public NavPathSectionBase getParent(boolean next) {
        // Going forwards, this function acts as its own parent, so selectNext from the name steps
        // into its own getSections list; going backwards uses the real parent.
        return next ? this : super.getParent(next);
    }

    @Override
    public List<NavPathSectionBase> getSections() {
        // Order is the function itself, its first parameter, then the inner section of each later
        // wrapper; getSibling walks this list by position.
        List<NavPathSectionBase> sections = new LinkedList<>();
        sections.add(this);
        if (firstParameterSection != null) {
            sections.add(firstParameterSection);
        }
        for (NextParameterSection next : nextParameterSections) {
            sections.add(next.paramSection);
        }
        return sections;
    }

    private void select(boolean forAppending) {
        // Records which label was pressed before the selection is passed to the chain area.
        this.element.forAppending = forAppending;
        select();
    }

    @Override
    public void select() {
        chainArea.select(node, index, this.element);
    }

    @Override
    public void unselect() {
        // Leaving the selection clears the append flag set by a press on the closing label.
        this.element.forAppending = false;
    }

    private II18nMsg getFunctionDescription(II18nMsg error) {
        // Looks up a pattern under the assistant key plus "." plus the function name. With a
        // pattern and an error both are merged through errorPattern, with only a pattern the
        // description is returned, and with no pattern the error, which may be null.
        String key = new StringBuilder(I18NKeys.assistant.getKey()).append(".").append(element.name).toString();
        String pattern = I18NMessages.getPattern(key);
        if (pattern != null) {
            I18NContributedKey desc= new I18NContributedKey(key);
            if (error != null) {
                return new I18NMessage(I18NKeys.errorPattern,error, desc);
            } else {
                return desc;
            }
        }
        return error;
    }

    private NavPathSectionBase refreshParameter(NavPathSectionBase section,
                                                IRuleElement element) {
        // Operations need a ParameterSegmentSection: an existing one is reused, and when a section
        // of another kind is replaced, toBeOpened is true. Simple elements first close an existing
        // ParameterSegmentSection, then board.refresh reuses or replaces the section. The parent
        // is set again on every call.
        if (isComplex(element)) {
            boolean toBeOpened = false;
            if (!(section instanceof ParameterSegmentSection)) {
                toBeOpened = section != null;
                section = new ParameterSegmentSection(this);
            }
            ((ParameterSegmentSection) section).setElement(element, toBeOpened);

        } else {
            if (section instanceof ParameterSegmentSection) {
                ((ParameterSegmentSection) section).closeParameter();
            }
            section = board.refresh(section, element);
        }
        section.setParent(this);
        return section;
    }

    /**
     * Wrapper for a parameter after the first, loaded from the "nextParam" template; containment
     * and last segment are answered by its inner paramSection.
     */
    private class NextParameterSection extends NavPathSectionBase {

        @FXML
        private Pane contentContainer;
        private NavPathSectionBase paramSection;

        public NextParameterSection() {
            super(FunctionSection.this.board);
            node = (Region) FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates
                    .get("nextParam"), this);
        }

        @Override
        public boolean containsSegment(NavPathSectionBase segment) {
            return paramSection.containsSegment(segment);
        }

        @Override
        public NavPathSectionBase getLastSegment() {
            return paramSection.getLastSegment();
        }

        public void refresh(IRuleElement param) {

            // The inner section may be replaced by refreshParameter, so the container's single
            // child is reset to the current node each time.
            paramSection = refreshParameter(paramSection, param);
            FXRunner.run(() ->
                    contentContainer.getChildren().setAll(paramSection.node));
        }
    }
}
