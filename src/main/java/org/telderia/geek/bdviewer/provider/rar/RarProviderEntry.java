/*
 * Represents one entry of a RAR archive, identified by its 1-based position in the
 * ArchiveManager's sorted list, and extracts it either to a cached file or into a byte array.
 * Solid archives must be decoded in stored order, so a per-manager counter records how far
 * decoding has got. Extraction decodes the skipped entries into a discarding stream before the
 * target, then moves the counter past it. Both extraction paths lock the ArchiveManager, which
 * keeps header lookups, the counter and archive reads consistent for each archive.
 */
package org.telderia.geek.bdviewer.provider.rar;

import android.app.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.provider.DownloadListener;
import org.telderia.geek.bdviewer.provider.FileHelper;
import org.telderia.geek.bdviewer.provider.ProviderEntry;

public final class RarProviderEntry implements ProviderEntry {

	private final String archivePath;
	private final ArchiveManager rarManager;
	private final String cacheRoot;
	/**
	 * 1-based position in the manager's name-sorted header list; every header lookup passes it to
	 * getTargetEntry.
	 */
	private final int desiredIndex;
	/**
	 * After an OutOfMemoryError, retries 1 to 5 only force a GC and retries 6 to 10 also close the
	 * archive; a failure at retry 10 is rethrown, so there are at most 11 attempts.
	 */
	private static final int MAX_EXTRACT_RETRY = 5;
	private static final int MAX_EXTRACT_RETRY_CLEAR = 10;
	private static final String RAR_FOLDER = "Rar";

	private static final Logger LOG = LoggerBuilder.getLogger(RarProviderEntry.class.getName());
	public static final Comparator<FileHeader> COMPARATOR = new RarProvider.RarEntryComparator();
	public static final String FILE_SEPARATOR_1 = "/";
	public static final String FILE_SEPARATOR_2 = "\\";
	public static final String SEPARATOR = File.separator;

	private static final NullOut nullOut = new NullOut();

	/**
	 * Archive-order index just past the last entry decoded from a solid archive, kept per archive.
	 */
	private static final Map<ArchiveManager, AtomicInteger> nextEntryIndexes = new WeakHashMap<ArchiveManager, AtomicInteger>();

	/**
	 * Returns the manager's counter, creating it at 0 on first use. The map lock guards the
	 * WeakHashMap, which is not synchronized, and weak keys drop a counter once its manager
	 * becomes unreachable; ArchiveManager does not override equals, so keys match by identity.
	 */
	private static AtomicInteger getNextEntryIndex(final ArchiveManager rarManager) {
		synchronized (nextEntryIndexes) {
			AtomicInteger index = nextEntryIndexes.get(rarManager);
			if (index == null) {
				index = new AtomicInteger();
				nextEntryIndexes.put(rarManager, index);
			}
			return index;
		}
	}

	/**
	 * Truncating to zero also moves the file position back to 0, so a retry rewrites the entry
	 * from the start rather than appending after partial data. Streams of other types are left as
	 * they are.
	 */
	private static void discardPartialOutput(final OutputStream out) {
		if (out instanceof FileOutputStream) {
			try {
				((FileOutputStream) out).getChannel().truncate(0);
			} catch (IOException e) {
				throw new IllegalStateException("Unable to reset output", e);
			}
		}
	}

	public RarProviderEntry(final String archivePath, final ArchiveManager rarManager, final String cacheRoot, final int desiredIndex) {
		this.archivePath = archivePath;
		this.rarManager = rarManager;
		this.cacheRoot = cacheRoot;
		this.desiredIndex = desiredIndex;
	}

	public String getLocalPath() {
		return getLocalPath((LibraryProgressItem) null);
	}

	public String getLocalPath(final ProgressDialog dialog) {
		return getLocalPath();
	}

	/**
	 * The progress item is ignored. The file is cached at cacheRoot/Rar/<archive file
	 * name>/<flattened entry name> and extracted only when missing; null is returned if it still
	 * does not exist or if any step throws.
	 */
	public String getLocalPath(final LibraryProgressItem item) {
		final String entryPath = getPath();
		String result = null;
		try {
			File target = new File(cacheRoot + SEPARATOR + RAR_FOLDER);
			if (!target.exists()) {
				target.mkdirs();
			}
			final String parent = getParent();
			target = new File(target, parent);
			if (!target.exists()) {
				target.mkdirs();
			}

			final File file = new File(target, getInternalName());
			if (!FileHelper.exists(file)) {
				extract(rarManager, file, entryPath, desiredIndex);
			}

			if (FileHelper.exists(file)) {
				result = file.getAbsolutePath();
			}
		} catch (Throwable e) {
			LOG.error("Unable to unrar file: " + entryPath, e);
		}

		return result;
	}

	public String getLocalPathForThumbnail() {
		return getLocalPathForThumbnail(null);
	}

	public String getLocalPathForThumbnail(final LibraryProgressItem item) {
		return getLocalPath();
	}

