// Stand-in for the Google Drive API v2 server (www.googleapis.com/drive/v2), which cannot be
// reached here. It answers the calls that the served google-api-services-drive (v2) client makes
// for provider/drive and library/db/drive over HTTP on 127.0.0.1, on the files of a local folder,
// for one bearer token: about, files (get, list with a query, insert, media download),
// files/{id}/children, files/{id}/parents, and resumable media uploads for insert and update.
// Folders of the local folder are Drive folders, its files are Drive files; file ids are given
// out as files are first seen and hold while the server runs. Nothing is ever in the trash, and
// as a folder holds one file of a name, an insert whose title is taken in its folder writes that
// file.
//
// Setting: the app reaches it when the system property drive.root (DriveHelper) is set to its
// root URL, as getRootUrl() gives it.
//
// Run alone: java -cp <class path> server.DriveApiServer <folder> <token>
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Drive API v2 on a local folder.
 */
public final class DriveApiServer extends FolderApiServer
{
	public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

	private static final String ROOT_ID = "0AStandInRootFolder";

	private static final String API = "/drive/v2/";

	private static final String UPLOAD = "/upload/drive/v2/";

	private static final Map<String, String> MIME_BY_EXTENSION = new HashMap<>();

	static
	{
		String[] pairs = { "zip", "application/zip", "cbz", "application/x-cbz", "cbr", "application/x-cbr", "rar",
				"application/rar", "7z", "application/x-7z-compressed", "tar", "application/x-tar", "pdf", "application/pdf",
				"epub", "application/epub+zip", "djvu", "image/x.djvu", "png", "image/png", "jpg", "image/jpeg", "jpeg",
				"image/jpeg", "gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp", "xml", "text/xml" };
		for (int i = 0; i < pairs.length; i += 2)
		{
			MIME_BY_EXTENSION.put(pairs[i], pairs[i + 1]);
		}
	}

	private final AtomicInteger nextUpload = new AtomicInteger(1);

	/** Resumable upload sessions by upload id: the file to write (relative path), and the bytes received. */
	private final Map<String, String> uploads = new HashMap<>();

	private final Map<String, Long> received = new HashMap<>();

	private DriveApiServer(File root, String token) throws IOException
	{
		super(root, token);
		nameRoot(ROOT_ID);
	}

	/** Starts serving root to the holder of token. */
	public static DriveApiServer start(File root, String token) throws IOException
	{
		return new DriveApiServer(root, token);
	}

	/** The root URL to give the Drive client. */
	public String getRootUrl()
	{
		return "http://" + getAddress() + "/";
	}

	public static void main(String[] args) throws Exception
	{
		DriveApiServer server = start(new File(args[0]), args[1]);
		System.out.println("-D" + "drive.root=" + server.getRootUrl());
		Thread.currentThread().join();
	}

	@Override
	protected void serve(Exchange exchange) throws IOException
	{
		if (!isAuthorized(exchange))
		{
			sendError(exchange, 401, "authError", "Invalid Credentials");
			return;
		}
		String path = exchange.path;
		String method = exchange.method;
		Map<String, String> query = parameters(exchange.rawQuery);
		// A request whose address would be too long comes as a POST that names its method, with
		// its parameters in a form body.
		String override = exchange.requestHeaders.get("X-HTTP-Method-Override");
		if (override != null)
		{
			method = override;
			query.putAll(parameters(new String(exchange.body, StandardCharsets.UTF_8)));
		}
		try
		{
			serve(exchange, path, method, query);
		}
		catch (IllegalArgumentException e)
		{
			sendError(exchange, 400, "invalid", e.getMessage());
		}
	}

