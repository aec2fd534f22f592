package de.evbenia.persistence.entities.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * WebDAV PROPFIND request that lists the collection at the URI and its direct members (depth 1)
 * with their length and dates.
 */
public class HttpPropFind extends HttpEntityEnclosingRequestBase {
	public final static String METHOD_NAME = "PROPFIND";
	public final static String DAV_NS = "DAV:";

	private final static String BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<D:propfind xmlns:D=\"DAV:\"><D:prop>"
			+ "<D:getcontentlength/><D:getlastmodified/><D:creationdate/><D:resourcetype/>"
			+ "</D:prop></D:propfind>";

	public HttpPropFind() {
		super();
		setHeader("Depth", "1");
		setEntity(new StringEntity(BODY, ContentType.create("application/xml", "UTF-8")));
	}
	public HttpPropFind(final URI uri) {
		this();
		setURI(uri);
	}
	public HttpPropFind(final String uri) {
		this(URI.create(uri));
	}
	@Override
	public String getMethod() {
		return METHOD_NAME;
	}

	/**
	 * Reads the members listed in the multistatus answer of a PROPFIND request. Each href is
	 * given as its decoded path, e.g. "/dav/a b/" for "http://server/dav/a%20b/".
	 * 
	 * @param response the answer of the server
	 * @return the listed members, empty if the answer has no body
	 * @throws IOException if the body is no readable multistatus document
	 */
	public static ResponseContainer getResponses(final HttpResponse response) throws IOException {
		ResponseContainer container = new ResponseContainer();
		HttpEntity entity = response.getEntity();
		if (entity == null)
			return container;
		Document doc;
		try (InputStream is = entity.getContent()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			doc = factory.newDocumentBuilder().parse(is);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Cannot read PROPFIND response", e);
		}
		NodeList responses = doc.getElementsByTagNameNS(DAV_NS, "response");
		for (int i = 0; i < responses.getLength(); i++) {
			Element element = (Element) responses.item(i);
			RemoteResource rres = new RemoteResource();
			rres.href = getPath(getText(element, "href"));
			String length = getText(element, "getcontentlength");
			if (!length.isEmpty())
				rres.length = Long.parseLong(length);
			String lastModified = getText(element, "getlastmodified");
			if (!lastModified.isEmpty())
				rres.setLastModifiedFormatted(lastModified);
			rres.creationDate = getText(element, "creationdate");
			container.addMember(rres);
		}
		return container;
	}

	private static String getText(final Element element, final String name) {
		NodeList nodes = element.getElementsByTagNameNS(DAV_NS, name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	private static String getPath(final String href) {
		try {
			String path = new URI(href).getPath();
			return path != null ? path : href;
		} catch (URISyntaxException e) {
			return href;
		}
	}
}