	public String getLocalPathForCover() {
		return getLocalPathForThumbnail();
	}

	public String getLocalPathForCover(final LibraryProgressItem item) {
		return getLocalPathForThumbnail(item);
	}

	private static String getName(final FileHeader fileHeader) {
		String filename = RarProvider.getEntryName(fileHeader);

		if (filename != null) {
			// getEntryName has already replaced both separators, so these searches find nothing
			// and the result equals getInternalName.
			int index = filename.lastIndexOf(FILE_SEPARATOR_1);
			if (index >= 0) {
				filename = filename.substring(index + 1);
			}

			index = filename.lastIndexOf(FILE_SEPARATOR_2);
			if (index >= 0) {
				filename = filename.substring(index + 1);
			}
		}

		final File file = new File(filename);

		return file.getName();
	}

	public String getName() {
		return getName(rarManager.getTargetEntry(desiredIndex));
	}

	public String getInternalName() {
		return RarProvider.getEntryName(rarManager.getTargetEntry(desiredIndex));
	}

	public String getParent() {
		final File file = new File(archivePath);
		return file.getName();
	}

	public String getPath() {
		return RarProvider.getEntryName(rarManager.getTargetEntry(desiredIndex));
	}

	public boolean isFile() {
		return !isFolder();
	}

	public boolean isFolder() {
		return rarManager.getTargetEntry(desiredIndex).isDirectory();
	}

	public long getSize() {
		return 0;
	}

	/**
	 * Assumes the other entry is a RarProviderEntry, since any other ProviderEntry throws
	 * ClassCastException; entries from different archives compare by name alone.
	 */
	public int compareTo(final ProviderEntry arg0) {
		final FileHeader fileHeader1 = rarManager.getTargetEntry(desiredIndex);
		final RarProviderEntry rarFile2 = (RarProviderEntry) arg0;
		final FileHeader fileHeader2 = rarFile2.rarManager.getTargetEntry(rarFile2.desiredIndex);
		return COMPARATOR.compare(fileHeader1, fileHeader2);
	}

