/*
 * Turns rule elements that hold literal values into label text and lets the user edit them in
 * place. getText formats the value by the type of the opposite side of an equation, found through
 * RuleSupport.getOppositeEquationElement, or else by the element's own operand: enumerated
 * property values, integers or formatted numbers, booleans, or evaluated date functions.
 * HardcodedValueEditor opens a date picker, a proposal list or a free text editor and turns the
 * committed text back into a rule literal. It then restores the owner label and hands the literal
 * to SetHardcodedValueJob; a picked date is instead written into the element before the controller
 * rebuilds the rule.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.ProposingEditor;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.functions.DateFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.process.RuleSupport;
import de.evbenia.model.ui.rule.control.NavigationPathEditController;
import de.evbenia.model.ui.rule.jobs.BaseNavPathChangeJob;
import de.evbenia.model.ui.rule.jobs.SetHardcodedValueJob;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;

/**
 * The {@link HardcodedValueEditSupport} supports editing fixed values
 * inside a navigation path section.
 */
public class HardcodedValueEditSupport {

    /**
     * Used to obtain a label text for the given element, even if it contains an arithmetic path.
     *
     * @param element The element
     * @return The label text
     */
    public static String getText(RuleElement element) {
        // A null element is shown as an empty pair of quotes.
        if (element == null) {
            return "\"\"";
        }
        // The opposite side of an equation decides the format: if it has no analyzed operand or is
        // a date segment, the evaluated date is shown as is; otherwise the date's number value is
        // formatted for that side's type.
        IElement date = getDateElement(element);
        String txt = element.name;
        IRuleElement op = RuleSupport.getOppositeEquationElement(element, true);
        if (op != null) {
            IOperand path = op.getAnalyzed();
            if (date != null) {
                if (path == null || path.isDateSegment()) {
                    return date.toString();
                } else {
                    txt = new StringBuilder().append(date.getNumberValue()).toString();
                }

            }
            return getText(path, txt, false);
        }
        return date != null ? date.toString() : getText(element.getAnalyzed(), txt, false);
    }

    /**
     * Determines if the given element represents a number.
     *
     * @param element The element
     * @return If number
     */
    public static boolean isNumber(RuleElement element) {
        // Used by HardcodedValueSection to right-align numeric values.
        IOperand path = element.getAnalyzed();
        return path.isNumericSegment();
    }

    private static IElement getDateElement(RuleElement element) {
        // Only a DateFunction operand is evaluated, with null arguments; an empty result or an
        // EvaluationException yields null, and callers then fall back to plain text.
        if (element.getAnalyzed() instanceof DateFunction) {
            try {
                List<IElement> list = Evaluator.evaluateElement(null,
                        element.getAnalyzed(), null);
                if (list.isEmpty()) {
                    return null;
                } else {
                    return list.get(0);
                }
            } catch (EvaluationException e) {
                return null;
            }
        }
        return null;
    }

    private static String getText(IOperand path, String txt,
                              boolean forEditing) {
        // Quotes are removed first, so "\"42\"" on an integer path becomes 42.
        txt = txt != null ? txt.replaceAll("\"", "") : "";
        if (path != null) {
            PropertyDefinition pd = path.getResultingPropDef();
            if (pd != null && pd.hasValues()) {
                // Properties with enumerated values map the text to their matching value through
                // getAdaptedValue.
                return pd.getAdaptedValue(txt);
            } else if (path.isNumericSegment()) {
                try {
                    // Whole numbers pass through Integer.parseInt; other text is parsed by the
                    // path's formatter and, when editing, rewritten with the "0.0" pattern instead
                    // of the display format. If the formatter also throws NumberFormatException,
                    // the result is "0" for the integer type and "0.0" otherwise.
                    return new StringBuilder().append(Integer.parseInt(txt)).toString();
                } catch (NumberFormatException e) {
                    try {
                        IEvalResultFormatter formatter = FormatterFactory.getFormatter(path);
                        Object parsed = formatter.parse(txt);
                        if (forEditing) {
                            return new NumberFormatter("0.0", false,
                                    true).format(parsed);
                        } else {
                            return formatter.format(parsed);
                        }
                    } catch (NumberFormatException f) {
                        return path.getResultingType() == BaseTypeFactory.getIntegerType() ? "0" : "0.0";
                    }
                }
            } else if (path.isBooleanSegment()) {
                // Booleans are normalised through BooleanElement's string form.
                return new StringBuilder().append(new BooleanElement(txt).getStringValue()).toString();
            }
        }
        return txt;
    }

