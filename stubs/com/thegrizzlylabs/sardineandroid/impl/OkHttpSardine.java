// Stand-in for the OkHttp based WebDAV client of the sardine-android library (served by no
// registry this project can use): only the calls that provider/webdav/WebDavProvider makes.
// PROPFIND listings and GET downloads go through OkHttp; the multistatus answer is read with the
// platform's DOM parser.
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WebDAV client over an OkHttp client.
 */
public class OkHttpSardine implements Sardine
{
	private static final String DAV_NS = "DAV:";
	private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");
	/** Asks only for the two properties that a listing reads. */
	private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontentlength/></d:prop></d:propfind>";

	private final OkHttpClient baseClient;
	private OkHttpClient client;

	public OkHttpSardine(OkHttpClient client)
	{
		this.baseClient = client;
		this.client = client;
	}

	/**
	 * Answers the server's authentication challenge (HTTP 401) with Basic credentials. A null
	 * login sends none.
	 */
	public void setCredentials(final String login, final String password)
	{
		if (login == null)
		{
			client = baseClient;
			return;
		}
		final String credential = Credentials.basic(login, password == null ? "" : password);
		client = baseClient.newBuilder().authenticator(new Authenticator()
		{
			@Override
			public Request authenticate(Route route, Response response)
			{
				// Already refused with these credentials: give up rather than loop.
				if (credential.equals(response.request().header("Authorization")))
				{
					return null;
				}
				return response.request().newBuilder().header("Authorization", credential).build();
			}
		}).build();
	}

	@Override
	public List<DavResource> list(String url) throws IOException
	{
		// The listing asks, with Depth 1, for resourcetype and getcontentlength only, whereas the
		// library's list(url) sends an allprop PROPFIND; each resource built below therefore
		// carries just its href, whether it is a collection, and its length, which is -1 when the
		// length is absent or not a number.
		Request request = new Request.Builder().url(url).header("Depth", "1")
				.method("PROPFIND", RequestBody.create(XML, PROPFIND_BODY)).build();
		try (Response response = client.newCall(request).execute())
		{
			check(response, url);
			ResponseBody body = response.body();
			if (body == null)
			{
				throw new IOException("Empty PROPFIND answer for " + url);
			}
			try (InputStream in = body.byteStream())
			{
				return parseMultistatus(in);
			}
		}
	}

	@Override
	public InputStream get(String url) throws IOException
	{
		Request request = new Request.Builder().url(url).get().build();
		Response response = client.newCall(request).execute();
		try
		{
			check(response, url);
		}
		catch (IOException e)
		{
			response.close();
			throw e;
		}
		// Closing the stream closes the answer.
		return response.body().byteStream();
	}

	private static void check(Response response, String url) throws IOException
	{
		if (!response.isSuccessful())
		{
			throw new IOException("WebDAV request failed for " + url + ": " + response.code() + " " + response.message());
		}
	}

	private static List<DavResource> parseMultistatus(InputStream in) throws IOException
	{
		Document document;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("Unreadable PROPFIND answer", e);
		}

		List<DavResource> resources = new ArrayList<DavResource>();
		for (Element response : children(document.getDocumentElement(), "response"))
		{
			Element href = child(response, "href");
			Element status = child(response, "status");
			if (href == null || (status != null && !isOk(status)))
			{
				continue;
			}
			boolean directory = false;
			long contentLength = -1;
			for (Element propstat : children(response, "propstat"))
			{
				Element propstatStatus = child(propstat, "status");
				Element prop = child(propstat, "prop");
				if (prop == null || (propstatStatus != null && !isOk(propstatStatus)))
				{
					continue;
				}
				Element resourceType = child(prop, "resourcetype");
				if (resourceType != null && child(resourceType, "collection") != null)
				{
					directory = true;
				}
				Element length = child(prop, "getcontentlength");
				if (length != null && length.getTextContent().trim().length() > 0)
				{
					try
					{
						contentLength = Long.parseLong(length.getTextContent().trim());
					}
					catch (NumberFormatException e)
					{
						contentLength = -1;
					}
				}
			}
			resources.add(new DavResource(toUri(href.getTextContent().trim()), directory, Long.valueOf(contentLength)));
		}
		return resources;
	}

	/** A status such as "HTTP/1.1 200 OK" tells a success by its 2xx code. */
	private static boolean isOk(Element status)
	{
		String[] parts = status.getTextContent().trim().split("\\s+");
		return parts.length > 1 && parts[1].startsWith("2");
	}

	/**
	 * Hrefs come percent-encoded; one that is not (a space, say) is encoded here rather than
	 * dropped.
	 */
	private static URI toUri(String href) throws IOException
	{
		try
		{
			return new URI(href);
		}
		catch (URISyntaxException e)
		{
			try
			{
				if (href.startsWith("http://") || href.startsWith("https://"))
				{
					URL url = new URL(href);
					return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
				}
				return new URI(null, null, href, null);
			}
			catch (URISyntaxException e2)
			{
				throw new IOException("Invalid href in PROPFIND answer: " + href, e2);
			}
		}
	}

	private static List<Element> children(Element parent, String localName)
	{
		List<Element> res = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && DAV_NS.equals(node.getNamespaceURI())
					&& localName.equals(node.getLocalName()))
			{
				res.add((Element)node);
			}
		}
		return res;
	}

	private static Element child(Element parent, String localName)
	{
		List<Element> res = children(parent, localName);
		return res.isEmpty() ? null : res.get(0);
	}
}
