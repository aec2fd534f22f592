/*
 * A ruled label that keeps all of RuledLabelFacade's behaviour, except that a first save without a
 * description creates a TextDescription.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.views.forms.old.entities.RuledDescription;
import de.evbenia.views.forms.old.entities.TextDescription;
import de.evbenia.views.forms.old.entities.WidgetDescription;

public class TextFacade extends RuledLabelFacade {
    
    public TextFacade(SectionFacade container, RuledDescription desc) {
    	super(container, desc);
    }

	@Override
	protected WidgetDescription getNewDescription() {
		return new TextDescription();
	}
	
}
