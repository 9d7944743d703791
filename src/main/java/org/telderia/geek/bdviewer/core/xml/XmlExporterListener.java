package org.telderia.geek.bdviewer.core.xml;

import java.io.File;

/**
 * Told when an XML export ends.
 */
public interface XmlExporterListener {

	/**
	 * @param exportedData
	 *            the file written.
	 */
	void onExportFinished(File exportedData);

	void onExportFailed(Throwable error);
}
