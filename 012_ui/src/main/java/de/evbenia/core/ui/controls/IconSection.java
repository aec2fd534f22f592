/*
 * Presenter that loads the icon-section FXML layout and adds no behaviour of its own.
 */
package de.evbenia.core.ui.controls;

import de.evbenia.core.ui.presentation.AbstractPresenter;

/**
 * Common section for graphical icons.
 *
 */
public class IconSection extends AbstractPresenter {

    /**
     * Constructor.
     * 
     */
    public IconSection() {
        super("fxml/general/iconDisplay/icon-section.fxml");
    }

}
