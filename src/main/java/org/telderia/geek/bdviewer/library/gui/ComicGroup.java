package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Gather a list of {@link ComicItem} belonging to one or more collections.
 */
public final class ComicGroup {

	/**
	 * These labels are resolved once when the class loads, so they do not follow a later language
	 * change.
	 */
	private static final String STAT_ITEM_COUNT = " " + ChallengerViewer.getContext().getString(R.string.library_stats_item_count);
	private static final String STAT_ITEMS_COUNT = " " + ChallengerViewer.getContext().getString(R.string.library_stats_items_count);

	private String titleToCompare;
	private final String title;
	private final List<Long> collectionIds; // one or many
	private int itemCount;
	private final Date creationDate;
	private Date lastComicReadDate;
	private final List<ComicItem> comics;
	private int readComicCount = -1;
	private Date lastComicCreationDate;
	private Boolean isAlreadyRead = null;
	private Boolean isStartedAndNotFinished = null;
	private ComicItem childForCover = null; // the child from which the cover
											// should be found

	/**
	 * Construct a comic group.
	 */
	public ComicGroup(List<Long> collectionIds, String title, int itemCount, Date creationDate) {
		// The list reference is stored as given, not copied, so groups made by copy() share the
		// same list.
		this.collectionIds = collectionIds;
		// Only one trailing separator is removed. For example, "Series/" becomes "Series" where
		// the separator is "/".
		if (title != null && title.endsWith(File.separator)) {
			this.title = title.substring(0, title.length() - 1);
		} else {
			this.title = title;
		}
		this.itemCount = itemCount;
		this.creationDate = creationDate;
		// The wrapper synchronizes single calls, but iteration still needs synchronized(comics),
		// as done in sort and the status scans.
		this.comics = Collections.synchronizedList(new ArrayList<ComicItem>());
	}

	/**
	 * Copy an existing comic group and specialize it with the new title.
	 * 
	 * @param copiedTitle
	 *            the title of the copy
	 * @return the copied group
	 */
	public ComicGroup copy(String copiedTitle) {
		// The copy keeps the ids, item count and creation date, but starts with no comics and
		// empty caches. The new title gets the same separator trimming.
		return new ComicGroup(collectionIds, copiedTitle, itemCount, creationDate);
	}

	/**
	 * @return the normalized title
	 */
	public String getTitleToCompare() {
		if (titleToCompare == null) {
			titleToCompare = CoreHelper.normalize(title);
		}
		return titleToCompare;
	}

	/**
	 * Get the items count detailed message
	 * 
	 * @return the item count message
	 */
	public String getItemCountDescription() {
		// Uses the stored itemCount, not the number of loaded comics. Counts of 0 and 1 take the
		// singular label; for example, 3 gives "3" followed by the plural label.
		return itemCount + (itemCount > 1 ? STAT_ITEMS_COUNT : STAT_ITEM_COUNT);
	}

	/**
	 * Get the item date detailed message
	 * 
	 * @return the item date message
	 */
	public String getItemDateDescription() {
		return ComicItem.STAT_ITEM_DATE + ComicItem.DATE_FORMAT.format(creationDate);
	}

	/**
	 * Get the last item date detailed message
	 * 
	 * @return the last item date message or null
	 */
	public String getLastComicItemDateDescription() {
		return lastComicCreationDate != null ? ComicItem.STAT_LAST_ITEM_DATE + ComicItem.DATE_FORMAT.format(lastComicCreationDate)
				: null;
	}

	/**
	 * Add a new comic to the group. This method also adjust the last comic
	 * creation date.
	 */
	public void addComic(ComicItem comicItem) {
		comics.add(comicItem);

		// Store the latest comic creation date
		Date comicCreationDate = comicItem.getCreationDate();
		// A null creation date never replaces a known one. It is stored only while nothing is
		// known yet.
		if (lastComicCreationDate == null || (comicCreationDate != null && comicCreationDate.after(lastComicCreationDate))) {
			lastComicCreationDate = comicCreationDate;
		}

		// Store the latest comic read date
		Date comicReadDate = comicItem.getLastReadDate();
		if (lastComicReadDate == null || (comicReadDate != null && comicReadDate.after(lastComicReadDate))) {
			lastComicReadDate = comicReadDate;
		}
	}

