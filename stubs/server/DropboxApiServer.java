// Stand-in for the Dropbox API v2 servers (api.dropboxapi.com and content.dropboxapi.com), which
// cannot be reached here. It answers the calls that the served dropbox-core-sdk 3.1.5 makes for
// provider/dropbox (files/list_folder, files/list_folder/continue, files/get_metadata,
// files/download) over HTTPS on 127.0.0.1, on the files of a local folder, for one bearer token.
// The SDK always speaks HTTPS on port 443 to the API's host names (api.dropboxapi.com,
// content.dropboxapi.com) and checks the server against its own list of trusted roots. So the
// stand-in is reached as an HTTP proxy on 127.0.0.1: it takes the tunnels (CONNECT) to those two
// hosts, and only those, and answers in them over TLS itself; its certificate, for those names,
// must be among the SDK's trusted roots (the tests put it there).
//
// Setting: the app reaches it when the system property dropbox.proxy (DropboxHelper) names the
// proxy's host:port, as getProxyAddress() gives it.
//
// Run alone: java -cp <class path> server.DropboxApiServer <folder> <token> <PKCS12 key store> <password>
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The Dropbox API v2 on a local folder: "/a/b.cbz" is the file a/b.cbz of the folder; names are
 * matched without regard to case, as Dropbox does.
 */
public final class DropboxApiServer extends FolderApiServer
{
	/** The host names of the API, whose connections the proxy takes. */
	public static final List<String> HOSTS = Arrays.asList("api.dropboxapi.com", "content.dropboxapi.com");

	private final SSLContext tls;

	private DropboxApiServer(File root, String token, SSLContext tls) throws IOException
	{
		super(root, token);
		this.tls = tls;
	}

	/** host:port of the proxy through which the API is reached. */
	public String getProxyAddress()
	{
		return getAddress();
	}

