package org.telderia.geek.bdviewer.core.xml;

import java.io.File;

/**
 * Told when an XML import ends.
 */
public interface XmlImporterListener {

	/**
	 * @param importedData
	 *            the file read.
	 */
	void onImportFinished(File importedData);

	void onImportFailed(Throwable error);
}
