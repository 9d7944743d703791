// Stand-in for the WebDAV client interface of the sardine-android library (served by no registry
// this project can use): only the calls that provider/webdav/WebDavProvider makes.
package com.thegrizzlylabs.sardineandroid;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A WebDAV client.
 */
public interface Sardine
{
	/**
	 * Lists a collection and its direct members (PROPFIND, Depth 1). The first resource is
	 * usually the collection itself.
	 *
	 * @param url the full URL of the collection
	 * @return one resource for each response of the multistatus answer
	 * @throws IOException when the request fails or the server answers with an error
	 */
	List<DavResource> list(String url) throws IOException;

	/**
	 * Downloads a resource (GET). The caller closes the stream.
	 *
	 * @param url the full URL of the resource
	 * @return the body of the answer
	 * @throws IOException when the request fails or the server answers with an error
	 */
	InputStream get(String url) throws IOException;
}
