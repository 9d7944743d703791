package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.text.DateFormat;
import java.util.Date;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.provider.Provider;

/**
 * Comic item representation
 */
public final class ComicItem {

    /**
     * Date standard format
     */
    public final static DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG);

    /**
     * These labels are resolved once when the class loads, so they do not follow a later language
     * change.
     */
    private final static String POSITION = ChallengerViewer.getContext().getString(R.string.library_stats_position) + " ";
    private final static String STAT_PAGE_COUNT = " " + ChallengerViewer.getContext().getString(R.string.library_stats_page_count);
    private final static String STAT_PAGES_COUNT = " " + ChallengerViewer.getContext().getString(R.string.library_stats_pages_count);
    public static final String STAT_ITEM_DATE = ChallengerViewer.getContext().getString(R.string.library_stats_item_date) + " ";
    public static final String STAT_LAST_ITEM_DATE = ChallengerViewer.getContext().getString(R.string.library_stats_last_item_date) + " ";

    /**
     * comicId is the key for cover lookups and for finding or removing this item within a group.
     */
    private final long comicId;
    private final String title;
    private String titleToCompare;
    private final String path;
    private final String firstPage;
    private String pageToLoad;
    private int pageCount;
    private int currentPageIndex;
    private final Provider.Type providerType;
    private final String providerExtra;
    private final Date creationDate;
    private Date lastReadDate;
    private boolean isAlreadyRead;
    private boolean bookmarked;

    /**
     * Construct a comic item.
     *
     * @param comicId The comic identifier
     * @param title   The comic title
     * @param path    The comic path
     */
    public ComicItem(long comicId, String title, String path, String firstPageToLoad, String firstPage, int currentPageIndex, int pageCount, Provider.Type type, String providerExtra, Date creationDate, Date lastReadDate, boolean isAlreadyRead, boolean isBookmarked) {
        this.comicId = comicId;
        this.title = title;
        this.path = path;
        this.currentPageIndex = currentPageIndex;
        // pageToLoad is the mutable resume page, while firstPage stays fixed and is what a reset
        // to unread goes back to.
        this.pageToLoad = firstPageToLoad;
        this.firstPage = firstPage;
        this.pageCount = pageCount;
        this.providerType = type;
        this.providerExtra = providerExtra;
        this.creationDate = creationDate;
        this.lastReadDate = lastReadDate;
        this.isAlreadyRead = isAlreadyRead;
        this.bookmarked = isBookmarked;
    }

    /**
     * @return the normalized title
     */
    public String getTitleToCompare() {
        // Computed on first use. Since title is final, the cached value never goes stale.
        if (titleToCompare == null) {
            titleToCompare = CoreHelper.normalize(title);
        }
        return titleToCompare;
    }

    /**
     * Get the comic pages detailed message
     *
     * @return the page count message
     */
    public String getPageCountDescription() {
        // With 120 pages at index 30, this gives the position label, "30/120" and the plural
        // label. With 1 page at index 0, it gives "1" and the singular label. A page count of 0 or
        // less yields an empty string.
        return pageCount > 0 ? (currentPageIndex > 0 ? POSITION + currentPageIndex + "/" + pageCount + (pageCount > 1 ? STAT_PAGES_COUNT : STAT_PAGE_COUNT) : pageCount + (pageCount > 1 ? STAT_PAGES_COUNT : STAT_PAGE_COUNT)) : "";
    }

    /**
     * @return The percentage already read
     */
    public String getPagePercentDescription() {
        // Integer division truncates: index 30 of 120 gives "25%", and 1 of 3 gives "33%". Returns
        // null when the page count is unknown, the comic is not started, or it is already read.
        return pageCount > 0 && currentPageIndex > 0 && !isAlreadyRead() ? (currentPageIndex * 100 / pageCount) + "%" : null;
    }

    /**
     * Get the creation date detailed message
     *
     * @return the creation date message
     */
    public String getItemDateDescription() {
        return STAT_ITEM_DATE + DATE_FORMAT.format(creationDate);
    }

    /**
     * Get the comic item cover from the library database. Null if not found.
     *
     * @param libraryDBHelper The attached library database helper
     * @return the comic item cover. Null if not found.
     */
    public Bitmap getCover(LibraryDBHelper libraryDBHelper) {
        Bitmap bitmap = null;
        // With a null helper no lookup happens and null is returned.
        if (libraryDBHelper != null) {
            bitmap = libraryDBHelper.findComicCover(comicId);
        }
        return bitmap;
    }

    /**
     * @return True if the comic item has been started but not finished
     */
    public boolean isStartedAndNotFinished() {
        // Index 0 means not started. A read comic never counts as started, whatever its index.
        return currentPageIndex > 0 && !isAlreadyRead();
    }

    /**
     * @return the comicId
     */
    public long getComicId() {
        return comicId;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @return the firstPage
     */
    public String getFirstPage() {
        return firstPage;
    }

    /**
     * @return the lastReadDate
     */
    public Date getLastReadDate() {
        return lastReadDate;
    }

    /**
     * @return the pageToLoad
     */
    public String getPageToLoad() {
        return pageToLoad;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the providerExtra
     */
    public String getProviderExtra() {
        return providerExtra;
    }

    /**
     * @return the providerType
     */
    public Provider.Type getProviderType() {
        return providerType;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return If the comic has been read
     */
    public boolean isAlreadyRead() {
        return isAlreadyRead;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    /**
     * @param isAlreadyRead the isAlreadyRead to set
     */
    public void setAlreadyRead(boolean isAlreadyRead) {
        this.isAlreadyRead = isAlreadyRead;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    /**
     * @param currentPageIndex the currentPageIndex to set
     */
    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    /**
     * @param lastReadDate the lastReadDate to set
     */
    public void setLastReadDate(Date lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    /**
     * @param pageCount the pageCount to set
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setPageToLoad(String pageToLoad) {
        this.pageToLoad = pageToLoad;
    }
}