	/**
	 * Reset the last comic read date by scanning all the available comics of the group.
	 */
	public void resetLastComicReadDate() {
		// Cleared first so that an empty group ends with a null date, and null read dates never
		// replace a known one.
		lastComicReadDate = null;
		if (comics != null) {
			synchronized (comics) {
			for (ComicItem comicItem : comics) {
				Date comicReadDate = comicItem.getLastReadDate();
				if (lastComicReadDate == null || (comicReadDate != null && comicReadDate.after(lastComicReadDate))) {
					lastComicReadDate = comicReadDate;
				}
			}
			}
		}
	}

	/**
	 * Sort all the group comics using the provided comparator.
	 */
	public void sort(Comparator<ComicItem> comparator) {
		synchronized (comics) {
			Collections.sort(comics, comparator);
		}
	}

	/**
	 * Get the comic count
	 * 
	 * @return the comic count of the group
	 */
	public int getComicCount() {
		return comics.size();
	}

	/**
	 * Get the comic item at specified position.
	 * 
	 * @return the comic item at specified position.
	 */
	public ComicItem getComic(int position) {
		return comics.get(position);
	}

	/**
	 * Get the comic item associated to the comicId. Null if not found
	 * 
	 * @return the comic item associated to the comicId. Null if not found
	 */
	public ComicItem getComicFromComicId(long comicId) {
		if (comics != null) {
			synchronized (comics) {
			for (ComicItem comicItem : comics) {
				if (comicItem != null && comicItem.getComicId() == comicId) {
					return comicItem;
				}
			}
			}
		}
		return null;
	}

	/**
	 * Remove the comic specified by its identifier.
	 */
	public void removeComic(long comicId) {
		if (comics != null) {
			synchronized (comics) {
			Iterator<ComicItem> iterator = comics.iterator();
			while (iterator.hasNext()) {
				ComicItem comicItem = iterator.next();
				if (comicItem != null && comicItem.getComicId() == comicId) {
					if (childForCover == comicItem) {
						childForCover = null;
					}
					iterator.remove();
					// Keeps itemCount in step with the removal. Only the first comic with that id
					// is removed.
					itemCount--; // Decrement the items count too
					break;
				}
			}
			}
		}
	}

	/**
	 * Get the group cover. The cover is taken from the collection covers
	 * first, then from the first comic item of the group which has a cover.
	 * Null if none has been found.
	 * 
	 * @return the group cover. Null if none has been found.
	 */
	public Bitmap getCover(LibraryDBHelper libraryDBHelper) {
		Bitmap bitmap = null;
		// The cached child is read once into a local, so a concurrent reset of childForCover
		// between the check and the lookup cannot lead to a null dereference.
		ComicItem currentChildForCover = childForCover;
		if (currentChildForCover != null) {
			bitmap = currentChildForCover.getCover(libraryDBHelper);
			if (bitmap != null) {
				return bitmap;
			}
		} else {
			ComicItem localChildForCover = null;
			if (libraryDBHelper != null) {

				// Search the collection cover first
				for (Long collectionId : collectionIds) {
					bitmap = libraryDBHelper.findCollectionCover(collectionId);
					if (bitmap != null) {
						return bitmap;
					}
				}

				// Search the first item of the group which has a cover
				synchronized (comics) {
					for (ComicItem comicItem : comics) {
						localChildForCover = comicItem;
						bitmap = localChildForCover.getCover(libraryDBHelper);
						if (bitmap != null) {
							// Stop when the first not empty cover has been
							// found.
							break;
						}
					}
				}
			}
			// Caches the child only when it gave a cover, so later calls read its cover directly
			// and a search without a cover is run again; removeComic and clearReadStatus drop it
			// again. With a null helper nothing is searched and the cache stays null.
			if (bitmap != null) {
				childForCover = localChildForCover;
			}
		}
		return bitmap;
	}

