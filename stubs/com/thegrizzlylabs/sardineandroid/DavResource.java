// Stand-in for the WebDAV resource class of the sardine-android library (served by no registry
// this project can use): only the calls that provider/webdav/WebDavProvider makes.
package com.thegrizzlylabs.sardineandroid;

import java.net.URI;

/**
 * One response of a PROPFIND multistatus answer.
 */
public class DavResource
{
	private final URI href;
	private final boolean directory;
	private final Long contentLength;

	/**
	 * @param href the href of the response, as the server sent it (still percent-encoded)
	 * @param directory whether its resourcetype holds a collection
	 * @param contentLength its getcontentlength, -1 when the server gave none
	 */
	public DavResource(URI href, boolean directory, Long contentLength)
	{
		this.href = href;
		this.directory = directory;
		this.contentLength = contentLength;
	}

	public URI getHref()
	{
		return href;
	}

	public boolean isDirectory()
	{
		return directory;
	}

	/**
	 * @return the size in bytes, -1 when unknown (collections mostly)
	 */
	public Long getContentLength()
	{
		return contentLength;
	}
}