	/**
	 * A proxy connection: "CONNECT host:443" for an API host is answered, then the tunnel carries
	 * a TLS connection to the API.
	 */
	@Override
	protected void connected(Socket client)
	{
		try
		{
			String request = readHead(client.getInputStream());
			String[] words = request.split(" ");
			OutputStream toClient = client.getOutputStream();
			String target = words.length > 1 ? words[1] : "";
			String host = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
			if (!"CONNECT".equals(words[0]) || !target.endsWith(":443") || !HOSTS.contains(host.toLowerCase(Locale.ROOT)))
			{
				toClient.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(
						StandardCharsets.US_ASCII));
				client.close();
				return;
			}
			toClient.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			toClient.flush();
			SSLSocket secure = (SSLSocket) this.tls.getSocketFactory().createSocket(client, host, 443, true);
			secure.setUseClientMode(false);
			serveOne(secure);
		}
		catch (IOException e)
		{
			try
			{
				client.close();
			}
			catch (IOException closed)
			{
				// already closed
			}
		}
	}

	/** The request line of a proxy request, after its header lines are read. */
	private static String readHead(InputStream in) throws IOException
	{
		StringBuilder head = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0)
		{
			head.append((char) c);
			if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n"))
			{
				break;
			}
		}
		int end = head.indexOf("\r\n");
		return end < 0 ? head.toString() : head.substring(0, end);
	}

	/** Starts serving root to the holder of token, over TLS with the given context. */
	public static DropboxApiServer start(File root, String token, SSLContext tls) throws IOException
	{
		return new DropboxApiServer(root, token, tls);
	}

	/** A TLS context whose server key and certificate come from a PKCS12 key store. */
	public static SSLContext tls(File keyStore, char[] password) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	public static void main(String[] args) throws Exception
	{
		DropboxApiServer server = start(new File(args[0]), args[1], tls(new File(args[2]), args[3].toCharArray()));
		System.out.println("-D" + "dropbox.proxy=" + server.getProxyAddress());
		Thread.currentThread().join();
	}

	@Override
	protected void serve(Exchange exchange) throws IOException
	{
		String endpoint = exchange.path;
		if (!"POST".equals(exchange.method))
		{
			exchange.send(400, "text/plain", "Expected POST".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!isAuthorized(exchange))
		{
			sendError(exchange, 401, "invalid_access_token", null);
			return;
		}
		switch (endpoint)
		{
		case "/2/files/list_folder":
			listFolder(exchange, exchange.json().get("path").getAsString());
			break;
		case "/2/files/list_folder/continue":
			// The first page held the whole folder, so nothing has been added since its cursor.
			String cursor = exchange.json().get("cursor").getAsString();
			JsonObject more = new JsonObject();
			more.add("entries", new JsonArray());
			more.addProperty("cursor", cursor);
			more.addProperty("has_more", false);
			exchange.sendJson(200, more);
			break;
		case "/2/files/get_metadata":
			getMetadata(exchange, exchange.json().get("path").getAsString());
			break;
		case "/2/files/download":
			download(exchange);
			break;
		default:
			exchange.send(400, "text/plain", ("Unknown API function: " + endpoint).getBytes(StandardCharsets.UTF_8));
			break;
		}
	}

	private void listFolder(Exchange exchange, String path) throws IOException
	{
		File folder = find(path);
		if (folder == null)
		{
			sendError(exchange, 409, "path", "not_found");
			return;
		}
		if (!folder.isDirectory())
		{
			sendError(exchange, 409, "path", "not_folder");
			return;
		}
		JsonArray entries = new JsonArray();
		for (File member : members(folder))
		{
			entries.add(metadata(member));
		}
		JsonObject result = new JsonObject();
		result.add("entries", entries);
		result.addProperty("cursor", Base64.getUrlEncoder().withoutPadding().encodeToString(
				("folder:" + relativePath(folder)).getBytes(StandardCharsets.UTF_8)));
		result.addProperty("has_more", false);
		exchange.sendJson(200, result);
	}

	private void getMetadata(Exchange exchange, String path) throws IOException
	{
		File file = path.isEmpty() ? null : find(path);
		if (file == null)
		{
			sendError(exchange, 409, "path", "not_found");
			return;
		}
		exchange.sendJson(200, metadata(file));
	}

	private void download(Exchange exchange) throws IOException
	{
		String arg = exchange.requestHeaders.get("Dropbox-API-Arg");
		File file = arg == null ? null : find(JsonParser.parseString(arg).getAsJsonObject().get("path").getAsString());
		if (file == null || file.isDirectory())
		{
			sendError(exchange, 409, "path", file == null ? "not_found" : "not_file");
			return;
		}
		exchange.responseHeaders.put("Dropbox-API-Result", GSON.toJson(metadata(file)));
		exchange.sendFile(file);
	}

	/** The file or folder at a Dropbox path ("" is the root), names compared without case; null if none. */
	private File find(String path) throws IOException
	{
		File current = resolve("");
		for (String name : path.split("/"))
		{
			if (name.isEmpty())
			{
				continue;
			}
			File next = null;
			for (File member : members(current))
			{
				if (member.getName().equalsIgnoreCase(name))
				{
					next = member;
				}
			}
			if (next == null)
			{
				return null;
			}
			current = next;
		}
		return current;
	}

	private JsonObject metadata(File file)
	{
		String display = relativePath(file);
		String lower = display.toLowerCase(Locale.ROOT);
		JsonObject json = new JsonObject();
		json.addProperty(".tag", file.isDirectory() ? "folder" : "file");
		json.addProperty("name", file.getName());
		json.addProperty("id", "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(lower.getBytes(StandardCharsets.UTF_8)));
		json.addProperty("path_lower", lower);
		json.addProperty("path_display", display);
		if (!file.isDirectory())
		{
			String modified = timestamp(file.lastModified());
			json.addProperty("client_modified", modified);
			json.addProperty("server_modified", modified);
			json.addProperty("rev", String.format(Locale.ROOT, "%012x", file.lastModified()));
			json.addProperty("size", file.length());
		}
		return json;
	}

	/** An error answer: {"error_summary": ..., "error": {".tag": tag, tag: {".tag": detail}}}. */
	private static void sendError(Exchange exchange, int status, String tag, String detail) throws IOException
	{
		JsonObject error = new JsonObject();
		error.addProperty(".tag", tag);
		if (detail != null)
		{
			JsonObject inner = new JsonObject();
			inner.addProperty(".tag", detail);
			error.add(tag, inner);
		}
		JsonObject body = new JsonObject();
		body.addProperty("error_summary", tag + "/" + (detail == null ? "" : detail + "/"));
		body.add("error", error);
		exchange.sendJson(status, body);
	}
}