	/**
	 * Is the comic group already read
	 * 
	 * @return True if all the comics are already read.
	 */
	public boolean isAlreadyRead() {
		// The result is cached until clearReadStatus or setAlreadyRead resets it. An empty group
		// counts as read, and null entries are ignored.
		if (isAlreadyRead != null) {
			return isAlreadyRead;
		}
		boolean alreadyRead = true;
		synchronized (comics) {
			for (ComicItem comicItem : comics) {
				if (comicItem != null && !comicItem.isAlreadyRead()) {
					alreadyRead = false;
					break;
				}
			}
		}
		isAlreadyRead = alreadyRead;
		return isAlreadyRead;
	}

	/**
	 * Set the already read status of all the group comics.
	 * 
	 * @param alreadyRead
	 *            The already read status to set
	 */
	public void setAlreadyRead(boolean alreadyRead) {
		isAlreadyRead = alreadyRead;
		isStartedAndNotFinished = null;
		synchronized (comics) {
			for (ComicItem comicItem : comics) {
				comicItem.setAlreadyRead(alreadyRead);
				// Reset the current page index if not read
				if (!alreadyRead) {
					// An unread comic goes back to page 0 and its first page, so it no longer
					// counts as started.
					comicItem.setCurrentPageIndex(0);
					comicItem.setPageToLoad(comicItem.getFirstPage());
				}
			}
			// Fills the count cache directly, since every comic now has the same status.
			readComicCount = alreadyRead ? comics.size() : 0;
		}
	}

	/**
	 * Get the amount of comics being already read
	 * 
	 * @return the amount of comics being already read
	 */
	public int getReadComicCount() {
		// -1 marks the count as not yet computed.
		if (readComicCount != -1) {
			return readComicCount;
		}
		int readCount = 0;
		synchronized (comics) {
			for (ComicItem comicItem : comics) {
				if (comicItem != null && comicItem.isAlreadyRead()) {
					readCount++;
				}
			}
		}
		readComicCount = readCount;
		return readComicCount;
	}

	/**
	 * Clear all the comics
	 */
	public void clean() {
		comics.clear();
		// Drops the cached statuses so the next queries recompute over the empty list.
		clearReadStatus();
	}

	/**
	 * Is there any comic being started but not finished
	 * 
	 * @return True if the comic (or some) is started but not finished
	 */
	public boolean isStartedAndNotFinished() {
		if (isStartedAndNotFinished != null) {
			return isStartedAndNotFinished;
		}
		boolean startedOnly = false;
		synchronized (comics) {
			for (ComicItem comicItem : comics) {
				if (comicItem != null && comicItem.isStartedAndNotFinished()) {
					startedOnly = true;
					break;
				}
			}
		}
		isStartedAndNotFinished = startedOnly;
		return isStartedAndNotFinished;
	}

	/**
	 * Clear all the local read status attributes
	 */
	public void clearReadStatus() {
		readComicCount = -1;
		isAlreadyRead = null;
		isStartedAndNotFinished = null;
		childForCover = null;
	}

	/**
	 * Set the last comic read date.
	 */
	public void forceLastComicReadDate(Date comicReadDate) {
		// Overrides the scanned value until resetLastComicReadDate or a later addComic changes it.
		lastComicReadDate = comicReadDate;
	}

	/**
	 * @return the collectionIds
	 */
	public List<Long> getCollectionIds() {
		return collectionIds;
	}

	/**
	 * @return the creationDate
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * @return the lastComicCreationDate
	 */
	public Date getLastComicCreationDate() {
		return lastComicCreationDate;
	}

	/**
	 * @return the lastComicReadDate
	 */
	public Date getLastComicReadDate() {
		return lastComicReadDate;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
}
