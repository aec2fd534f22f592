/*
 * Maps an HTTP method name, case-insensitively, to a new Apache HttpClient request for the given
 * URI string. The WebDAV methods PROPFIND, MKCOL and MOVE use this package's own request classes.
 * The private constructor means only the static method is used.
 */
package de.evbenia.persistence.process.http;

import de.evbenia.persistence.entities.http.HttpMkcol;
import de.evbenia.persistence.entities.http.HttpMove;
import de.evbenia.persistence.entities.http.HttpPropFind;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpRequestFactory {

	private HttpRequestFactory() {
		
	}
	
	/**
	 * For example, "propfind" yields an HttpPropFind and "Get" yields an HttpGet. The checks run
	 * in a fixed order, and each name matches only one branch.
	 */
	public static HttpUriRequest getRequest(String method, String uri) {
		if("POST".equalsIgnoreCase(method)) {
			return new HttpPost(uri);
		}
		if("PUT".equalsIgnoreCase(method)) {
			return new HttpPut(uri);
		}
		
		if("PROPFIND".equalsIgnoreCase(method)) {
			return new HttpPropFind(uri);
		}
		
		if("DELETE".equalsIgnoreCase(method)) {
			return new HttpDelete(uri);
		}
		
		if("GET".equalsIgnoreCase(method)) {
			return new HttpGet(uri);
		}
		
		if("HEAD".equalsIgnoreCase(method)) {
			return new HttpHead(uri);
		}
		
		if("MKCOL".equalsIgnoreCase(method)) {
			return new HttpMkcol(uri);
		}
		
		if("MOVE".equalsIgnoreCase(method)) {
			return new HttpMove(uri);
		}
		
		if("OPTIONS".equalsIgnoreCase(method)) {
			return new HttpOptions(uri);
		}
		
		if("TRACE".equalsIgnoreCase(method)) {
			return new HttpTrace(uri);
		}
		// Unlisted names such as "PATCH", and a null method (equalsIgnoreCase is false for null),
		// return null, so callers must check the result before executing it.
		return null;
	}
}
