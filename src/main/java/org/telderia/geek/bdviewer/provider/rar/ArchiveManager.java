/*
 * Lazily opens one RAR archive and caches its headers in two lists: stored order, which solid
 * decoding needs to find an entry's position, and a name-sorted copy that 1-based entry numbers
 * index into. Every method synchronizes on the manager, and the entry extraction code locks the
 * same object. clear closes the archive and drops both lists, so the next call reopens the archive
 * and reads its headers again.
 */
package org.telderia.geek.bdviewer.provider.rar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class ArchiveManager {

	private final File archiveFile;
	private Archive currentArchive;
	private List<FileHeader> currentSortedHeaderList;
	private List<FileHeader> currentAllHeaderList;

	private static final Logger LOG = LoggerBuilder.getLogger(ArchiveManager.class.getName());

	public ArchiveManager(final File archiveFile) {
		this.archiveFile = archiveFile;
	}

	public synchronized Archive getArchive() {
		if (currentArchive == null) {
			try {
				// On failure the field stays null, so each later call tries to open the archive
				// again.
				currentArchive = new Archive(archiveFile);
			} catch (Throwable e) {
				LOG.error("Unable to open rar file : " + archiveFile.getPath(), e);
			}
		}

		return currentArchive;
	}

	public synchronized void clear() {
		if (currentArchive != null) {
			try {
				currentArchive.close();
			} catch (Throwable e) {
				LOG.error("Unable to close rar file : " + archiveFile.getPath(), e);
			}
			currentArchive = null;
			currentSortedHeaderList = null;
			currentAllHeaderList = null;
		}
	}

	public synchronized List<FileHeader> getAllEntries() {
		if (currentAllHeaderList == null) {
			final Archive archive = getArchive();
			List<FileHeader> allHeader;
			if (archive != null) {
				allHeader = archive.getFileHeaders();
			} else {
				// An archive that cannot be opened yields empty lists, so any later getTargetEntry
				// call throws IndexOutOfBoundsException.
				allHeader = Collections.emptyList();
			}
			// The copy is taken before sorting so that the stored-order list survives; the sort
			// then reorders the archive's own header list in place.
			currentAllHeaderList = new ArrayList<FileHeader>(allHeader);
			Collections.sort(allHeader, RarProviderEntry.COMPARATOR);

			currentSortedHeaderList = allHeader;
		}

		return currentAllHeaderList;
	}

	public synchronized FileHeader getTargetEntry(final int index) {
		if (currentSortedHeaderList == null) {
			getAllEntries();
		}
		// Numbers are 1-based: 1 gives the first header by name.
		return currentSortedHeaderList.get(index - 1);
	}

	public synchronized int getSolidindex(final FileHeader fileHeader) {
		if (currentSortedHeaderList == null) {
			getAllEntries();
		}
		// Returns -1 when the header is not in the list.
		return currentAllHeaderList.indexOf(fileHeader);
	}

}
