/*
 * An IOException that carries an HTTP status code and builds its message through the localization
 * layer. getMessage formats the httpError key with the status code and a description chosen by
 * getHttpError, then appends any detail text given at construction. Setting the public reason
 * field swaps the status-based description for that text.
 */
package de.evbenia.persistence.process.http;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.persistence.I18NKeys;

import java.io.IOException;

public class BadHttpResponseException extends IOException {

	private final int statusCode;
	/**
	 * When non-null, getHttpError wraps this text in an I18NWrapper instead of looking up the
	 * status code, so it overrides the code's description.
	 */
	public String reason;
	
	public BadHttpResponseException(int statusCode) {
		super();
		this.statusCode = statusCode;
	}

	public BadHttpResponseException(int statusCode, String msg) {
		super(msg);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		String msg = super.getMessage();		
		// For code 404 with detail "x", the description is the code404 text followed by ": x"; a
		// null or blank detail adds nothing after the description.
		return I18NMessages.getMessage(I18NKeys.httpError, statusCode, I18NMessages.getMessage(getHttpError()) + (msg== null || msg.isBlank() ? "" : ": " + msg));
	}
		
	/**
	 * Called on every getMessage, so a reason set after construction still takes effect.
	 */
	private II18nMsg getHttpError() {
		if(reason!=null) {
			return new I18NWrapper(reason);
		}		
		switch(statusCode) {
		
		 case 301 : return I18NKeys.code301;
		 case 302 : return I18NKeys.code302;
	     case 303 : return I18NKeys.code303;
	     case 304 : return I18NKeys.code304;
	     case 305 : return I18NKeys.code305;		     
	     case 307 : return I18NKeys.code307;
		 case 400 : return I18NKeys.code400;
	     case 401 : return I18NKeys.code401;
	     case 402 : return I18NKeys.code402;
	     case 403 : return I18NKeys.code403;
	     case 404 : return I18NKeys.code404;
	     case 405 : return I18NKeys.code405;
	     case 406 : return I18NKeys.code406;
	     case 407 : return I18NKeys.code407;
	     case 408 : return I18NKeys.code408;
	     case 409 : return I18NKeys.code409;
	     case 410 : return I18NKeys.code410;
	     case 411 : return I18NKeys.code411;
	     case 412 : return I18NKeys.code412;
	     case 413 : return I18NKeys.code413;
	     case 414 : return I18NKeys.code414;
	     case 415 : return I18NKeys.code415;
	     case 416 : return I18NKeys.code416;
	     case 417 : return I18NKeys.code417;
	     case 500 : return I18NKeys.code500;
	     case 501 : return I18NKeys.code501;
	     case 502 : return I18NKeys.code502;
	     case 503 : return I18NKeys.code503;
	     case 504 : return I18NKeys.code504;
	     case 505 : return I18NKeys.code505;
		}
		
		// Codes outside the listed cases, such as 200, 306 or 418, end up here when no reason is
		// set.
		return null;
	}

}
