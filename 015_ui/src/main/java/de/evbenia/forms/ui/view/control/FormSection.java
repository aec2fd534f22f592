/*
 * Pairs a section facade with the evaluated element it shows and caches one FormField per widget
 * facade in a hash map keyed by that facade.
 */
package de.evbenia.forms.ui.view.control;

import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;

import java.util.HashMap;
import java.util.Map;

public class FormSection {

	public FormSection parent;
	private Map<WidgetFacade, FormField> fields = new HashMap<>();
	public SectionFacade facade;
	public EvaluationResultSegment element;

	public FormSection(SectionFacade facade, EvaluationResultSegment element) {
		this.facade = facade;
		this.element = element;
	}

	public boolean isInitialized() {
		// A section whose widgets produced no field stays uninitialized, so callers evaluate it
		// again on every access.
		return !fields.isEmpty();
	}

	public void setField(WidgetFacade facade, FormField field) {
		fields.put(facade, field);
	}

	public FormField getField(WidgetFacade facade) {
		return fields.get(facade);
	}
}