    /**
     * Creates and shows a "hardcoded value" editor for the elements text to edit.
     *
     * @param owner The owning label
     * @param controller The current controller
     * @param element The element to edit
     * @param textProperty The property used to store the element's current text value
     * @return The editor
     */
    public static HardcodedValueEditor showEditor(Label owner, NavigationPathEditController controller,
                                          RuleElement element,
                                          StringProperty textProperty) {
        return new HardcodedValueEditor().showEditor(owner, controller, element, textProperty);
    }

    /**
     * The editor is used to support editing of elements that are encoded as
     * "hardcoded values".
     */
    public static class HardcodedValueEditor {

        /**
         * The fields are set by showEditor and read later by the commit and close callbacks of the
         * same instance.
         */
        private NavigationPathEditController controller;

        private Label owner;

        private StringProperty textProperty;
        private RuleElement element;
        private IOperand path;
        /**
         * Literal produced on commit, or the label text saved by the date editor; closeEditor
         * shows it without quotes.
         */
        private String text;

        private HardcodedValueEditor showEditor(Label owner, NavigationPathEditController controller,
                                        RuleElement element,
                                        StringProperty textProperty) {

            this.controller = controller;
            this.owner = owner;
            this.element = element;
            this.textProperty = textProperty;
            IElement date = getDateElement(element);
            IRuleElement op = RuleSupport.getOppositeEquationElement(element, true);
            // A date picker is used when the element evaluates to a date and has no opposite side,
            // when the opposite side is a date segment, or when the opposite side has no analyzed
            // operand but the element is a date.
            boolean isDate = date != null && op == null ||
                    op != null && (op.getAnalyzed() == null ? date != null : op.getAnalyzed().isDateSegment());
            if (isDate) {
                openDateEditor();
            } else {
                // Otherwise the operand of the opposite side, or of the element, sets the type;
                // any proposals lead to a selection list, none to free text.
                path = op != null ? op.getAnalyzed() : element.getAnalyzed();
                List<String> proposals = collectTextProposals();
                if (!proposals.isEmpty()) {
                    openContentProposalTemplate(proposals);
                    return this;
                }
                openTextEditor();
            }
            return this;
        }

        private void openTextEditor() {
            FreeTextEditor editor = new FreeTextEditor();
            editor.setOnCommit(committed -> setFixValue((String) committed));
            // The current label text is turned into its edit form before the editor opens; a
            // commit goes through setFixValue.
            String text = getText(path, textProperty.get(), true);
            editor.show(owner, text, null);
        }

        private void openContentProposalTemplate(List<String> proposals) {
            ProposingEditor<String> editor = new ProposingEditor<String>(null);
            // A null choice from the proposal list is committed as an empty string.
            editor.setOnCommit(value -> setFixValue(value != null ? value.toString() : ""));
            editor.setProposals(proposals);

            String text = getText(path, textProperty.get(),
                    true);
            editor.show(owner, text, null);
        }

