/*
 * Apache HttpClient request for the WebDAV MKCOL method, which creates a collection at the target
 * URI; the String constructor parses it with URI.create.
 */
package de.evbenia.persistence.entities.http;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpMkcol extends HttpRequestBase {
	public final static String METHOD_NAME = "MKCOL";

	public HttpMkcol() {
		super();
	}
	public HttpMkcol(final URI uri) {
		super();
		setURI(uri);
	}
	public HttpMkcol(final String uri) {
		super();
		setURI(URI.create(uri));
	}
	@Override
	public String getMethod() {
		return METHOD_NAME;
	}

}
