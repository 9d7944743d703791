/*
 * Normalizes DLNA paths through java.io.File: getPath joins a parent and a child name, extractPath
 * returns a path as File reports it.
 */
package org.telderia.geek.bdviewer.provider.dlna;

import java.io.File;

public final class UpnpUrlHelper {

	public static String getPath(String parentPath, String name) {
		File f = new File(parentPath, name);
		return f.getPath();
	}

	public static String extractPath(String localPath) {
		File f = new File(localPath);
		return f.getPath();
	}

}