	/**
	 * Existence is checked again under the manager lock, because another thread may have extracted
	 * the same entry while this one waited. Writing to a temp file and then renaming it keeps a
	 * half-written entry from appearing under the final name; failures are only logged.
	 */
	private static void extract(final ArchiveManager rarManager, final File destinationFile, final String entryPath, final int desiredEntryIndex) {
		synchronized (rarManager) {
			OutputStream out = null;
			try {
				if (!FileHelper.exists(destinationFile)) {
					final File tmpFile = FileHelper.getTempFileForDownload(destinationFile);
					out = new FileOutputStream(tmpFile);
					extract(rarManager, out, desiredEntryIndex, 0);
					out.close();
					tmpFile.renameTo(destinationFile);
				}
			} catch (Throwable e) {
				LOG.error("Unable to unrar file: " + entryPath, e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						LOG.error("Unable to close unrar file: " + entryPath, e);
					}
				}
			}
		}
	}

	/**
	 * The caller must hold the manager lock. For a solid archive with the counter at 3 and the
	 * target at stored position 8, positions 3 to 7 are decoded into nullOut, then the target is
	 * decoded, and the counter is set to 9.
	 */
	private static void extract(final ArchiveManager rarManager, final OutputStream out, final int desiredEntryIndex, final int deci)
			throws RarException {
		try {
			final Archive archive = rarManager.getArchive();
			final FileHeader fileHeader = rarManager.getTargetEntry(desiredEntryIndex);
			if (archive.getMainHeader().isSolid()) {
				final List<FileHeader> allEntries = rarManager.getAllEntries();
				final int targetIndex = rarManager.getSolidindex(fileHeader);
				final AtomicInteger current = getNextEntryIndex(rarManager);
				extractToNull(archive, allEntries, current.get(), targetIndex);
				archive.extractFile(fileHeader, out);
				current.set(targetIndex + 1);
			} else {
				archive.extractFile(fileHeader, out);
			}
		} catch (OutOfMemoryError e) {
			getNextEntryIndex(rarManager).set(0);
			discardPartialOutput(out);
			if (deci < MAX_EXTRACT_RETRY) {
				CoreHelper.forceMemoryGc();
				extract(rarManager, out, desiredEntryIndex, deci + 1);
			} else {
				if (deci < MAX_EXTRACT_RETRY_CLEAR) {
					CoreHelper.forceMemoryGc();
					// Closing the archive makes the retry reopen it and read all headers again.
					rarManager.clear();
					extract(rarManager, out, desiredEntryIndex, deci + 1);
				} else {
					LOG.error("OOM error while extracting image from RAR file, will not retry anymore");
					throw e;
				}
			}
		}
	}

	/**
	 * Uses the same decode and retry scheme as the stream variant, but takes the lock itself and
	 * collects the entry in memory. Each attempt gets a new buffer, so no partial output needs
	 * discarding.
	 */
	private static byte[] extract(final ArchiveManager rarManager, final int desiredEntryIndex, final int deci) throws RarException {
		byte[] result = null;
		synchronized (rarManager) {
			ByteArrayOutputStream out = null;
			try {
				final Archive archive = rarManager.getArchive();
				final FileHeader fileHeader = rarManager.getTargetEntry(desiredEntryIndex);
				// This is only the initial capacity, and the buffer grows to fit the entry.
				out = new ByteArrayOutputStream(50000); // 50 KB
				if (archive.getMainHeader().isSolid()) {
					final List<FileHeader> allEntries = rarManager.getAllEntries();
					final int targetIndex = rarManager.getSolidindex(fileHeader);
					final AtomicInteger current = getNextEntryIndex(rarManager);
					extractToNull(archive, allEntries, current.get(), targetIndex);
					archive.extractFile(fileHeader, out);
					current.set(targetIndex + 1);
				} else {
					archive.extractFile(fileHeader, out);
				}
				result = out.toByteArray();
			} catch (OutOfMemoryError e) {
				getNextEntryIndex(rarManager).set(0);
				if (deci < MAX_EXTRACT_RETRY) {
					CoreHelper.forceMemoryGc();
					result = extract(rarManager, desiredEntryIndex, deci + 1);
				} else {
					if (deci < MAX_EXTRACT_RETRY_CLEAR) {
						CoreHelper.forceMemoryGc();
						rarManager.clear();
						result = extract(rarManager, desiredEntryIndex, deci + 1);
					} else {
						LOG.error("OOM error while extracting image from RAR file, will not retry anymore");
						throw e;
					}
				}
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						LOG.error("Unable to close stream", e);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Decodes stored positions start to end-1 and discards the output. When the counter is past
	 * the target, e.g. start 7 and end 3, decoding restarts at 0 and covers 0 to 2; when start
	 * equals end, nothing is decoded.
	 */
	private static void extractToNull(final Archive rarFile, final List<FileHeader> listFile, final int start, final int end)
			throws RarException {
		int startIndex = start;
		if (startIndex > end) {
			startIndex = 0;
		}
		for (int i = startIndex; i < end; ++i) {
			rarFile.extractFile(listFile.get(i), nullOut);
		}
	}

	public boolean isStream() {
		return false;
	}

	public boolean isLocal() {
		return true;
	}

	public String getPrettyPath() {
		return getPath();
	}

	/**
	 * Deletes both the cached file and its temp file. Missing folders are created first so the
	 * paths resolve, and errors are only logged.
	 */
	public void cleanLocalData() {
		try {
			File target = new File(cacheRoot + SEPARATOR + RAR_FOLDER);
			if (!target.exists()) {
				target.mkdirs();
			}
			final String parent = getParent();
			target = new File(target, parent);
			if (!target.exists()) {
				target.mkdirs();
			}
			final String name = getName();
			final File file = new File(target, name);
			final File tmpFile = FileHelper.getTempFileForDownload(file);
			if (file.exists()) {
				file.delete();
			}
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
		} catch (Throwable e) {
			LOG.error("Unable to delete local file for entry : " + getName(), e);
		}

	}

	public void download(final String url, final ProgressDialog progressDialog) {
	}

	/**
	 * The id, the cache id and the name are all the entry name, while the cache module is the
	 * archive's file name.
	 */
	public String getId() {
		return getName();
	}

	public String getCacheModule() {
		return getParent();
	}

	public String getCacheId() {
		return getName();
	}

	public void addDownloadListener(final DownloadListener downloadListener) {
	}

	public void removeDownloadListener(final DownloadListener downloadListener) {
	}

	public void notifyDownloadProgress(final int progress, final int total) {
	}

	public void close() {
		// The reopened archive decodes a solid archive from its first entry again.
		getNextEntryIndex(rarManager).set(0);
		rarManager.clear();
	}

	public byte[] getLocalData(final LibraryProgressItem item) {
		byte[] data = null;
		try {
			// Starts at retry count 0. Any failure, including a rethrown OutOfMemoryError, is
			// logged and yields null, and the progress item is ignored.
			data = extract(rarManager, desiredIndex, 0);
		} catch (Throwable e) {
			final String entryPath = getPath();
			LOG.error("Unable to unrar file: " + entryPath, e);
		}
		return data;
	}

	public byte[] getLocalDataForThumbnail(final LibraryProgressItem item) {
		return getLocalData(item);
	}

	/**
	 * Discards every byte written; each write only checks the thread's interrupt flag before
	 * returning.
	 */
	private static final class NullOut extends OutputStream {

		@Override
		public void write(final int oneByte) {
			if (Thread.currentThread().isInterrupted()) {
				throwError();
			}
		}

		private void throwError() throws RuntimeException {
		}

		@Override
		public void write(final byte[] buffer, final int offset, final int count) {
			if (Thread.currentThread().isInterrupted()) {
				throwError();
			}
		}

		@Override
		public void write(final byte[] buffer) {
			if (Thread.currentThread().isInterrupted()) {
				throwError();
			}
		}
	}
}
