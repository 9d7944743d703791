/*
 * Serves test-chosen documents over HTTP on a loopback port that the system picks, behind one
 * Basic login. Tests register a body per path with put or putFeed. Each request goes through
 * handle, which checks the Authorization header, records the path and query in served, and answers
 * 200 with the body, 404 or 401. The static helpers build Atom feed XML by concatenation, so each
 * value is inserted as given and must already be valid XML text. close stops the server and its
 * threads.
 */
package org.telderia.geek.bdviewer.provider.opds;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on loopback for the tests: an OPDS catalogue (or a Ubooquity server) whose
 * documents the test puts in, each behind HTTP Basic authentication with one login and password.
 */
public final class CatalogServer implements AutoCloseable {

	/**
	 * The content type given to every feed that putFeed stores and to the feed links that the
	 * tests build.
	 */
	public static final String ATOM = "application/atom+xml;profile=opds-catalog";

	/** What a path answers: the content type and the body made from the query (null: 404). */
	public static final class Document {
		final String type;
		/**
		 * Gets the raw query, or null when the request has none. Returning null makes handle
		 * answer 404, so one path can answer some queries and refuse others.
		 */
		final Function<String, byte[]> body;

		Document(final String type, final Function<String, byte[]> body) {
			this.type = type;
			this.body = body;
		}
	}

	private final HttpServer server;
	/**
	 * Each exchange runs on a pool thread, so requests made by the app at the same time are served
	 * in parallel. close shuts the pool down.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * A concurrent map because tests put documents while handler threads read them. A later put
	 * for the same path replaces the earlier document, which is how a test changes a feed between
	 * two refreshes.
	 */
	private final Map<String, Document> documents = new ConcurrentHashMap<String, Document>();
	/**
	 * The whole expected header value, compared exactly in handle: another login, another scheme
	 * or no header at all gets 401.
	 */
	private final String authorization;
	/** The paths and queries asked for, in order, that passed the login. */
	public final List<String> served = Collections.synchronizedList(new ArrayList<String>());

	public CatalogServer(final String login, final String password) throws IOException {
		// For example, login "a" and password "b" give "Basic YTpi", the Base64 of the bytes of
		// "a:b".
		this.authorization = "Basic "
				+ Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system choose a free port, so concurrent runs do not collide. A backlog
		// of 0 leaves the queue length to the system default.
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// One context at "/" receives every path; handle then looks the path up exactly in
		// documents.
		this.server.createContext("/", this::handle);
		this.server.setExecutor(executor);
		this.server.start();
	}

	/** host:port, as a person types it in a connection dialog. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public String url(final String path) {
		return "http://" + address() + path;
	}

	public void put(final String path, final String type, final byte[] body) {
		// The query is ignored, so every query on this path gets the same bytes.
		documents.put(path, new Document(type, query -> body));
	}

	public void put(final String path, final String type, final Function<String, byte[]> body) {
		documents.put(path, new Document(type, body));
	}

	public void putFeed(final String path, final String xml) {
		put(path, ATOM, xml.getBytes(StandardCharsets.UTF_8));
	}

	private void handle(final HttpExchange exchange) throws IOException {
		try {
			// getFirst gives null when the header is missing, and equals then fails, so such a
			// request gets 401. Refused requests are never added to served.
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"catalogue\"");
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			final URI uri = exchange.getRequestURI();
			// The query stays percent-encoded as sent, for example "/opds/?page=2".
			served.add(uri.getRawQuery() == null ? uri.getPath() : uri.getPath() + "?" + uri.getRawQuery());
			final Document document = documents.get(uri.getPath());
			// The document is found by path alone; the query only goes to its body function.
			final byte[] body = document == null ? null : document.body.apply(uri.getRawQuery());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().add("Content-Type", document.type);
			// The Content-Length is the exact byte count, written in one go below.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			// Runs on every branch, including an exception thrown by a body function, so no
			// exchange is left open.
			exchange.close();
		}
	}

	@Override
	public void close() {
		// Stops at once without waiting for open exchanges; shutdownNow then interrupts any
		// handler thread that is still running.
		server.stop(0);
		executor.shutdownNow();
	}

	/** An Atom feed with the given entries. */
	public static String feed(final String id, final String title, final String links, final String... entries) {
		// links is one string of link elements, placed between the header and the entries.
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:opds=\"http://opds-spec.org/2010/catalog\"")
				.append(" xmlns:pse=\"http://vaemendis.net/opds-pse/ns\">\n")
				.append("<id>").append(id).append("</id><title>").append(title).append("</title>")
				.append("<updated>2024-01-01T00:00:00Z</updated>\n").append(links).append('\n');
		// Entries keep the order given, which is the order the parser meets them in.
		for (final String entry : entries) {
			xml.append(entry).append('\n');
		}
		return xml.append("</feed>\n").toString();
	}

	/** An entry of a navigation feed, leading to another feed. */
	public static String navigation(final String id, final String title, final String href) {
		// Gives the entry a subsection link of acquisition kind, and a text content equal to its
		// title.
		return "<entry><id>" + id + "</id><title>" + title + "</title><updated>2024-01-01T00:00:00Z</updated>"
				+ "<content type=\"text\">" + title + "</content>"
				+ "<link rel=\"subsection\" href=\"" + href + "\" type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\"/>"
				+ "</entry>";
	}

	/** An entry of an acquisition feed: a book with the given links. */
	public static String book(final String id, final String title, final String author, final String links) {
		return "<entry><id>" + id + "</id><title>" + title + "</title><updated>2024-01-01T00:00:00Z</updated>"
				+ "<author><name>" + author + "</name></author>" + links + "</entry>";
	}

	/**
	 * Attribute values are not escaped, so a caller writes a literal & as &amp; itself, as the
	 * stream href in the parser test does.
	 */
	public static String link(final String rel, final String type, final String href) {
		return "<link rel=\"" + rel + "\" type=\"" + type + "\" href=\"" + href + "\"/>";
	}
}
