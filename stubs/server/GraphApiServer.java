// Stand-in for the OneDrive part of Microsoft Graph (graph.microsoft.com/v1.0), which cannot be
// reached here. It answers the calls that the served microsoft-graph 1.9.0 client makes for
// provider/skydrive (me/drive/root, me/drive/items/{id}, their children and content) over HTTP on
// 127.0.0.1, on the files of a local folder, for one bearer token. As on OneDrive, content is
// answered with a redirect to a pre-authenticated download address. Item ids are given out as
// items are first seen and hold while the server runs.
//
// Setting: the app reaches it when the system property onedrive.root (SkydriveHelper) is set to
// its service root, as getServiceRoot() gives it.
//
// Run alone: java -cp <class path> server.GraphApiServer <folder> <token>
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Microsoft Graph's drive items on a local folder.
 */
public final class GraphApiServer extends FolderApiServer
{
	private static final String VERSION = "/v1.0";

	private static final String DRIVE = VERSION + "/me/drive/";

	private static final String DOWNLOAD = "/download/";

	private static final String DRIVE_ID = "standin";

	/** Pre-authenticated downloads: relative path by secret. */
	private final Map<String, String> downloads = new HashMap<>();

	private GraphApiServer(File root, String token) throws IOException
	{
		super(root, token);
	}

	/** Starts serving root to the holder of token. */
	public static GraphApiServer start(File root, String token) throws IOException
	{
		return new GraphApiServer(root, token);
	}

	/** The service root to give the Graph client. */
	public String getServiceRoot()
	{
		return "http://" + getAddress() + VERSION;
	}

	public static void main(String[] args) throws Exception
	{
		GraphApiServer server = start(new File(args[0]), args[1]);
		System.out.println("-D" + "onedrive.root=" + server.getServiceRoot());
		Thread.currentThread().join();
	}

	@Override
	protected void serve(Exchange exchange) throws IOException
	{
		String path = exchange.path;
		if (path.startsWith(DOWNLOAD))
		{
			String target;
			synchronized (this)
			{
				target = this.downloads.get(path.substring(DOWNLOAD.length()));
			}
			File file = target == null ? null : resolve(target);
			if (file == null || !file.isFile())
			{
				sendError(exchange, 404, "itemNotFound", "The resource could not be found.");
			}
			else
			{
				exchange.sendFile(file);
			}
			return;
		}
		if (!isAuthorized(exchange))
		{
			sendError(exchange, 401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
			return;
		}
		if (!"GET".equals(exchange.method) || !path.startsWith(DRIVE))
		{
			sendError(exchange, 400, "BadRequest", "Unsupported request.");
			return;
		}
		// root, root/children, root/content, items/{id}, items/{id}/children, items/{id}/content
		String[] parts = path.substring(DRIVE.length()).split("/");
		File item;
		int next;
		if ("root".equals(parts[0]))
		{
			item = resolve("");
			next = 1;
		}
		else if ("items".equals(parts[0]) && parts.length > 1)
		{
			item = byId(parts[1]);
			next = 2;
		}
		else
		{
			sendError(exchange, 400, "BadRequest", "Unsupported request.");
			return;
		}
		if (item == null)
		{
			sendError(exchange, 404, "itemNotFound", "The resource could not be found.");
		}
		else if (parts.length == next)
		{
			exchange.sendJson(200, item(item));
		}
		else if (parts.length == next + 1 && "children".equals(parts[next]))
		{
			JsonArray value = new JsonArray();
			if (item.isDirectory())
			{
				for (File member : members(item))
				{
					value.add(item(member));
				}
			}
			JsonObject page = new JsonObject();
			page.add("value", value);
			exchange.sendJson(200, page);
		}
		else if (parts.length == next + 1 && "content".equals(parts[next]) && item.isFile())
		{
			exchange.responseHeaders.put("Location", "http://" + getAddress() + DOWNLOAD + downloadSecret(item));
			exchange.send(302, null, new byte[0]);
		}
		else
		{
			sendError(exchange, 400, "BadRequest", "Unsupported request.");
		}
	}

	private synchronized String downloadSecret(File file)
	{
		String secret = UUID.randomUUID().toString();
		this.downloads.put(secret, relativePath(file));
		return secret;
	}

	private String idOf(File file)
	{
		return idOf(file, "5TANDIN!");
	}

	/** The driveItem resource of a file or folder. */
	private JsonObject item(File file)
	{
		String path = relativePath(file);
		JsonObject json = new JsonObject();
		json.addProperty("id", idOf(file));
		json.addProperty("name", path.isEmpty() ? "root" : file.getName());
		json.addProperty("size", file.isDirectory() ? 0 : file.length());
		String modified = timestamp(file.lastModified());
		json.addProperty("createdDateTime", modified);
		json.addProperty("lastModifiedDateTime", modified);
		// the root's parent reference names only its drive
		JsonObject reference = new JsonObject();
		reference.addProperty("driveId", DRIVE_ID);
		reference.addProperty("driveType", "personal");
		if (path.isEmpty())
		{
			json.add("root", new JsonObject());
		}
		else
		{
			File parent = file.getParentFile();
			reference.addProperty("id", idOf(parent));
			reference.addProperty("path", "/drive/root:" + relativePath(parent));
		}
		json.add("parentReference", reference);
		if (file.isDirectory())
		{
			JsonObject folder = new JsonObject();
			folder.addProperty("childCount", members(file).length);
			json.add("folder", folder);
		}
		else
		{
			JsonObject facet = new JsonObject();
			String mime = URLConnection.guessContentTypeFromName(file.getName());
			facet.addProperty("mimeType", mime == null ? "application/octet-stream" : mime);
			json.add("file", facet);
		}
		return json;
	}

	private static void sendError(Exchange exchange, int status, String code, String message) throws IOException
	{
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		exchange.sendJson(status, body);
	}
}