        private void setFixValue(String fixValue) {

            // Example: "red" for an enumerated or plain text path becomes "\"red\""; numeric text
            // is parsed by the path's formatter and stored as the parsed value's string; booleans
            // become BooleanElement's value. Without a path, text that is an integer once dots are
            // removed stays unquoted, so "1.000" stays and "abc" becomes "\"abc\"".
            if (path != null) {
                PropertyDefinition pd = path.getResultingPropDef();
                if (pd != null && pd.hasValues()) {
                    text = new StringBuilder("\"").append(fixValue).append("\"").toString();
                } else if (path != null && path.isNumericSegment()) {
                    IEvalResultFormatter formatter = FormatterFactory.getFormatter(path);
                    text = new StringBuilder().append(formatter.parse(fixValue)).toString();
                } else if (path != null && path.isBooleanSegment()) {
                    text = new StringBuilder().append(new BooleanElement(fixValue).getValue()).toString();
                } else {
                    text = new StringBuilder("\"").append(fixValue).append("\"").toString();
                }
            } else {
                try {
                    Integer.parseInt(fixValue.replaceAll("\\.", ""));
                    text = fixValue;
                } catch (NumberFormatException e) {
                    text = new StringBuilder("\"").append(fixValue).append("\"").toString();
                }
            }
            // The label is restored from the new text before the job is run.
            closeEditor();
            processFixValue(element, text);
        }

        private List<String> collectTextProposals() {
            // A boolean path without enumerated values offers the false and true strings; any
            // other path with a property definition offers every value from Evaluator.getAllValues
            // in the controller's context. An empty list makes showEditor open the free text
            // editor.
            if (path != null) {
                PropertyDefinition pd = path.getResultingPropDef();
                if (path != null && path.isBooleanSegment() &&
                        (pd == null || !pd.hasValues())) {
                    return Arrays.asList(new BooleanElement(false).getStringValue(),
                            new BooleanElement(true).getStringValue());
                } else {
                    if (pd != null) {
                        return Evaluator.getAllValues(pd, controller.ctx);
                    }
                }
            }
            return Collections.emptyList();
        }

        private void openDateEditor() {
            DateElement date = (DateElement) getDateElement(element);
            // days since epoch
            long time = date != null ? date.getNumberValue().longValue() : new Date().getTime() / DateUtil.DAY_IN_MILLIS;
            // The current text is kept so closeEditor can put it back; meanwhile the label shows
            // only the picker.
            text = owner.getText();
            owner.setText(null);
            DatePicker dp = new DatePicker();
            owner.setGraphic(dp);

            dp.setValue(LocalDate.ofEpochDay(time));
            dp.setOnAction(event -> commitDateValue(dp));
            // Hiding the picker always restores the label, whether or not a date was committed.
            dp.setOnHidden(event -> closeEditor());
        }

        private void commitDateValue(DatePicker picker) {
            // The picked day becomes a DateElement; the bracket content is cleared and the
            // element's text set to the date's presentation, then the controller rebuilds the rule
            // instead of a job being run.
            int days = (int) picker.getValue().toEpochDay();
            DateElement dateElement = new DateElement(days);
            element.inBrackets = null;
            BaseNavPathChangeJob.setText(element, dateElement.getElementPresentation());
            text = dateElement.toString();
            closeEditor();
            controller.updateRuleFromTree();
        }

        /**
         * Closes the editor removing gui artifacts.
         */
        public void closeEditor() {
            // Runs through FXRunner: removes any picker graphic and shows the text without quotes,
            // or an empty label when no text was stored.
            FXRunner.run(() -> {
                owner.setGraphic(null);
                owner.setText(text != null ? text.replaceAll("\"", "") : "");
            });
        }

        /**
         * Executes the command (job) that processes the given fix value.
         *
         * @param ruleElement The element encoding the fix value
         * @param fixValue       The (parsed) fix value
         */
        public void processFixValue(RuleElement ruleElement, String fixValue) {
            // The job gets the element, the controller as its IElementManager, the owner label as
            // anchor and the literal as parameter.
            JobContext ctx = new JobContext(ruleElement);
            ctx.properties.put(IElementManager.class, controller);
            ctx.anchor = owner;
            ctx.params = fixValue;
            SetHardcodedValueJob.COMMAND.execute(ctx);
        }
    }

}
