package de.evbenia.core.ui.controls;

import de.evbenia.core.ui.jobsupport.IconSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.utils.ChangeTrigger;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;

/**
 * Common presentation of graphical icons.
 *
 */
public class IconPresenter extends AbstractPresenter {

    /** Concrete UI icon type. **/
    @FXML
    public Control icon;

    /** Arrow button. **/
    @FXML
    private Button arrow;

    /*
     * Stores the entry, set in the constructor.
     */
    private MenuEntry entry;

    /*
     * Concrete support.
     */
    private IconSupport support;

    /** Enables update on opening (if sub-entries should be added dynamically). */
    public boolean updateOnOpening = true;

    /**
     * Constructor.
     */
    public IconPresenter(MenuEntry entry) {
        super(null);
        this.entry = entry;
        applyContributions = false;

        // select fxml
        if (entry.withArrow) {
            fxmlURL = "fxml/general/iconDisplay/icon-with-arrow.fxml";
        } else if (entry.color) {
            fxmlURL = "fxml/general/iconDisplay/icon-color-button.fxml";
        } else if (entry.iconFxml != null) {
            fxmlURL = entry.iconFxml;
        } else {
            fxmlURL = "fxml/general/iconDisplay/icon.fxml";
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.presentation.AbstractPresenter#initializeContent ()
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void initializeContent() {
        if (entry.color) {
            // A color entry replaces the loaded control with a ColorPicker. It keeps the original
            // style classes with "button" first, and root is replaced so the picker is the one
            // displayed.
            Control orig = icon;
            root = icon = new ColorPicker();
            icon.getStyleClass().setAll(orig.getStyleClass());
            icon.getStyleClass().add(0, "button");
        }

        // connect the support
        support = new IconSupport(icon, entry, updateOnOpening);
        support.connect();

        // gives arrow the power to show the support
        if (entry.withArrow) {
            // The arrow is visible only while the entry has sub-entries and the icon itself is
            // visible.
            arrow.visibleProperty().bind(entry.hasSubEntries.and(icon.visibleProperty()));
            arrow.setOnAction(event -> support.show());
        }
    }

    /**
     * Adds a listener to the support's hide trigger.
     *
     * @param listener
     */
    public void addHideListener(ChangeTrigger.Listener<Void> listener) {
        // The support exists only after initializeContent has run.
        support.addHideListener(listener);
    }

}
