/*
 * Scans a library's storage through a Provider to find collections and, inside one collection, the
 * comics it holds, and can fold collections that share a parent folder into grouped collections.
 * getCollections resolves the library root, walks folders recursively up to MAX_DEPTH_SCAN levels,
 * tests each one with isCollection, attaches cover bytes from a "folder"-prefixed image and drops
 * repeated paths. getComics looks at one collection folder's direct children, reuses records that
 * LibraryDBHelper.findComic already knows and builds new Comic objects otherwise, with covers
 * chosen by a CoverGeneration policy. Scans stop early when the current thread is interrupted, and
 * progress goes to an optional LibraryProgressDialog.
 */
package org.telderia.geek.bdviewer.library.db;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.WindowsExplorerFilenameComparator;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.gui.option.LibraryCollectionGrouping;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressDialog;
import org.telderia.geek.bdviewer.library.gui.progress.LibraryProgressItem;
import org.telderia.geek.bdviewer.library.gui.provider.FolderProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ArchiveProvider;
import org.telderia.geek.bdviewer.provider.BookFileManager;
import org.telderia.geek.bdviewer.provider.BookProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.CompressedFileManager;
import org.telderia.geek.bdviewer.provider.CompressedFileManagerEntryFilter;
import org.telderia.geek.bdviewer.provider.OnlyImageProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.StreamEntryFilter;
import org.telderia.geek.bdviewer.provider.file.FileEntry;

public final class LibraryProviderHelper {

	private static final Logger LOG = LoggerBuilder.getLogger(LibraryProviderHelper.class.getName());

	/**
	 * A folder of images counts as a comic only when its image count is greater than this value
	 * plus the number of COMPRESSED_FILE_FILTER entries beside them. For example, a folder holding
	 * 3 archives needs at least 6 images (6 > 2 + 3).
	 */
	private static final int MINIMUM_IMAGES_TO_BE_CONCIDERED_AS_COMIC = 2;

	/**
	 * Depth limit shared by the collection scan recursion and by isFileCollection, so that deep or
	 * cyclic folder trees still end.
	 */
	private static final int MAX_DEPTH_SCAN = 15;

	/**
	 * Static filter instances handed to provider.getFiles; each one decides which child entries a
	 * listing returns.
	 */
	private static final ProviderEntryFilter FOLDER_FILTER = new FolderProviderEntryFilter();
	private static final ProviderEntryFilter COMIC_FILTER = new OnlyImageProviderEntryFilter(false);
	private static final ProviderEntryFilter COMPRESSED_FILE_FILTER = new CompressedFileManagerEntryFilter();
	private static final ProviderEntryFilter STREAM_FILTER = new StreamEntryFilter();
	private static final ProviderEntryFilter BOOK_FILE_FILTER = new BookProviderEntryFilter();

	/**
	 * Convenience overload with no progress dialog, so the sub-folder count used for progress is
	 * never computed.
	 */
	public static List<Collection> getCollections(Library lib, Activity activity, Context context) {
		return getCollections(lib, activity, context, null);
	}

	/**
	 * Returns an empty list when the library is null or when the provider cannot resolve the
	 * library path. A fresh provider is built for each call.
	 */
	public static List<Collection> getCollections(Library lib, Activity activity, Context context, LibraryProgressDialog progressDialog) {
		if (lib == null) {
			return new ArrayList<Collection>();
		}

		Provider provider = ProviderFactory.getProvider(lib.getProviderType());
		// init must run before getFile, because the provider needs the library's extra data to
		// reach the storage.
		provider.init(context, lib.getProviderExtra(), null);
		View view = progressDialog != null ? progressDialog.getDisplayedView() : null;
		ProviderEntry fileToScan = provider.getFile(lib.getPath(), view);
		if (fileToScan != null) {
			// Only the resolved path is passed on, and the overload resolves the entry again from
			// it.
			return getCollections(lib, provider, fileToScan.getPath(), activity, context, progressDialog);
		} else {
			return new ArrayList<Collection>();
		}
	}

