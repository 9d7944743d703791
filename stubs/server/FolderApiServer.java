// Shared part of the stand-ins for the cloud storage APIs (Dropbox, Google Drive, Microsoft Graph),
// whose servers cannot be reached here: a small HTTP(S) server on the loopback address that serves
// a local folder and accepts one bearer token. See DropboxApiServer, DriveApiServer and
// GraphApiServer.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Serves the files of one folder through an API, on 127.0.0.1, to the holder of one bearer token.
 */
public abstract class FolderApiServer implements HttpHandler
{
	protected static final Gson GSON = new Gson();

	protected static final String JSON = "application/json";

	private static final String BEARER = "Bearer ";

	/** The folder whose files the API serves. */
	protected final File root;

	private final HttpServer http;

	private final ExecutorService executor;

	/** The token the account holds now; null refuses every request. */
	private volatile String acceptedToken;

	/**
	 * @param root the folder to serve
	 * @param acceptedToken the bearer token of the account
	 * @param tls the server's TLS context, or null for plain HTTP
	 */
	protected FolderApiServer(File root, String acceptedToken, SSLContext tls) throws IOException
	{
		this.root = root.getCanonicalFile();
		this.acceptedToken = acceptedToken;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		if (tls == null)
		{
			this.http = HttpServer.create(address, 0);
		}
		else
		{
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			this.http = https;
		}
		this.executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, getClass().getSimpleName());
			thread.setDaemon(true);
			return thread;
		});
		this.http.setExecutor(this.executor);
		this.http.createContext("/", this);
		this.http.start();
	}

	/** host:port of the server. */
	public String getAddress()
	{
		return "127.0.0.1:" + this.http.getAddress().getPort();
	}

	/** Replaces the token the account accepts (null: none), as when a token is revoked. */
	public void setAcceptedToken(String token)
	{
		this.acceptedToken = token;
	}

	public void stop()
	{
		this.http.stop(0);
		this.executor.shutdownNow();
	}

	@Override
	public final void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			serve(exchange);
		}
		catch (RuntimeException e)
		{
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			exchange.close();
		}
	}

	/** Answers one request. */
	protected abstract void serve(HttpExchange exchange) throws IOException;

	/** Whether the request carries the accepted bearer token. */
	protected boolean isAuthorized(HttpExchange exchange)
	{
		String token = this.acceptedToken;
		String header = exchange.getRequestHeaders().getFirst("Authorization");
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

	protected static byte[] readBody(HttpExchange exchange) throws IOException
	{
		try (InputStream in = exchange.getRequestBody())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}

	/** The request body as a JSON object; an empty body gives an empty object. */
	protected static JsonObject readJson(HttpExchange exchange) throws IOException
	{
		String body = new String(readBody(exchange), StandardCharsets.UTF_8).trim();
		return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
	}

	protected static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException
	{
		send(exchange, status, JSON, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		if (contentType != null)
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
		if (body.length > 0 && !head)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
	}

	/** Sends a file's bytes. */
	protected static void sendFile(HttpExchange exchange, File file) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
		if (file.length() > 0)
		{
			try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody())
			{
				byte[] buffer = new byte[64 * 1024];
				int read;
				while ((read = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, read);
				}
			}
		}
	}
}
