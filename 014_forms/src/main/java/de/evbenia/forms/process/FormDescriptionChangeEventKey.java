/*
 * Lists the keys for report creation, copy and deletion messages, each holding the resource key of
 * its text, which getKey returns for message lookup.
 */
package de.evbenia.forms.process;

import de.evbenia.core.logging.II18nMsg;

/**
 * Messages used for form creation, copy and deletion.
 */
public enum FormDescriptionChangeEventKey implements II18nMsg {
	newReportDescriptionCover("FormExplorerChangeEvent.newReportDescriptionCover.Text"),
	newReportDescription("FormExplorerChangeEvent.newReportDescription.Text"),
	copyReportDescription("FormExplorerChangeEvent.copyReportDescription.Text"),
	deleteReportDescription("FormExplorerChangeEvent.deleteReportDescription.Text");
	
	public final String name;
	
	private FormDescriptionChangeEventKey(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return name;
	}
}
