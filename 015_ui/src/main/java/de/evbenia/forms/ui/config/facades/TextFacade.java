package de.evbenia.forms.ui.config.facades;

import de.evbenia.forms.entities.RuledDescription;
import de.evbenia.forms.entities.TextDescription;
import de.evbenia.forms.entities.WidgetDescription;

/**
 * Shares all label state and behaviour. Only the description type created on save differs.
 */
public class TextFacade extends RuledLabelFacade {
    
    public TextFacade(SectionFacade container, RuledDescription desc) {
    	super(container, desc);
    }

	@Override
	protected WidgetDescription getNewDescription() {
		return new TextDescription();
	}
	
}