	private void serve(Exchange exchange, String path, String method, Map<String, String> query) throws IOException
	{
		if (path.startsWith(UPLOAD))
		{
			upload(exchange, method, path.substring(UPLOAD.length()), query);
			return;
		}
		if (!path.startsWith(API))
		{
			sendError(exchange, 404, "notFound", "Not Found");
			return;
		}
		String[] parts = path.substring(API.length()).split("/");
		if (parts.length == 1 && "about".equals(parts[0]) && "GET".equals(method))
		{
			JsonObject about = new JsonObject();
			about.addProperty("kind", "drive#about");
			about.addProperty("rootFolderId", ROOT_ID);
			exchange.sendJson(200, about);
		}
		else if (parts.length == 1 && "files".equals(parts[0]) && "GET".equals(method))
		{
			listFiles(exchange, query.get("q"));
		}
		else if (parts.length == 1 && "files".equals(parts[0]) && "POST".equals(method))
		{
			JsonObject metadata = exchange.json();
			File created = create(metadata);
			if (created == null)
			{
				sendError(exchange, 404, "notFound", "Parent not found");
			}
			else
			{
				exchange.sendJson(200, file(exchange, created));
			}
		}
		else if (parts.length >= 2 && "files".equals(parts[0]))
		{
			File file = byId(parts[1]);
			if (file == null)
			{
				sendError(exchange, 404, "notFound", "File not found: " + parts[1]);
			}
			else if (parts.length == 2 && "GET".equals(method))
			{
				if ("media".equals(query.get("alt")) && file.isFile())
				{
					exchange.sendFile(file);
				}
				else
				{
					exchange.sendJson(200, file(exchange, file));
				}
			}
			else if (parts.length == 3 && "children".equals(parts[2]) && "GET".equals(method))
			{
				listChildren(exchange, file, query.get("q"));
			}
			else if (parts.length == 3 && "parents".equals(parts[2]) && "GET".equals(method))
			{
				JsonObject list = new JsonObject();
				list.addProperty("kind", "drive#parentList");
				list.add("items", parents(file));
				exchange.sendJson(200, list);
			}
			else
			{
				sendError(exchange, 404, "notFound", "Not Found");
			}
		}
		else
		{
			sendError(exchange, 404, "notFound", "Not Found");
		}
	}

	private void listFiles(Exchange exchange, String q) throws IOException
	{
		Query query = q == null ? null : new Query(q);
		JsonArray items = new JsonArray();
		List<File> all = new ArrayList<>();
		collect(resolve(""), all);
		for (File file : all)
		{
			if (query == null || query.matches(fields(file), parentIds(file)))
			{
				items.add(file(exchange, file));
			}
		}
		JsonObject list = new JsonObject();
		list.addProperty("kind", "drive#fileList");
		list.add("items", items);
		exchange.sendJson(200, list);
	}

	private void listChildren(Exchange exchange, File folder, String q) throws IOException
	{
		Query query = q == null ? null : new Query(q);
		JsonArray items = new JsonArray();
		if (folder.isDirectory())
		{
			for (File member : members(folder))
			{
				if (query == null || query.matches(fields(member), parentIds(member)))
				{
					JsonObject child = new JsonObject();
					child.addProperty("kind", "drive#childReference");
					child.addProperty("id", idOf(member));
					items.add(child);
				}
			}
		}
		JsonObject list = new JsonObject();
		list.addProperty("kind", "drive#childList");
		list.add("items", items);
		exchange.sendJson(200, list);
	}

	/**
	 * Resumable uploads: POST files (a new file) or PUT files/{id} (new content) with the metadata
	 * opens a session whose address is sent back in Location; PUTs of the content to it, whole or
	 * in ranges, write the file.
	 */
	private void upload(Exchange exchange, String method, String rest, Map<String, String> query) throws IOException
	{
		String session = query.get("upload_id");
		if (session != null)
		{
			String target;
			synchronized (this.uploads)
			{
				target = this.uploads.get(session);
			}
			if (target == null || !"PUT".equals(method))
			{
				sendError(exchange, 404, "notFound", "No upload session " + session);
				return;
			}
			receive(exchange, session, resolve(target));
			return;
		}
		if (!"resumable".equals(query.get("uploadType")))
		{
			sendError(exchange, 400, "badRequest", "Only resumable uploads are served");
			return;
		}
		File target;
		if ("files".equals(rest) && "POST".equals(method))
		{
			target = create(exchange.json());
		}
		else if (rest.startsWith("files/") && "PUT".equals(method))
		{
			target = byId(rest.substring("files/".length()));
			// the metadata of an update is not kept
		}
		else
		{
			sendError(exchange, 404, "notFound", "Not Found");
			return;
		}
		if (target == null || target.isDirectory())
		{
			sendError(exchange, 404, "notFound", "File not found");
			return;
		}
		String session2 = "u" + this.nextUpload.getAndIncrement();
		synchronized (this.uploads)
		{
			this.uploads.put(session2, relativePath(target));
		}
		String host = exchange.requestHeaders.get("Host");
		exchange.responseHeaders.put("Location", "http://" + host + UPLOAD + "files?uploadType=resumable&upload_id=" + session2);
		exchange.send(200, null, new byte[0]);
	}

