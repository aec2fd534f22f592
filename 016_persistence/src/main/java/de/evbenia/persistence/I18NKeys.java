/*
 * Lists the message keys of the persistence component: a general HTTP error and one text for each
 * of a set of HTTP status codes. Each constant holds its full properties key and hands out a
 * single StringProperty for its text, created and refreshed on first call.
 */
package de.evbenia.persistence;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The class summarizes the i18n keys used for this component: the HTTP error message and the
 * texts of the HTTP status codes.
 */
public enum I18NKeys implements II18nMsg {

	httpError("BadHttpResponseException.httpError"),
	code301("BadHttpResponseException.code301"),
	code302("BadHttpResponseException.code302"),
	code303("BadHttpResponseException.code303"),
	code304("BadHttpResponseException.code304"),
	code305("BadHttpResponseException.code305"),
	code307("BadHttpResponseException.code307"),
	code400("BadHttpResponseException.code400"),
	code401("BadHttpResponseException.code401"),
	code402("BadHttpResponseException.code402"),
	code403("BadHttpResponseException.code403"),
	code404("BadHttpResponseException.code404"),
	code405("BadHttpResponseException.code405"),
	code406("BadHttpResponseException.code406"),
	code407("BadHttpResponseException.code407"),
	code408("BadHttpResponseException.code408"),
	code409("BadHttpResponseException.code409"),
	code410("BadHttpResponseException.code410"),
	code411("BadHttpResponseException.code411"),
	code412("BadHttpResponseException.code412"),
	code413("BadHttpResponseException.code413"),
	code414("BadHttpResponseException.code414"),
	code415("BadHttpResponseException.code415"),
	code416("BadHttpResponseException.code416"),
	code417("BadHttpResponseException.code417"),
	code500("BadHttpResponseException.code500"),
	code501("BadHttpResponseException.code501"),
	code502("BadHttpResponseException.code502"),
	code503("BadHttpResponseException.code503"),
	code504("BadHttpResponseException.code504"),
	code505("BadHttpResponseException.code505");

	/**
	 * The full properties key, such as "BadHttpResponseException.code404"; unlike Enum.name(),
	 * which would give "code404", this is what getKey returns.
	 */
	public final String name;

	private I18NKeys(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return name;
	}

	/**
	 * Created lazily, so constants whose text is never asked for get no property; because each
	 * constant is a single instance, every caller shares the one property per key.
	 */
	private StringProperty text;

	@Override
	public final StringProperty text() {
		// refresh() runs only when the property is first created, so later calls return the
		// existing property without refreshing it.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}

}
