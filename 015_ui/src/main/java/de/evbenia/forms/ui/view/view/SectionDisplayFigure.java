package de.evbenia.forms.ui.view.view;

import de.evbenia.forms.ui.view.control.FormSection;

/**
 * Display figure that only carries its form section and draws nothing of its own.
 */
public class SectionDisplayFigure extends AbstractDisplayFigure {

	// --------------------------------------------------------
	
	/** The related section. */
	public FormSection data;
	
	// --------------------------------------------------------
	
	/**
	 * Create a new figure.
	 * @param data The related form section holding the data.
	 */
	public SectionDisplayFigure(FormSection data) {
		// data must not be null, because its facade is passed to the superclass.
		super(data.facade);
		this.data = data;
	}
	
	@Override
	public void refresh() {
		// Nothing to do for sections
	}

}
