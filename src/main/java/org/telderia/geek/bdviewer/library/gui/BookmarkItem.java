/*
 * Holds one bookmark's data as fixed values: its own id, the comic id, title, path, page to load,
 * and the provider type with its extra string. The cover is not kept in the object; getCover looks
 * it up by bookmark id through the LibraryDBHelper the caller passes in.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.util.Date;

import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.provider.Provider;

public final class BookmarkItem {

    /**
     * Key used by getCover to find this bookmark's cover; it is separate from comicId, so two
     * bookmarks on the same comic keep distinct covers.
     */
    private final long bookmarkId;
    private final long comicId;
    private final String title;
    private final String path;
    private final String pageToLoad;
    /**
     * Provider type and providerExtra are passed together through the constructor and returned
     * unchanged by their getters.
     */
    private final Provider.Type providerType;
    private final String providerExtra;
    private Date creationDate;

    public BookmarkItem(final long bookmarkId, final long comicId, final String title, final String path,
            final String pageToLoad, final Provider.Type providerType, final String providerExtra) {
        this.bookmarkId = bookmarkId;
        this.comicId = comicId;
        this.title = title;
        this.path = path;
        this.pageToLoad = pageToLoad;
        this.providerType = providerType;
        this.providerExtra = providerExtra;
    }

    /**
     * Returns null when dbHelper is null, and otherwise whatever findBookmarkCover returns.
     * Nothing is cached, so every call queries the helper again.
     */
    public Bitmap getCover(final LibraryDBHelper dbHelper) {
        Bitmap result = null;
        if (dbHelper != null) {
            result = dbHelper.findBookmarkCover(this.bookmarkId);
        }
        return result;
    }

    /**
     * @return the bookmarkId
     */
    public long getBookmarkId() {
        return this.bookmarkId;
    }

    /**
     * @return the comicId
     */
    public long getComicId() {
        return this.comicId;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate() {
        return this.creationDate;
    }

    /**
     * @return the pageToLoad
     */
    public String getPageToLoad() {
        return this.pageToLoad;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return this.path;
    }

    /**
     * @return the providerExtra
     */
    public String getProviderExtra() {
        return this.providerExtra;
    }

    /**
     * @return the providerType
     */
    public Provider.Type getProviderType() {
        return this.providerType;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return this.title;
    }

}