	/**
	 * Scans from any path of the library. The returned list holds each collection path at most
	 * once, in the order the paths were first found.
	 */
	public static List<Collection> getCollections(Library lib, Provider provider, String path, Activity activity, Context context, LibraryProgressDialog progressDialog) {
		List<Collection> comics = new ArrayList<Collection>();

		if (lib != null) {
			View view = progressDialog != null ? progressDialog.getDisplayedView() : null;
			ProviderEntry fileToScan = provider.getFile(path, view);

			// A single timestamp serves as both the creation date and the refresh date of every
			// collection found in this scan.
			long now = System.currentTimeMillis();

			// Try to scan sub folder
			if (progressDialog != null && fileToScan != null) {
				ProviderEntry[] entries = provider.getFiles(fileToScan.getPath(), FOLDER_FILTER, view);
				int total = entries != null ? entries.length : 0;
				// The progress bar becomes determinate only when there are at least two top-level
				// sub-folders. Only the top level of the recursion advances it, by one step for
				// each sub-folder.
				if (total > 1) {
					progressDialog.setCurrentIndeterminate(false);
					progressDialog.updateCurrentMax(total);
				}
			}

			// When the thread is interrupted, the recursion clears the list. The fallback below
			// then tests the root folder itself.
			scanProviderEntriesToFindCollection(lib, comics, provider, fileToScan, activity, context, progressDialog, now, 0);

			// Try to see if the current folder is not a collection
			if (comics.isEmpty() && fileToScan != null) {
				Collection comic = null;
				// Fallback for a root folder with no collection below it. The root qualifies if
				// isCollection accepts it, or if it directly holds even a single COMIC_FILTER
				// image; the image threshold is not applied here.
				if (isCollection(provider, fileToScan, 0)) {
					comic = new Collection(lib.getId(), fileToScan.getName(), fileToScan.getPath(), now, now);
				} else {
					ProviderEntry[] files = provider.getFiles(fileToScan.getPath(), COMIC_FILTER, null);
					if (files != null && files.length > 0) {
						comic = new Collection(lib.getId(), fileToScan.getName(), fileToScan.getPath(), now, now);
					}
				}
				if (comic != null) {
					comics.add(comic);
					ProviderEntry coverEntry = getFolderCoverEntry(provider, fileToScan, view);
					if (coverEntry != null) {
						byte[] cover = comic.getCoverFromCoverFile(provider, context, coverEntry, (progressDialog != null ? progressDialog
								.getDownloadProgressBar() : null));
						comic.setCoverBytes(cover);
						// The cover entry is closed once its bytes have been read into the
						// collection.
						coverEntry.close();
					}
				}
			}
		}

		// Duplicates are expected: a child folder is added once when tested from its parent's loop
		// and again when the recursion tests it as the current folder. HashSet.add returns false
		// for a repeated path, so the first occurrence wins.
		List<Collection> collections = new ArrayList<Collection>(comics.size());
		Set<String> paths = new HashSet<String>();
		for (Collection collection : comics) {
			if (paths.add(collection.getPath())) {
				collections.add(collection);
			}
		}

		return collections;
	}

