/*
 * Keeps the dialog tied to whichever area is active. A listener on GeneralUIObservables.activeArea
 * hands each new area to setClient while the window is showing, and closes the dialog otherwise.
 * setClient swaps the IFindController: it resets the new one with the current direction, case flag
 * and search text, then rebinds the client name, message label and button states on the FX thread.
 * Button and checkbox actions pass the text field's string and flags to the controller, which does
 * the searching.
 */
package de.evbenia.core.ui.find;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.ui.I18NKeys;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * The FindDialog is used to search texts in different {@link IFindTarget}s.
 */
public class FindDialog extends WorkbenchWindow {

    /**
     * Set on the direction button while searching upward, so CSS can style that state.
     */
    private static final PseudoClass UP_PSEUDOCLASS_STATE = PseudoClass.getPseudoClass("up"); //$NON-NLS-1$

    @FXML
    private Label clientName;

    @FXML
    private TextField searchTextField;

    @FXML
    private Label msgLabel;

    @FXML
    private Button searchDirectionButton;

    @FXML
    private CheckBox caseSensitiveCheckBox;

    @FXML
    private Button searchButton;

    @FXML
    private Button filterButton;

    private IFindTarget client;

    private IFindController controller;

    /**
     * Search direction, true meaning down. The override updates the button's pseudo-class on every
     * set, but the initial true is stored without calling set.
     */
    private final BooleanProperty down = new SimpleBooleanProperty(true) {
        @Override
        public void set(boolean down) {
            searchDirectionButton.pseudoClassStateChanged(UP_PSEUDOCLASS_STATE, !down);
            super.set(down);
        }
    };

    public static boolean isSingle = true;

    /**
     * Maps an anchor node to an area property; the default ignores the node and returns the global
     * active area.
     */
    public static Function<Node, ObjectProperty<IActivatable>> targetArea = (anchor) -> GeneralUIObservables.activeArea;

    public static Supplier<Class<?>> targetAreaClass = () -> IFindTarget.class;

    @Override
    protected void initializeContent() {
        // Enter goes through the button, so it does nothing while the button is disabled.
        searchTextField.setOnAction(e -> searchButton.fire());
        searchDirectionButton.setOnAction(e -> {
            // The flip always lands in down, so a controller set later still gets it through
            // reset.
            down.set(!down.get());
            if (controller != null) {
                controller.setDirection(down.get());
            }
        });
        caseSensitiveCheckBox.setOnAction(e -> {
            // Case changes are not applied while a search is running; otherwise the new flag is
            // set and results are recomputed.
            if (controller != null && controller.isSearching()) {
                return;
            } else if (controller != null) {
                controller.setCaseSensitive(caseSensitiveCheckBox.isSelected());
                controller.findResults();
            }
        });
        searchTextField.textProperty().addListener((o) -> {
            // Another rule also sets this state: searchDisabler acts on the no-matches flag, and
            // whichever fires last wins.
            searchButton.setDisable(searchTextField.getText().isEmpty());
        });
        // Not focus traversable, so Tab skips it and a click leaves focus in the text field.
        searchButton.setFocusTraversable(false);
        searchButton.setOnAction(e -> markNextHit());

        filterButton.setFocusTraversable(false);
        filterButton.setOnAction(e -> filterHits());
        GeneralUIObservables.activeArea.addListener((ChangeListener<Object>) (o, w, area) -> {
            try {
                // Any failure falls through to close(): no scene or window yet, or an area that is
                // not an IFindTarget.
                if (getNode().getScene().getWindow().isShowing()) {
                    setClient((IFindTarget) area);
                    return;
                }
            } catch (Exception e) {
            }
            close();
        });
    }

    @Override
    protected void opened() {
        super.opened();
        searchTextField.requestFocus();
    }

    private synchronized void setClient(final IFindTarget client) {
        this.client = client;
        // Null when there is no client or the client offers no controller.
        final IFindController newController = client != null && client.getFindController() != null ? client.getFindController() : null;
        // When the controller is replaced or dropped, it is deactivated and the labels and buttons
        // are unbound and cleared.
        if (controller != null && (newController == null || controller != newController)) {
            FXRunner.run(() -> {
                controller.setInactive();
                clientName.textProperty().unbind();
                clientName.setText("");  //$NON-NLS-1$
                msgLabel.textProperty().unbind();
                msgLabel.setText("");  //$NON-NLS-1$
                controller.noMatchesProperty().removeListener(searchDisabler);
                searchButton.setDisable(true);
                filterButton.disableProperty().unbind();
                filterButton.setDisable(true);
            });
        }

        if (newController == null) {
            controller = null;
            return;
        }

        // With the same controller nothing is reset or rebound, so repeated refreshes keep its
        // search state.
        if (controller != newController) {
            controller = newController;
            controller.reset(down.get(), caseSensitiveCheckBox.isSelected(), searchTextField.getText());

            FXRunner.runLater(() -> {
                // Checked again because by the time this runs, the controller may have been
                // cleared.
                if (controller != null) {
                    clientName.textProperty().bind(new I18NMessage(I18NKeys.findClient, new Object[]{controller.getClientName()}).text());
                    msgLabel.textProperty().bind(controller.getMessage());
                    BindUtils.addAndRunListener(controller.noMatchesProperty(), searchDisabler);
                    filterButton.disableProperty().bind(searchTextField.textProperty().isEmpty());
                    // resize the window to fit the changed label texts
                    getNode().getScene().getWindow().sizeToScene();
                } else {
                    System.out.println("no controller");
                }
            });
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        IFindTarget area = (IFindTarget) GeneralUIObservables.activeArea.get();
        // Text is prefilled only into an empty field, so the user's own text is kept.
        if (searchTextField.getText().isEmpty()) {
            // Filled before setClient, so that a new controller is reset with the text and
            // searches it.
            String txt = area != null && area.getFindController() != null ? area.getCurrentText() : null;
            if (txt != null) {
                searchTextField.setText(txt);
            }
        }
        setClient(area);
    }

    @Override
    public void doClose() {
        // Detaching the client first deactivates the controller and clears the bindings before the
        // window closes.
        setClient(null);
        super.doClose();
    }

    private void markNextHit() {
        String txt = searchTextField.getText();
        if (controller != null) {
            // The current text is pushed before each action, so the controller always searches for
            // what the field shows.
            controller.setSearchString(txt);
            controller.markNextHit();
        }
    }

    private void filterHits() {
        String txt = searchTextField.getText();
        if (controller != null) {
            controller.setSearchString(txt);
            controller.filterHits();
        }
    }

    /**
     * Kept in a field so that setClient can remove this same instance from the old controller.
     */
    private ChangeListener<Boolean> searchDisabler = (o, w, empty) -> searchButton.setDisable(empty);
}
