/*
 * Apache HttpClient request for the WebDAV MOVE method; HTTP_DESTINATION only names the header for
 * the target URI, which the caller has to add.
 */
package de.evbenia.persistence.entities.http;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpMove extends HttpRequestBase {
	public final static String METHOD_NAME = "MOVE";
	public final static String HTTP_DESTINATION = "Destination"; 
	public HttpMove(final URI uri) {
		super();
		setURI(uri);
	}
	public HttpMove(final String uri) {
		this(URI.create(uri));
	}
	@Override
	public String getMethod() {
		return METHOD_NAME;
	}

}