	/**
	 * Depth-first search that adds every folder isCollection accepts, testing the current folder
	 * and then each of its sub-folders. Only the top call receives the progress dialog; recursive
	 * calls get null, so header and progress updates happen only for top-level children. A false
	 * result means the scan was interrupted and passes up through every level.
	 */
	private static boolean scanProviderEntriesToFindCollection(Library lib, List<Collection> comics, Provider provider, ProviderEntry file, Activity activity,
			Context context, LibraryProgressDialog progressDialog, long refreshDate, int depth) {
		// Returns true so that a missing or non-folder entry does not abort the caller's loop.
		if (file == null || !file.isFolder()) {
			return true;
		}
		View view = progressDialog != null ? progressDialog.getDisplayedView() : null;
		if (isCollection(provider, file, 0)) {
			Collection comic = new Collection(lib.getId(), file.getName(), file.getPath(), refreshDate, refreshDate);
			comics.add(comic);
			ProviderEntry coverEntry = getFolderCoverEntry(provider, file, view);
			if (coverEntry != null) {
				byte[] cover = comic.getCoverFromCoverFile(provider, context, coverEntry, (progressDialog != null ? progressDialog.getDownloadProgressBar()
						: null));
				comic.setCoverBytes(cover);
				coverEntry.close();
			}
		}
		ProviderEntry[] files = provider.getFiles(file.getPath(), FOLDER_FILTER, view);
		if (files != null) {
			for (ProviderEntry fileToScan : files) {
				if (fileToScan != null && isCollection(provider, fileToScan, 0)) {
					Collection comic = new Collection(lib.getId(), fileToScan.getName(), fileToScan.getPath(), refreshDate, refreshDate);
					comics.add(comic);
					ProviderEntry coverEntry = getFolderCoverEntry(provider, fileToScan, view);
					if (coverEntry != null) {
						byte[] cover = comic.getCoverFromCoverFile(provider, context, coverEntry, (progressDialog != null ? progressDialog
								.getDownloadProgressBar() : null));
						comic.setCoverBytes(cover);
						coverEntry.close();
					}
				}
				boolean success = true;
				// Sub-folders at the depth limit are still tested by isCollection above, but their
				// contents are not explored.
				if (depth < MAX_DEPTH_SCAN) {
					success = scanProviderEntriesToFindCollection(lib, comics, provider, fileToScan, activity, context, null, refreshDate, depth + 1);
				}
				if (progressDialog != null && activity != null) {
					progressDialog.updateCurrentHeader(fileToScan.getName());
					progressDialog.incrementCurrentProgress(1);
				}
				// An interruption or a failed sub-scan throws away everything found so far.
				// Because false passes upward, each enclosing level clears the shared list too.
				if (Thread.currentThread().isInterrupted() || !success) {
					comics.clear();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The checks run in a fixed order, compressed, then image folders, then books, and stop at the
	 * first match. Only isFileCollection uses depth to bound its own recursion.
	 */
	private static boolean isCollection(Provider provider, ProviderEntry file, int depth) {
		boolean result = isCompressedCollection(provider, file, depth);
		if (!result) {
			result = isFileCollection(provider, file, depth);
		}
		if (!result) {
			result = isBookCollection(provider, file, depth);
		}
		return result;
	}

	/**
	 * True when the folder directly contains at least one COMPRESSED_FILE_FILTER entry.
	 */
	private static boolean isCompressedCollection(Provider provider, ProviderEntry file, int depth) {
		boolean result = false;
		if (file.isFolder()) {
			ProviderEntry[] files = provider.getFiles(file.getPath(), COMPRESSED_FILE_FILTER, null);
			if (files != null && files.length > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * True when the folder directly contains at least one BOOK_FILE_FILTER entry.
	 */
	private static boolean isBookCollection(Provider provider, ProviderEntry file, int depth) {
		boolean result = false;
		if (file.isFolder()) {
			ProviderEntry[] files = provider.getFiles(file.getPath(), BOOK_FILE_FILTER, null);
			if (files != null && files.length > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Accepts a folder whose sub-folders are image comics, unless some sub-sub-folder is itself a
	 * collection, which places the collection level deeper. Sub-folders are checked in listing
	 * order and the first one that decides returns. For example, a sub-folder with 5 images and 1
	 * archive returns true because 5 > 2 + 1, provided none of its own sub-folders is a
	 * collection.
	 */
	private static boolean isFileCollection(Provider provider, ProviderEntry file, int depth) {
		if (file.isFolder() && depth < MAX_DEPTH_SCAN) {
			ProviderEntry[] files = provider.getFiles(file.getPath(), FOLDER_FILTER, null);
			if (files != null) {
				for (ProviderEntry subFile : files) {
					// This step recurses through isCollection with depth + 1, so it is bounded by
					// MAX_DEPTH_SCAN in the check above.
					ProviderEntry[] subFiles = provider.getFiles(subFile.getPath(), FOLDER_FILTER, null);
					if (subFiles != null) {
						for (ProviderEntry rp : subFiles) {
							if (isCollection(provider, rp, depth + 1)) {
								return false;
							}
						}
					}
					ProviderEntry[] comics = provider.getFiles(subFile.getPath(), COMIC_FILTER, null);
					if (comics != null && comics.length > 0) {
						ProviderEntry[] compressedFiles = provider.getFiles(subFile.getPath(), COMPRESSED_FILE_FILTER, null);
						int nb = compressedFiles != null ? compressedFiles.length : 0;
						if (comics.length > (MINIMUM_IMAGES_TO_BE_CONCIDERED_AS_COMIC + nb)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns an empty list for a null library or collection. refreshDate stamps both new comics
	 * and the existing records it reuses. cacheDir and the policy are used only when covers are
	 * generated.
	 */
	public static List<Comic> getComics(Library lib, Collection collection, Activity activity, Context context, long refreshDate, File cacheDir,
			CoverGeneration coverGenerationPolicy, LibraryProgressDialog progressDialog) {
		List<Comic> comics = new ArrayList<Comic>();
		if (lib != null && collection != null) {
			Provider provider = ProviderFactory.getProvider(lib.getProviderType());
			provider.init(context, lib.getProviderExtra(), null);
			View view = progressDialog != null ? progressDialog.getDisplayedView() : null;
			ProviderEntry fileToScan = provider.getFile(collection.getPath(), view);
			scanProviderEntriesToFindComic(lib, collection, activity, context, comics, provider, fileToScan, refreshDate, cacheDir, coverGenerationPolicy,
					progressDialog);
		}
		return comics;
	}

	/**
	 * Looks only at the direct children of the collection folder, in this order: STREAM_FILTER
	 * entries, which when present are the only ones handled; then compressed entries, book entries
	 * and image sub-folders; and last, the folder itself if nothing was found. Each child already
	 * known to the database is returned again with a new refresh date instead of being rebuilt.
	 */
	private static void scanProviderEntriesToFindComic(Library lib, Collection collection, Activity activity, Context context, List<Comic> comics,
			Provider provider, ProviderEntry file, long refreshDate, File cacheDir, CoverGeneration coverGenerationPolicy, LibraryProgressDialog progressDialog) {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		// Not folder
		if (file == null || !file.isFolder() || collection.isGroupedCollection()) {
			return;
		}

		String collectionPath = file.getPath();

		// The first id of the collection is used both to look up known comics and to build new
		// ones. It is -1 when the collection has no ids.
		long collectionId = -1L;
		List<Long> cols = collection.getCollectionIds();
		if (cols != null && cols.size() > 0) {
			collectionId = cols.get(0);
		}

		View view = progressDialog != null ? progressDialog.getDisplayedView() : null;

		// We scan each package to find comics
		ProviderEntry[] compressedFiles = provider.getFiles(collectionPath, STREAM_FILTER, view);
		if (compressedFiles != null && compressedFiles.length > 0) {
			for (ProviderEntry compressedFile : compressedFiles) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (compressedFile == null) {
					continue;
				}
				// A known comic is reused without re-reading its images; only its refresh date
				// changes.
				Comic comic = LibraryDBHelper.getInstance().findComic(compressedFile.getPath(), collectionId);
				if (comic == null) {
					ProviderEntry[] images = provider.getFiles(compressedFile.getPath(), COMIC_FILTER, view);
					// A stream entry with no images is skipped entirely.
					if (images == null || images.length == 0) {
						continue;
					}
					// The first path in WindowsExplorerFilenameComparator order goes into the
					// Comic, together with the image count.
					Arrays.sort(images, WindowsExplorerFilenameComparator.INSTANCE);
					String name = images[0].getPath();
					comic = new Comic(collectionId, lib.getId(), compressedFile.getName(), compressedFile.getPath(), name, images.length, refreshDate, refreshDate);
					comics.add(comic);
				} else {
					// Update the date of the comic
					comic.setRefreshDate(new Date(refreshDate));
					comics.add(comic);
				}
			}
			// Once stream entries exist, the archive, book and sub-folder scans and the final
			// fallback are all skipped.
			return;
		}

		ProviderEntry[] compressedProviderEntries = provider.getFiles(collectionPath, COMPRESSED_FILE_FILTER, view);
		if (compressedProviderEntries != null) {
			for (ProviderEntry compressedProviderEntry : compressedProviderEntries) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (compressedProviderEntry == null) {
					continue;
				}

				Comic comic = LibraryDBHelper.getInstance().findComic(compressedProviderEntry.getPath(), collectionId);
				if (comic == null) {
					// The archive provider is used later to strip the file extension when looking
					// for a sibling cover image.
					ArchiveProvider archiveProvider = CompressedFileManager.getArchiveProvider(compressedProviderEntry);
					try {
						String displayedName = compressedProviderEntry.getName();
						if (progressDialog != null && activity != null) {
							progressDialog.updateCurrentHeader(displayedName);
							progressDialog.updateCurrentProgress(comics.size());
							progressDialog.updateDownloadHeader(displayedName);
						}

						LibraryProgressItem downloadProgressBar = null;
						if (progressDialog != null) {
							downloadProgressBar = progressDialog.getDownloadProgressBar();
						}
						ProviderEntry coverEntry = null;
						// ONLY_FILE_IF_EXIST and USE_FILE_IF_EXIST look for a sibling image;
						// GENERATE does not. With any other policy value, the comic gets no cover
						// bytes and a page count of 0.
						if (coverGenerationPolicy == CoverGeneration.ONLY_FILE_IF_EXIST || coverGenerationPolicy == CoverGeneration.USE_FILE_IF_EXIST) {
							coverEntry = getFileCoverEntry(provider, archiveProvider, file, compressedProviderEntry, view, downloadProgressBar);
						}

						int nbPages = 0;
						// Generation runs for GENERATE, or for USE_FILE_IF_EXIST when no sibling
						// image was found. Only this path opens the archive, so nbPages stays 0
						// otherwise.
						if ((coverGenerationPolicy == CoverGeneration.USE_FILE_IF_EXIST && coverEntry == null) || coverGenerationPolicy == CoverGeneration.GENERATE) {
							// The entry's local path for cover work is requested before its
							// contents are listed. cleanLocalData in the finally block runs
							// afterwards whatever happens.
							compressedProviderEntry.getLocalPathForCover(downloadProgressBar);
							ProviderEntry[] entries = CompressedFileManager.getFiles(compressedProviderEntry, null);
							if (entries != null && entries.length > 0) {
								nbPages = entries.length;
								// The listed entries are only counted, then closed.
								CoreHelper.close(entries);
							}
						}
						comic = new Comic(collectionId, lib.getId(), displayedName, compressedProviderEntry.getPath(), compressedProviderEntry.getPath(), nbPages,
								refreshDate, refreshDate);
						if ((coverGenerationPolicy == CoverGeneration.USE_FILE_IF_EXIST && coverEntry == null) || coverGenerationPolicy == CoverGeneration.GENERATE) {
							byte[] cover = comic.getCover(provider, context, cacheDir, coverGenerationPolicy, downloadProgressBar);
							comic.setCoverBytes(cover);
						} else if (coverEntry != null) {
							byte[] cover = comic.getCoverFromCoverFile(provider, context, coverEntry, downloadProgressBar);
							comic.setCoverBytes(cover);
							coverEntry.close();
						}
						comics.add(comic);
					} catch (Throwable e) {
						LOG.error("Unable to extract cover from : " + compressedProviderEntry.getPath(), e);
					} finally {
						// Runs for every newly built archive comic, on success and on failure
						// alike.
						compressedProviderEntry.cleanLocalData();
					}
				} else {
					comic.setRefreshDate(new Date(refreshDate));
					comics.add(comic);
				}
			}
		}

		// Scan book entries in current directory
		ProviderEntry[] bookEntries = provider.getFiles(collectionPath, BOOK_FILE_FILTER, view);
		if (bookEntries != null) {
			for (ProviderEntry bookEntry : bookEntries) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (bookEntry == null) {
					continue;
				}

				// Books follow the same steps as archives, but they are never opened to count
				// pages.
				Comic comic = LibraryDBHelper.getInstance().findComic(bookEntry.getPath(), collectionId);
				if (comic == null) {
					try {
						String displayedName = bookEntry.getName();
						if (progressDialog != null && activity != null) {
							progressDialog.updateCurrentHeader(displayedName);
							progressDialog.updateDownloadHeader(displayedName);
						}
						LibraryProgressItem downloadProgressBar = null;
						if (progressDialog != null) {
							downloadProgressBar = progressDialog.getDownloadProgressBar();
						}
						ProviderEntry coverEntry = null;
						if (coverGenerationPolicy == CoverGeneration.ONLY_FILE_IF_EXIST || coverGenerationPolicy == CoverGeneration.USE_FILE_IF_EXIST) {
							// With a null archive provider, BookFileManager strips the extension
							// when the sibling cover is looked up.
							coverEntry = getFileCoverEntry(provider, null, file, bookEntry, view, downloadProgressBar);
						}

						if ((coverGenerationPolicy == CoverGeneration.USE_FILE_IF_EXIST && coverEntry == null) || coverGenerationPolicy == CoverGeneration.GENERATE) {
							bookEntry.getLocalPathForCover(downloadProgressBar);
						}

						// A book always gets -1 in the position where archives get their page
						// count.
						comic = new Comic(collectionId, lib.getId(), displayedName, bookEntry.getPath(), bookEntry.getPath(), -1, refreshDate, refreshDate);
						if ((coverGenerationPolicy == CoverGeneration.USE_FILE_IF_EXIST && coverEntry == null) || coverGenerationPolicy == CoverGeneration.GENERATE) {
							byte[] cover = comic.getCover(provider, context, cacheDir, coverGenerationPolicy, downloadProgressBar);
							comic.setCoverBytes(cover);
						} else if (coverEntry != null) {
							byte[] cover = comic.getCoverFromCoverFile(provider, context, coverEntry, downloadProgressBar);
							comic.setCoverBytes(cover);
							coverEntry.close();
						}
						comics.add(comic);
					} catch (Throwable e) {
						LOG.error("Unable to extract cover from : " + bookEntry.getPath(), e);
					} finally {
						bookEntry.cleanLocalData();
					}
				} else {
					comic.setRefreshDate(new Date(refreshDate));
					comics.add(comic);
				}
			}
		}

		// Scan each directories to find comics
		ProviderEntry[] files = provider.getFiles(collectionPath, FOLDER_FILTER, view);
		if (files != null) {
			for (ProviderEntry fileToScan : files) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (fileToScan == null) {
					continue;
				}
				Comic comic = LibraryDBHelper.getInstance().findComic(fileToScan.getPath(), collectionId);
				if (comic == null) {
					ProviderEntry[] images = provider.getFiles(fileToScan.getPath(), COMIC_FILTER, view);
					ProviderEntry[] compressedFiles2 = provider.getFiles(fileToScan.getPath(), COMPRESSED_FILE_FILTER, view);
					int nb = compressedFiles2 != null ? compressedFiles2.length : 0;
					// Example: 4 images and 1 archive give 4 > 3, so the folder becomes a comic; 3
					// images would not.
					if (images != null && images.length > (MINIMUM_IMAGES_TO_BE_CONCIDERED_AS_COMIC + nb)) {
						Arrays.sort(images, WindowsExplorerFilenameComparator.INSTANCE);
						String name = images[0].getPath();
						comic = new Comic(collectionId, lib.getId(), fileToScan.getName(), fileToScan.getPath(), name, images.length, refreshDate, refreshDate);
						comics.add(comic);
					}
				} else {
					// Update the date of the comic
					comic.setRefreshDate(new Date(refreshDate));
					comics.add(comic);
				}
			}
		}

		// Fallback used only when every earlier step found nothing: the collection folder itself
		// becomes one comic under the same image threshold.
		if (comics.isEmpty()) {
			// Try to see if the current folder is not a comic
			ProviderEntry[] images = provider.getFiles(file.getPath(), COMIC_FILTER, view);
			ProviderEntry[] compressedFiles2 = provider.getFiles(file.getPath(), COMPRESSED_FILE_FILTER, view);
			int nb = compressedFiles2 != null ? compressedFiles2.length : 0;
			if (images != null && images.length > (MINIMUM_IMAGES_TO_BE_CONCIDERED_AS_COMIC + nb)) {
				Comic comic = LibraryDBHelper.getInstance().findComic(file.getPath(), collectionId);
				if (comic == null) {
					Arrays.sort(images, WindowsExplorerFilenameComparator.INSTANCE);
					String name = images[0].getPath();
					comic = new Comic(collectionId, lib.getId(), file.getName(), file.getPath(), name, images.length, refreshDate, refreshDate);
					comics.add(comic);
				} else {
					// Update the date of the comic
					comic.setRefreshDate(new Date(refreshDate));
					comics.add(comic);
				}
			}
		}
	}

	/**
	 * Splits the collections by library and groups each part with that library's path. The output
	 * follows HashMap key order, so the input order is not kept. The helper is opened here before
	 * findLibrary and is not closed in this method.
	 */
	public static List<Collection> groupingCollectionFromMultiLibrary(LibraryCollectionGrouping collectionGrouping, List<Collection> collections) {
		if (LibraryCollectionGrouping.NO.equals(collectionGrouping)) {
			return collections;
		}

		// Group collections per library
		List<Collection> grouped = new ArrayList<Collection>(collections.size());
		Map<Long, List<Collection>> groupedCollections = new HashMap<Long, List<Collection>>();
		for (Collection collection : collections) {
			long libraryId = collection.getLibraryId();
			List<Collection> libCollections = groupedCollections.get(libraryId);
			if (libCollections == null) {
				libCollections = new ArrayList<Collection>();
				groupedCollections.put(libraryId, libCollections);
			}
			libCollections.add(collection);
		}

		LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		dbHelper.open();

		for (Long libraryId : groupedCollections.keySet()) {
			Library library = dbHelper.findLibrary(libraryId);
			grouped.addAll(groupingCollection(collectionGrouping, library, groupedCollections.get(libraryId)));
		}

		return grouped;
	}

	/**
	 * A collection stays ungrouped when its parent path is null, or when the library path starts
	 * with that parent path, as it does for a parent at or above the library root. The rest are
	 * bucketed by parent path. Ungrouped collections whose own path equals a bucket key then join
	 * that bucket. Each bucket, even one with a single member, becomes a grouped Collection named
	 * after the folder that carries every member's ids.
	 */
	public static List<Collection> groupingCollection(LibraryCollectionGrouping collectionGrouping, Library library, List<Collection> collections) {
		if (LibraryCollectionGrouping.NO.equals(collectionGrouping)) {
			return collections;
		}

		List<Collection> grouped = new ArrayList<Collection>(collections.size());
		List<Collection> remaining = new ArrayList<Collection>(collections.size());

		String libraryPath = library.getPath();
		// Remove last separator
		if (libraryPath.endsWith(File.separator)) {
			libraryPath = libraryPath.substring(0, libraryPath.length() - 1);
		}

		Map<String, List<Collection>> groupedCollections = new HashMap<String, List<Collection>>();
		for (Collection collection : collections) {
			String parentPath = CoreHelper.getParentPath(collection.getPath());
			if (parentPath == null || libraryPath.startsWith(parentPath)) {
				remaining.add(collection);
				continue;
			}
			List<Collection> libCollections = groupedCollections.get(parentPath);
			if (libCollections == null) {
				libCollections = new ArrayList<Collection>();
				groupedCollections.put(parentPath, libCollections);
			}
			libCollections.add(collection);
		}

		for (Collection collection : remaining) {
			String path = collection.getPath();
			// The trailing separator is trimmed so the path can match a bucket key taken from
			// getParentPath.
			if (path.endsWith(File.separator)) {
				path = path.substring(0, path.length() - 1);
			}
			List<Collection> libCollections = groupedCollections.get(path);
			if (libCollections == null) {
				grouped.add(collection);
			} else {
				libCollections.add(collection);
			}
		}

		for (String groupPath : groupedCollections.keySet()) {
			String displayedName = CoreHelper.getFolderName(groupPath);
			List<Collection> libCollections = groupedCollections.get(groupPath);
			// The library id comes from the first member. When called from
			// groupingCollectionFromMultiLibrary, every member shares the same library.
			long libraryId = libCollections.get(0).getLibraryId();
			List<Long> collectionIds = new ArrayList<Long>();
			for (Collection collection : libCollections) {
				collectionIds.addAll(collection.getCollectionIds());
			}
			// Grouped collections get 0 for both dates.
			Collection gc = new Collection(collectionIds, libraryId, displayedName, groupPath, 0L, 0L);
			grouped.add(gc);
		}

		return grouped;
	}

	/**
	 * Returns the first file in listing order whose name starts with "folder" and whose remainder
	 * passes isImageFileExtension; for "folder.jpg", the remainder ".jpg" is tested. The caller
	 * must close the returned entry.
	 */
	private static ProviderEntry getFolderCoverEntry(Provider provider, ProviderEntry file, View view) {
		ProviderEntry[] files = provider.getFiles(file.getPath(), new ProviderEntryFilter() {
			@Override
			public boolean accept(ProviderEntry file) {
				if (file != null && file.isFile()) {
					String filename = file.getName();
					if (filename != null && filename.startsWith("folder")) {
						String extension = filename.substring("folder".length());
						return OnlyImageProviderEntryFilter.isImageFileExtension(extension);
					}
				}
				return false;
			}

			@Override
			public boolean isFolderAccepted() {
				return false;
			}
		}, view);

		if (files != null && files.length > 0) {
			return files[0];
		}
		return null;
	}

	/**
	 * For OPDS and UBOOQUITY providers, the cover is the entry's local cover path wrapped in a
	 * FileEntry. That result is never null, so generation is skipped for them. Otherwise the
	 * directory is searched for a file named with the entry's extension-less name followed by an
	 * image extension.
	 */
	private static ProviderEntry getFileCoverEntry(Provider provider, ArchiveProvider archiveProvider, ProviderEntry directory, ProviderEntry file, View view,
			LibraryProgressItem progressBar) {
		if (file == null) {
			return null;
		}
		Provider.Type type = provider.getType();
		if (type != null && (type == Provider.Type.OPDS || type == Provider.Type.UBOOQUITY)) {
			String localPath = file.getLocalPathForCover(progressBar);
			return new FileEntry(new File(localPath));
		}
		String filename = file.getName();
		final String nameWithoutExtension = archiveProvider != null ? archiveProvider.getNameWithoutExtension(filename) : BookFileManager
				.getNameWithoutExtension(filename);
		ProviderEntry[] files = provider.getFiles(directory.getPath(), new ProviderEntryFilter() {
			@Override
			public boolean accept(ProviderEntry file) {
				if (file != null && file.isFile()) {
					String filename = file.getName();
					// The match is a plain prefix. With base name "Vol1", a sibling "Vol10.png"
					// also starts with it, and its remainder "0.png" is what gets passed to
					// isImageFileExtension.
					if (filename != null && filename.startsWith(nameWithoutExtension)) {
						String extension = filename.substring(nameWithoutExtension.length());
						return OnlyImageProviderEntryFilter.isImageFileExtension(extension);
					}
				}
				return false;
			}

			@Override
			public boolean isFolderAccepted() {
				return false;
			}
		}, view);

		if (files != null && files.length > 0) {
			return files[0];
		}
		return null;
	}
}
