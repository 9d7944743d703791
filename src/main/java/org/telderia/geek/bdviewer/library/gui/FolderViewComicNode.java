/*
 * Represents one comic as a leaf of the folder tree. Read state, bookmark, page progress, cover
 * and dates are all read from or written to the wrapped ComicItem. Tree operations such as adding
 * children, sorting, removing and clearing read status do nothing here, and child queries return
 * null or empty lists. Equality, hashing and the path depend only on the title captured at
 * construction. The normalized comparison title is computed on first use and cached.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * This node describes a comic with meta-data and cover.
 * 
 */
public final class FolderViewComicNode implements FolderViewNode
{
    /**
     * Node parent.
     */
    private final FolderViewNode parent;
    /**
     * Associated comic.
     */
    private final ComicItem item;
    /**
     * Comic title.
     */
    private final String name;
    /**
     * Title used to compare childs.
     */
    private String titleToCompare;

    /**
     * Default constructor.
     * 
     * @param parent parent node
     * @param item associated comic
     */
    public FolderViewComicNode(final FolderViewNode parent, final ComicItem item)
    {
        super();
        this.parent = parent;
        this.item = item;
        // The title is read from the item once, here, and this node keeps that value for its whole
        // life.
        name = item.getTitle();
    }

    @Override
    public final int hashCode()
    {
        // The hash uses only the title, matching equals; a null title gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    @Override
    public final boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Only another FolderViewComicNode can be equal, since the classes must match exactly.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final FolderViewComicNode other = (FolderViewComicNode) obj;
        // Equality depends on the title alone, so two nodes wrapping different comics with the
        // same title compare equal.
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }
        return true;
    }

    public final String getTitleToCompare()
    {
        // Normalized on the first call and reused afterwards, which is valid because name never
        // changes after construction.
        if (titleToCompare == null)
        {
            titleToCompare = CoreHelper.normalize(name);
        }
        return titleToCompare;
    }

    public final boolean isAlreadyRead()
    {
        return item.isAlreadyRead();
    }

    public final void setAlreadyRead(final boolean alreadyRead)
    {
        item.setAlreadyRead(alreadyRead);
    }

    public final boolean isBookmarked()
    {
        return item.isBookmarked();
    }

    public final int getReadComicCount()
    {
        // A comic counts as a single comic, so a read comic reports 1 of 1 and an unread one
        // reports 0 of 1.
        return isAlreadyRead() ? 1 : 0;
    }

    public final int getComicCount()
    {
        return 1;
    }

    public final String getPagePercentDescription()
    {
        return item.getPagePercentDescription();
    }

    public final String getTitle()
    {
        return name;
    }

    public final Bitmap getCover(final LibraryDBHelper dbHelper)
    {
        return item.getCover(dbHelper);
    }

    public final boolean isComic()
    {
        return true;
    }

    public final boolean isCollection()
    {
        return false;
    }

    public final boolean isRoot()
    {
        return false;
    }

    public final FolderViewNode getParent()
    {
        return parent;
    }

    public final String[] getPath()
    {
        // The path holds only this node's own title, not the titles of its ancestors.
        return new String[] { name };
    }

    public final void sort(final Comparator<FolderViewNode> comparator)
    {
        // Nothing to do.
    }

    public final List<FolderViewNode> getChilds()
    {
        // This returns null, while getComicChilds and getCollectionChilds return empty lists, so
        // callers of getChilds must check for null.
        return null;
    }

    public final List<FolderViewNode> getComicChilds()
    {
        return Collections.emptyList();
    }

    public final List<FolderViewNode> getCollectionChilds()
    {
        return Collections.emptyList();
    }

    public final List<ComicGroup> getComicGroups()
    {
        // A comic node has no group data.
        return null;
    }

    public final void addChild(final String[] path, final ComicGroup group)
    {
        // Can't contain group
    }

    public final void addChild(final String[] path, final ComicItem item)
    {
        // Can't contain item
    }

    public final FolderViewNode getChild(final String childName)
    {
        // Can't have child comic
        return null;
    }

    public final void clearReadStatus()
    {
        // Nothing to do.
    }

    public final void clearChildReadStatus()
    {
        // Nothing to do.
    }

    public final ComicItem getComicItem()
    {
        return item;
    }

    public final void clean()
    {
        // Nothing to do.
    }

    public final List<Long> getCollectionIds()
    {
        // Null marks this node as something other than a collection; the adapter's id lookups skip
        // it on that basis.
        return null;
    }

    public final void removeCollection(final long removedCollectionId)
    {
        // We can't remove it.
    }

    public final void removeComic(final long removedComicId)
    {
        // We can't remove it.
    }

    /**
     * For a leaf, the latest comic creation date is simply the comic's own creation date, the same
     * value getCreationDate returns.
     */
    public final Date getLastComicCreationDate()
    {
        return item.getCreationDate();
    }

    public final String getFirstPage()
    {
        return item.getFirstPage();
    }

    public final void setCurrentPageIndex(final int currentPageIndex)
    {
        item.setCurrentPageIndex(currentPageIndex);
    }

    public final void setPageCount(final int pageCount)
    {
        item.setPageCount(pageCount);
    }

    public final void setPageToLoad(final String pageToLoad)
    {
        item.setPageToLoad(pageToLoad);
    }

    public final Date getCreationDate()
    {
        return item.getCreationDate();
    }

    public final void setLastReadDate(final Date date)
    {
        item.setLastReadDate(date);
    }

    /**
     * Comes straight from the item; per the interface contract it may be null when the comic was
     * never read.
     */
    public final Date getLastComicReadDate()
    {
        return item.getLastReadDate();
    }
}
