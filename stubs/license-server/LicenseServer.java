/*
 * A stand-in for the vendor's licence server, for runs and tests on this machine. It ALWAYS
 * REFUSES: every licence request gets a SOAP answer whose Base64 "value" is a <status> element,
 * which LicenseManager turns into a LicenseException. It never hands out a licence.
 *
 * Start (JDK 17 or later):   java stubs/license-server/LicenseServer.java [PORT]   (default 8091)
 * and point the program at it with the setting evbenia.licenseService in evbenia.ini, e.g.
 *     evbenia.licenseService=http://localhost:8091/Licenses.lic
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServer {

	/**
	 * The refusal sent for every request: the index of LicenseErrors.WRONG_KEY (the order key is
	 * not known).
	 */
	private static final int STATUS_WRONG_KEY = 1;

	private static final String FUNCTION = "getLicense";

	/** The request element as SoapElement.marshal writes it, e.g. <ns1:RequestOrderKey xmlns:ns1="...">. */
	private static final Pattern ELEMENT = Pattern.compile("<ns1:(\\w+) xmlns:ns1=\"([^\"]*)\">");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", LicenseServer::answer);
		server.start();
		System.out.println("Licence server stand-in (always refuses) at http://localhost:" + port + "/Licenses.lic");
	}

	/**
	 * Answers a POST of SoapService.sendSoap ("...?getLicense" with a SOAP envelope holding the
	 * order key) with the refusal; anything else gets 400.
	 */
	private static void answer(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = ELEMENT.matcher(request);
		if (!"POST".equals(exchange.getRequestMethod()) || !FUNCTION.equals(exchange.getRequestURI().getQuery())
				|| !m.find() || !request.contains("<order>")) {
			send(exchange, 400, "not a licence request");
			return;
		}
		String status = "<license>\n  <status>" + STATUS_WRONG_KEY + "</status>\n</license>";
		String value = Base64.getEncoder().encodeToString(status.getBytes(StandardCharsets.UTF_8));
		String crlf = "\r\n";
		send(exchange, 200, "<?xml version=\"1.0\" ?>" + crlf
				+ "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">" + crlf
				+ "<S:Body>" + crlf
				+ "    <ns1:" + m.group(1) + " xmlns:ns1=\"" + m.group(2) + "\">" + crlf
				+ "      <value>" + value + "</value>" + crlf
				+ "    </ns1:" + m.group(1) + ">" + crlf
				+ "</S:Body>" + crlf
				+ "</S:Envelope>" + crlf);
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
