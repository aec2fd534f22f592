/*
 * Shows one literal value of a segment chain in a label and opens the HardcodedValueEditSupport
 * editor on it. A single click selects the section; a click while the chain already marks it
 * selected, or Enter or F2 on the focused label, opens the editor. setRuleElement formats the
 * text, right-aligns numbers and selects again if the chain still marks its index.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Region;

public class HardcodedValueSection extends NavPathSectionBase {

    private RuleElement element;
    @FXML
    private Label valueLabel;
    private int index;
    private final SegmentChainSection chainArea;
    /**
     * Last opened editor, kept so unselect can close it.
     */
    private HardcodedValueEditSupport.HardcodedValueEditor editor;

    public HardcodedValueSection(int index,
                                 SegmentChainSection chainArea){

        super(chainArea.board);
        this.chainArea = chainArea;
        this.index = index;
        // The chain itself is the parent, so sibling navigation continues within the chain.
        setParent(chainArea);
        node = (Region) FxmlLoadHelper.loadFxml(NavigationPathDashboard
                .templates.get("fixValue"), this);
        node.setOnMousePressed(ev -> {
            if(ev.getClickCount() == 1){
                if (!chainArea.isSelected(this.index)) {
                    select();
                } else {
                    editor= HardcodedValueEditSupport.showEditor(valueLabel, board.controller, element, valueLabel.textProperty());
                }
            }
            ev.consume();
        });
        valueLabel.setOnKeyPressed(ke -> {
            if(ke.getCode() == KeyCode.ENTER || ke.getCode() == KeyCode.F2){
                editor = HardcodedValueEditSupport.showEditor(valueLabel, board.controller, element, valueLabel.textProperty());
            }
        });

    }

    public void setRuleElement(RuleElement element, int index) {
        this.element = element;
        this.index = index;
        String text = HardcodedValueEditSupport.getText(element);
        boolean rightAlign =HardcodedValueEditSupport.isNumber(element);
        FXRunner.run(()-> {
            valueLabel.setText(text);
            valueLabel.setAlignment(rightAlign ? Pos.CENTER_RIGHT :Pos.CENTER_LEFT);
        });

        if (chainArea.isSelected(index)) {
            select();
        }

    }

    @Override
    public void select() {
        chainArea.select(node, index, element);
        // Focus is requested so the label receives Enter and F2 for editing.
        FXRunner.runUIorLater(()->valueLabel.requestFocus());
    }

    @Override
    public void unselect() {
        if (editor != null) {
            editor.closeEditor();
        }
    }

    @Override
    public NavPathSectionBase getLastSegment() {
        // A literal value is a leaf, so it is its own last segment.
        return this;
    }
}
