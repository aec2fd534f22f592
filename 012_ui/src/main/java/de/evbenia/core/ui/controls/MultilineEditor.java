package de.evbenia.core.ui.controls;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.utils.StringUtil;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

/**
 * Multi-line version of {@code FreeTextEditor} - uses a {@code TextArea} for
 * direct multi-line editing.
 *
 */
public class MultilineEditor extends FreeTextEditor {

    @FXML
    private TextArea textArea;

    /*
     * Reacts on the enter-key and escape-key.
     */
    private EventHandler<? super KeyEvent> keyHandler = k -> {
        if (k.getCode() == KeyCode.ENTER) {
            k.consume();
            // Enter with Shift, Shortcut or Alt closes and commits; plain Enter inserts a line
            // break.
            boolean withKey = k.isShiftDown() || k.isShortcutDown()
                    || k.isAltDown();
            if (withKey) {
                close();
            } else {
                newLine();
            }
        } else if (k.getCode() == KeyCode.ESCAPE) {
            k.consume();
            canceled = true;
            close();
        } else {
            // only add if changed value
            KeyCode code = k.getCode();
            if (code.isLetterKey() || code.isDigitKey()
                    || code.isWhitespaceKey()) {
                FXRunner.runLater(() -> setOptimalSize());
            }
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see
     * de.evbenia.core.ui.controls.FreeTextEditor#initializeContent()
     */
    @Override
    protected void initializeContent() {
        // Starts small; setOptimalSize grows it to fit the text.
        textArea.setPrefColumnCount(5);
        textArea.setPrefRowCount(2);
        // A filter instead of a handler, so Enter and Escape are seen before the TextArea handles
        // them itself.
        textArea.addEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
        inputField = textArea;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.controls.FreeTextEditor#opened()
     */
    @Override
    protected void opened() {
        super.opened();
        // After opening, the resizer works on the input field with no height limit.
        if (resizer != null) {
            resizer.setNode(inputField);
            resizer.maxHeight = Double.MAX_VALUE;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.evbenia.core.ui.controls.FreeTextEditor#calculateOffset()
     */
    @Override
    protected Insets calculateOffset() {
        Insets o = ownerNode.getInsets();

        // look up text node (parent structure is not important whether it has
        // scroll-pane or not)
        Text text = (Text) inputField.lookup(".text");
        // Sums the insets of every Region from the text's parent up to and including the input
        // field. This needs a Text node inside the input field.
        Parent stepper = text.getParent();

        // extract total insets of inner structure
        double[] insets = new double[4];
        while (stepper != null) {
            if (stepper instanceof Region) {
                Insets padding = ((Region) stepper).getInsets();
                insets[0] += padding.getTop();
                insets[1] += padding.getRight();
                insets[2] += padding.getBottom();
                insets[3] += padding.getLeft();
            }
            if (stepper == inputField) {
                break;
            }
            stepper = stepper.getParent();
        }
        Insets t = new Insets(insets[0], insets[1], insets[2], insets[3]);

        // takes wrapping into account
        wrapWidth = ownerNode.getWidth() - o.getLeft() - o.getRight();

        double top = t.getTop() - o.getTop();
        double right = t.getRight() - o.getRight();
        double bottom = t.getBottom() - o.getBottom();
        double left = t.getLeft() - o.getLeft();
        return new Insets(top, right, bottom, left);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.evbenia.core.ui.controls.FreeTextEditor#setOptimalSize()
     */
    @Override
    protected void setOptimalSize() {
        double[] size = calculatePrefSize();

        // height never below the owner's height
        inputField.setPrefWidth(size[0]);
        // The width follows the text exactly, and the height never goes below the owner's height.
        inputField.setPrefHeight(
                Math.max(size[1], ownerNode.getBoundsInLocal().getHeight()));
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.controls.FreeTextEditor#getValueToCommit()
     */
    @Override
    protected Object getValueToCommit() {
        return StringUtil.normalizeLineBreaks(inputField.getText());
    }

    /** Calculates the preferred widht. */
    private double[] calculatePrefSize() {
        // temporary text adapted by line and character breaks
        String currText = inputField.getText();
        // A trailing line break plus "W" counts an empty last line in the height and leaves room
        // for one more character.
        if (!currText.endsWith(StringUtil.CRLF)) {
            currText += StringUtil.CRLF;
        }
        currText += "W";

        // text in proper fonts
        Text text = new Text(currText);
        text.setFont(inputField.getFont());
        text.setWrappingWidth(wrapWidth);

        // returns size
        Bounds bnds = text.getLayoutBounds();
        // Adds 6.5% to the height: 100 becomes 106.5.
        return new double[] { bnds.getWidth(), bnds.getHeight() * 1.065 };
    }

    /** Starts new line. */
    private void newLine() {
        insertEnter();
        setOptimalSize();
    }

    /** Inserts a line break in the text. */
    private void insertEnter() {
        // The caret position is the index where the line break is inserted.
        int pos = inputField.getCaretPosition();
        String text = inputField.getText();
        text = text.substring(0, pos) + StringUtil.CRLF
                + text.substring(pos);
        inputField.setText(text);
        inputField.positionCaret(pos + 1);
    }

}