	/** One PUT of content: "Content-Range: bytes first-last/total"; 308 until the last byte came. */
	private void receive(Exchange exchange, String session, File target) throws IOException
	{
		byte[] content = exchange.body;
		String range = exchange.requestHeaders.get("Content-Range");
		long first = 0;
		long total = content.length;
		synchronized (this.uploads)
		{
			Long sofar = this.received.get(session);
			if (range != null && range.startsWith("bytes "))
			{
				String[] span = range.substring("bytes ".length()).split("/");
				total = span[1].equals("*") ? -1 : Long.parseLong(span[1]);
				// "bytes */total" asks what came so far
				first = span[0].equals("*") ? (sofar == null ? 0 : sofar) : Long.parseLong(span[0].split("-")[0]);
			}
			if (!(range != null && range.startsWith("bytes *")))
			{
				try (RandomAccessFile out = new RandomAccessFile(target, "rw"))
				{
					if (first == 0)
					{
						out.setLength(0);
					}
					out.seek(first);
					out.write(content);
				}
			}
			else
			{
				content = new byte[0];
			}
			this.received.put(session, first + content.length);
		}
		long got = first + content.length;
		if (total >= 0 && got < total)
		{
			if (got > 0)
			{
				exchange.responseHeaders.put("Range", "bytes=0-" + (got - 1));
			}
			exchange.send(308, null, new byte[0]);
			return;
		}
		synchronized (this.uploads)
		{
			this.uploads.remove(session);
			this.received.remove(session);
		}
		exchange.sendJson(200, file(exchange, target));
	}

	/**
	 * Makes the file or folder that insert metadata describes (title, mimeType, parents; no parent
	 * is the root), empty. Null when the parent is not a folder.
	 */
	private File create(JsonObject metadata) throws IOException
	{
		File parent = resolve("");
		JsonElement parents = metadata.get("parents");
		if (parents != null && parents.getAsJsonArray().size() > 0)
		{
			parent = byId(parents.getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString());
		}
		if (parent == null || !parent.isDirectory())
		{
			return null;
		}
		String title = metadata.has("title") ? metadata.get("title").getAsString() : "Untitled";
		File file = new File(parent, title);
		if (metadata.has("mimeType") && FOLDER_MIME.equals(metadata.get("mimeType").getAsString()))
		{
			file.mkdir();
		}
		else if (!file.exists())
		{
			file.createNewFile();
		}
		return file;
	}

	private void collect(File folder, List<File> all)
	{
		for (File member : members(folder))
		{
			all.add(member);
			if (member.isDirectory())
			{
				collect(member, all);
			}
		}
	}

	private String idOf(File file)
	{
		return idOf(file, "1StandIn");
	}

	/** The file of an id ("root" is the root folder), null when it is unknown or gone. */
	@Override
	protected File byId(String id) throws IOException
	{
		return super.byId("root".equals(id) ? ROOT_ID : id);
	}

	private JsonArray parents(File file)
	{
		JsonArray parents = new JsonArray();
		if (!relativePath(file).isEmpty())
		{
			File parent = file.getParentFile();
			JsonObject reference = new JsonObject();
			reference.addProperty("kind", "drive#parentReference");
			reference.addProperty("id", idOf(parent));
			reference.addProperty("isRoot", relativePath(parent).isEmpty());
			parents.add(reference);
		}
		return parents;
	}

	private List<String> parentIds(File file)
	{
		List<String> ids = new ArrayList<>();
		for (JsonElement parent : parents(file))
		{
			ids.add(parent.getAsJsonObject().get("id").getAsString());
		}
		return ids;
	}

	private static String extension(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private static String mimeType(File file)
	{
		if (file.isDirectory())
		{
			return FOLDER_MIME;
		}
		String mime = MIME_BY_EXTENSION.get(extension(file));
		return mime == null ? "application/octet-stream" : mime;
	}

	/** The values a query can test. */
	private Map<String, String> fields(File file)
	{
		Map<String, String> fields = new HashMap<>();
		fields.put("title", relativePath(file).isEmpty() ? "My Drive" : file.getName());
		fields.put("mimeType", mimeType(file));
		fields.put("fileExtension", file.isDirectory() ? "" : extension(file));
		fields.put("trashed", "false");
		return fields;
	}

	/** The Drive v2 File resource of a file or folder. */
	private JsonObject file(Exchange exchange, File file)
	{
		String id = idOf(file);
		Map<String, String> fields = fields(file);
		JsonObject json = new JsonObject();
		json.addProperty("kind", "drive#file");
		json.addProperty("id", id);
		json.addProperty("title", fields.get("title"));
		json.addProperty("mimeType", fields.get("mimeType"));
		JsonObject labels = new JsonObject();
		labels.addProperty("trashed", false);
		json.add("labels", labels);
		json.addProperty("modifiedDate", timestamp(file.lastModified()).replace("Z", ".000Z"));
		json.add("parents", parents(file));
		if (!file.isDirectory())
		{
			json.addProperty("fileExtension", fields.get("fileExtension"));
			json.addProperty("fileSize", Long.toString(file.length()));
			json.addProperty("downloadUrl", "http://" + exchange.requestHeaders.get("Host") + API + "files/" + id
					+ "?alt=media");
		}
		return json;
	}

	/** The parameters of a query or form: name=value pairs joined by '&', URL-encoded. */
	private static Map<String, String> parameters(String raw)
	{
		Map<String, String> query = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty())
		{
			for (String pair : raw.split("&"))
			{
				int equals = pair.indexOf('=');
				String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
				String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
				query.put(name, value);
			}
		}
		return query;
	}

