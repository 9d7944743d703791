package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * This node describes a comic or collection with meta-data and cover.
 * 
 */
public interface FolderViewNode
{

    /**
     * Get title used to compare collection. Normalize if not already computed.
     * 
     * @return title for comparison
     */
    String getTitleToCompare();

    /**
     * Check if this comic (or if all sub comics for group) is already read.
     * 
     * @return true if this item is already read, false otherwise.
     */
    boolean isAlreadyRead();

    /**
     * Set the the comic as already read and related datas.
     * 
     * @param alreadyRead Already read
     */
    void setAlreadyRead(boolean alreadyRead);

    /**
     * Check if a comic is bookmarked.
     * 
     * @return true if this item is bookmarked, false otherwise
     */
    boolean isBookmarked();

    /**
     * Get number of read comics.
     * 
     * @return number of already read comics
     */
    int getReadComicCount();

    /**
     * Get number of comics.
     * 
     * @return number of comics
     */
    int getComicCount();

    /**
     * Get page percent description for comic only.
     * 
     * @return page percent description
     */
    String getPagePercentDescription();

    /**
     * Get title.
     * 
     * @return title
     */
    String getTitle();

    /**
     * Get the node cover.
     * 
     * @param dbHelper database access
     * @return folder cover
     */
    Bitmap getCover(LibraryDBHelper dbHelper);

    /**
     * Is this node a comic.
     * 
     * @return true if comic, false otherwise
     */
    boolean isComic();

    /**
     * Is this node a collection.
     * 
     * @return true if collection, false otherwise
     */
    boolean isCollection();

    /**
     * Is node a root one.
     * 
     * @return true if root, false otherwise
     */
    boolean isRoot();

    /**
     * Get path of this node.
     * 
     * @return path
     */
    String[] getPath();

    /**
     * Get parent node or null if no parent.
     * 
     * @return parent
     */
    FolderViewNode getParent();

    /**
     * Get children list. Can be null.
     * 
     * @return children list
     */
    List<FolderViewNode> getChilds();

    /**
     * Get children comic only list.
     * 
     * @return children comic only
     */
    List<FolderViewNode> getComicChilds();

    /**
     * Get children collection only list.
     * 
     * @return children collection only
     */
    List<FolderViewNode> getCollectionChilds();

    /**
     * Get groups data. Can be null.
     * 
     * @return groups data
     */
    List<ComicGroup> getComicGroups();

    /**
     * Get comic item associated with this node.
     * 
     * @return comic item
     */
    ComicItem getComicItem();

    /**
     * Add a new child node.
     * 
     * @param path child path
     * @param group group data
     */
    void addChild(String[] path, ComicGroup group);

    /**
     * Add a new child node.
     * 
     * @param path child path
     * @param item comic item
     */
    void addChild(String[] path, ComicItem item);

    /**
     * Get a child with this name or null.
     * 
     * @param childName child name
     * @return child or null
     */
    FolderViewNode getChild(String childName);

    /**
     * Clear read status of group when sub items read state are set.
     */
    void clearReadStatus();

    /**
     * Clear read status for all childs.
     */
    void clearChildReadStatus();

    /**
     * Clean node data.
     */
    void clean();

    /**
     * Get collection ids associated with this node.
     * 
     * @return the collection ids or null if node is not a collection.
     */
    List<Long> getCollectionIds();

    /**
     * Remove the collection with the specified id.
     * 
     * @param removedCollectionId collection id to remove
     */
    void removeCollection(long removedCollectionId);

    /**
     * Remove the comic with the specified id.
     * 
     * @param removedComicId comic id to remove
     */
    void removeComic(long removedComicId);

    /**
     * Get last comic creation date in this node.
     * 
     * @return date
     */
    Date getLastComicCreationDate();

    /**
     * Get the first page of comic.
     * 
     * @return first page
     */
    String getFirstPage();

    /**
     * Set current page index.
     * 
     * @param currentPageIndex page index
     */
    void setCurrentPageIndex(int currentPageIndex);

    /**
     * Set comic page number.
     * 
     * @param pageCount page count
     */
    void setPageCount(int pageCount);

    /**
     * Set page to load.
     * 
     * @param pageToLoad page to load
     */
    void setPageToLoad(String pageToLoad);

    /**
     * Set last read date.
     * 
     * @param date last read date
     */
    void setLastReadDate(Date date);

    /**
     * Get creation date.
     * 
     * @return creation date
     */
    Date getCreationDate();

    /**
     * Get last read date for comic.
     * 
     * @return date or null if no date found
     */
    Date getLastComicReadDate();

    /**
     * Sort this node childs list.
     * 
     * @param nodeTitleComparator comparator
     */
    void sort(Comparator<FolderViewNode> nodeTitleComparator);
}
