// Shared part of the stand-ins for the cloud storage APIs (Dropbox, Google Drive, Microsoft Graph),
// whose servers cannot be reached here: a small HTTP/1.1 server on the loopback address that
// serves a local folder and accepts one bearer token. See DropboxApiServer, DriveApiServer and
// GraphApiServer. It answers one request per connection and writes header names as given (the
// Graph client reads "Content-Type" by its exact name).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Serves the files of one folder through an API, on 127.0.0.1, to the holder of one bearer token.
 */
public abstract class FolderApiServer
{
	protected static final Gson GSON = new Gson();

	protected static final String JSON = "application/json";

	private static final String BEARER = "Bearer ";

	/** The folder whose files the API serves. */
	protected final File root;

	private final ServerSocket socket;

	/** Relative path ("" for the root) by id, and back, for idOf and byId. */
	private final Map<String, String> pathById = new HashMap<>();

	private final Map<String, String> idByPath = new HashMap<>();

	private final AtomicInteger nextId = new AtomicInteger(1);

	/** The token the account holds now; null refuses every request. */
	private volatile String acceptedToken;

	/**
	 * @param root the folder to serve
	 * @param acceptedToken the bearer token of the account
	 */
	protected FolderApiServer(File root, String acceptedToken) throws IOException
	{
		this.root = root.getCanonicalFile();
		this.acceptedToken = acceptedToken;
		this.socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::accept, getClass().getSimpleName());
		accept.setDaemon(true);
		accept.start();
	}

	/** host:port of the server. */
	public String getAddress()
	{
		return "127.0.0.1:" + this.socket.getLocalPort();
	}

	/** Replaces the token the account accepts (null: none), as when a token is revoked. */
	public void setAcceptedToken(String token)
	{
		this.acceptedToken = token;
	}

	public void stop()
	{
		try
		{
			this.socket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	private void accept()
	{
		while (!this.socket.isClosed())
		{
			try
			{
				Socket connection = this.socket.accept();
				Thread thread = new Thread(() -> connected(connection), getClass().getSimpleName() + " connection");
				thread.setDaemon(true);
				thread.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	/** A new connection; by default it carries one request. */
	protected void connected(Socket connection)
	{
		serveOne(connection);
	}

	/** Reads one request from the connection, answers it and closes the connection. */
	protected final void serveOne(Socket connection)
	{
		try (Socket open = connection)
		{
			Exchange exchange = Exchange.read(open.getInputStream(), open.getOutputStream());
			if (exchange == null)
			{
				return;
			}
			try
			{
				serve(exchange);
			}
			catch (RuntimeException e)
			{
				if (!exchange.sent)
				{
					exchange.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
	}

	/** Answers one request. */
	protected abstract void serve(Exchange exchange) throws IOException;

	/** Whether the request carries the accepted bearer token. */
	protected boolean isAuthorized(Exchange exchange)
	{
		String token = this.acceptedToken;
		String header = exchange.requestHeaders.get("Authorization");
		return token != null && header != null && header.equals(BEARER + token);
	}

	/** The file at a path relative to the served folder ("" or "/" is the folder), or null outside it. */
	protected File resolve(String relative) throws IOException
	{
		File file = relative == null || relative.isEmpty() || "/".equals(relative) ? this.root : new File(this.root, relative)
				.getCanonicalFile();
		String rootPath = this.root.getPath();
		if (!file.getPath().equals(rootPath) && !file.getPath().startsWith(rootPath + File.separator))
		{
			return null;
		}
		return file;
	}

	/** The path of a file relative to the served folder, "/a/b.cbz", or "" for the folder itself. */
	protected String relativePath(File file)
	{
		String path = file.getPath().substring(this.root.getPath().length());
		return path.replace(File.separatorChar, '/');
	}

	/** The id of a file or folder for APIs that name items by id: idPrefix and a number, made when it is first asked for. */
	protected synchronized String idOf(File file, String idPrefix)
	{
		String path = relativePath(file);
		String id = this.idByPath.get(path);
		if (id == null)
		{
			id = idPrefix + this.nextId.getAndIncrement();
			this.idByPath.put(path, id);
			this.pathById.put(id, path);
		}
		return id;
	}

	/** Gives the served folder this id. */
	protected synchronized void nameRoot(String id)
	{
		this.pathById.put(id, "");
		this.idByPath.put("", id);
	}

	/** The file of an id, null when it is unknown or gone. */
	protected File byId(String id) throws IOException
	{
		String path;
		synchronized (this)
		{
			path = this.pathById.get(id);
		}
		File file = path == null ? null : resolve(path);
		return file != null && file.exists() ? file : null;
	}

	/** The visible members of a folder: hidden files (a leading dot) are not served. */
	protected File[] members(File folder)
	{
		File[] files = folder.listFiles(f -> !f.getName().startsWith("."));
		return files == null ? new File[0] : files;
	}

	protected static String timestamp(long millis)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis / 1000 * 1000));
	}

	/**
	 * One HTTP request and its answer.
	 */
	protected static final class Exchange
	{
		final String method;

		/** The path of the request target, decoded. */
		final String path;

		/** The query of the request target, still encoded, or null. */
		final String rawQuery;

		final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		final byte[] body;

		/** Response headers, written with their names as given. */
		final Map<String, String> responseHeaders = new LinkedHashMap<>();

		private final OutputStream out;

		private boolean sent;

		private Exchange(String method, String target, byte[] body, OutputStream out)
		{
			this.method = method;
			int question = target.indexOf('?');
			this.path = URI.create(question < 0 ? target : target.substring(0, question)).getPath();
			this.rawQuery = question < 0 ? null : target.substring(question + 1);
			this.body = body;
			this.out = out;
		}

		/**
		 * Reads a request (its body whole, by length or in chunks, unzipped when it came gzipped);
		 * null at the end of the stream.
		 */
		static Exchange read(InputStream stream, OutputStream out) throws IOException
		{
			InputStream in = new BufferedInputStream(stream);
			String requestLine = line(in);
			if (requestLine == null || requestLine.isEmpty())
			{
				return null;
			}
			String[] words = requestLine.split(" ");
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String header = line(in); header != null && !header.isEmpty(); header = line(in))
			{
				int colon = header.indexOf(':');
				headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding")))
			{
				for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(line(in)
						.split(";")[0].trim(), 16))
				{
					body.write(in.readNBytes(size));
					line(in);
				}
				while (line(in).length() > 0)
				{
					// trailer
				}
			}
			else if (headers.containsKey("Content-Length"))
			{
				body.write(in.readNBytes(Integer.parseInt(headers.get("Content-Length"))));
			}
			byte[] content = body.toByteArray();
			if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding")))
			{
				try (InputStream unzipped = new GZIPInputStream(new ByteArrayInputStream(content)))
				{
					content = unzipped.readAllBytes();
				}
			}
			Exchange exchange = new Exchange(words[0], words.length > 1 ? words[1] : "/", content, out);
			exchange.requestHeaders.putAll(headers);
			return exchange;
		}

		private static String line(InputStream in) throws IOException
		{
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0 && c != '\n')
			{
				if (c != '\r')
				{
					line.append((char) c);
				}
			}
			return c < 0 && line.length() == 0 ? null : line.toString();
		}

		/** The request body as a JSON object; an empty body gives an empty object. */
		JsonObject json()
		{
			String text = new String(this.body, StandardCharsets.UTF_8).trim();
			return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
		}

		void sendJson(int status, JsonElement json) throws IOException
		{
			send(status, JSON, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
		}

		void send(int status, String contentType, byte[] content) throws IOException
		{
			if (contentType != null)
			{
				this.responseHeaders.put("Content-Type", contentType);
			}
			head(status, content.length);
			if (!"HEAD".equals(this.method))
			{
				this.out.write(content);
			}
			this.out.flush();
		}

		/** Sends a file's bytes. */
		void sendFile(File file) throws IOException
		{
			this.responseHeaders.put("Content-Type", "application/octet-stream");
			head(200, file.length());
			try (InputStream in = new FileInputStream(file))
			{
				in.transferTo(this.out);
			}
			this.out.flush();
		}

		private void head(int status, long length) throws IOException
		{
			this.sent = true;
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
			this.responseHeaders.put("Content-Length", Long.toString(length));
			this.responseHeaders.put("Connection", "close");
			for (Map.Entry<String, String> header : this.responseHeaders.entrySet())
			{
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			head.append("\r\n");
			this.out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		}

		private static String reason(int status)
		{
			switch (status)
			{
			case 200:
				return "OK";
			case 302:
				return "Found";
			case 308:
				return "Resume Incomplete";
			case 400:
				return "Bad Request";
			case 401:
				return "Unauthorized";
			case 404:
				return "Not Found";
			case 409:
				return "Conflict";
			default:
				return "Status";
			}
		}
	}
}