	private static void sendError(Exchange exchange, int code, String reason, String message) throws IOException
	{
		JsonObject error = new JsonObject();
		error.addProperty("domain", "global");
		error.addProperty("reason", reason);
		error.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject inner = new JsonObject();
		inner.add("errors", errors);
		inner.addProperty("code", code);
		inner.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", inner);
		exchange.sendJson(code, body);
	}

	/**
	 * A Drive v2 search query: comparisons (field = 'v', field != 'v', field contains 'v',
	 * trashed = false, 'id' in parents) joined by and, or, not and parentheses.
	 */
	private static final class Query
	{
		private final List<String> tokens = new ArrayList<>();

		private int position;

		private Map<String, String> fields;

		private List<String> parents;

		Query(String text)
		{
			int i = 0;
			while (i < text.length())
			{
				char c = text.charAt(i);
				if (Character.isWhitespace(c))
				{
					i++;
				}
				else if (c == '\'')
				{
					StringBuilder value = new StringBuilder("'");
					i++;
					while (i < text.length() && text.charAt(i) != '\'')
					{
						if (text.charAt(i) == '\\' && i + 1 < text.length())
						{
							i++;
						}
						value.append(text.charAt(i++));
					}
					i++;
					this.tokens.add(value.toString());
				}
				else if (c == '(' || c == ')' || c == '=')
				{
					this.tokens.add(String.valueOf(c));
					i++;
				}
				else if (c == '!' && i + 1 < text.length() && text.charAt(i + 1) == '=')
				{
					this.tokens.add("!=");
					i += 2;
				}
				else
				{
					int start = i;
					while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'))
					{
						i++;
					}
					if (start == i)
					{
						throw new IllegalArgumentException("Invalid query: " + text);
					}
					this.tokens.add(text.substring(start, i));
				}
			}
		}

		synchronized boolean matches(Map<String, String> fields, List<String> parents)
		{
			this.fields = fields;
			this.parents = parents;
			this.position = 0;
			boolean result = or();
			if (this.position != this.tokens.size())
			{
				throw new IllegalArgumentException("Invalid query near " + this.tokens.get(this.position));
			}
			return result;
		}

		private boolean or()
		{
			boolean result = and();
			while (accept("or"))
			{
				result |= and();
			}
			return result;
		}

		private boolean and()
		{
			boolean result = unary();
			while (accept("and"))
			{
				result &= unary();
			}
			return result;
		}

		private boolean unary()
		{
			if (accept("not"))
			{
				return !unary();
			}
			if (accept("("))
			{
				boolean result = or();
				expect(")");
				return result;
			}
			String left = next();
			if (left.startsWith("'"))
			{
				expect("in");
				expect("parents");
				return this.parents.contains(left.substring(1));
			}
			String operator = next();
			String right = next();
			String value = right.startsWith("'") ? right.substring(1) : right;
			String actual = this.fields.get(left);
			if (actual == null)
			{
				throw new IllegalArgumentException("Unknown field in query: " + left);
			}
			switch (operator)
			{
			case "=":
				return actual.equals(value);
			case "!=":
				return !actual.equals(value);
			case "contains":
				return actual.contains(value);
			default:
				throw new IllegalArgumentException("Unknown operator in query: " + operator);
			}
		}

		private boolean accept(String token)
		{
			if (this.position < this.tokens.size() && this.tokens.get(this.position).equals(token))
			{
				this.position++;
				return true;
			}
			return false;
		}

		private void expect(String token)
		{
			if (!accept(token))
			{
				throw new IllegalArgumentException("Expected " + token + " in query");
			}
		}

		private String next()
		{
			if (this.position >= this.tokens.size())
			{
				throw new IllegalArgumentException("Query ends too early");
			}
			return this.tokens.get(this.position++);
		}
	}
}
