/*
 * Builds one folder of a tree of comics: each collection node holds the comic groups mapped to its
 * folder, a map of children keyed by folder name or comic title, and three ordered child lists for
 * all children, comic children and collection children. The tree is filled through the two
 * addChild methods. Adding a group walks its path and creates the folders that are missing, while
 * adding a comic item only descends into folders that already exist, so groups must be added
 * before their comics. Comic counts, read and bookmark state and the cover child are computed
 * lazily from the children and cached. clearReadStatus drops these caches from this node up to the
 * top, and clearChildReadStatus drops them down through the subtree.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Represents a collection folder
 */
public class FolderViewCollectionNode implements FolderViewNode {
    /**
     * Null for a top node; getPath and clearReadStatus stop there.
     */
    private final FolderViewNode parent;
    /**
     * Comic groups attached to this folder; getComicGroups returns this list itself, so
     * removeCollection edits it in place.
     */
    protected final List<ComicGroup> groups;
    protected final List<FolderViewNode> childList;
    protected final List<FolderViewNode> comicChildList;
    protected final List<FolderViewNode> collectionChildList;
    /**
     * Looks up children by path segment or comic title; addChildInChildLists, removeCollection and
     * removeComic keep it in step with the three lists.
     */
    protected final Map<String, FolderViewNode> childs;
    protected String titleToCompare;
    protected String name;
    /**
     * -1 means not yet computed; clearStatus puts this and readCount back to -1.
     */
    private int comicCount = -1;
    private int readCount = -1;
    /**
     * null means not yet computed; the same holds for isBookmarked.
     */
    private Boolean isAlreadyRead = null;
    private Boolean isBookmarked = null;
    /**
     * The child whose cover was found last; getCover reuses it until clearStatus resets it.
     */
    private FolderViewNode childForCover = null;

    /**
     * Default constructor.
     *
     * @param parent
     *            the parent folder.
     * @param group
     *            the comic group.
     */
    public FolderViewCollectionNode(final FolderViewNode parent, final ComicGroup group) {
        // The name comes from the group's title; a null group leaves the node with no groups and
        // no name.
        this.parent = parent;
        groups = new ArrayList<>();
        if (group != null) {
            groups.add(group);
            name = group.getTitle();
        }
        childs = new HashMap<>();
        childList = new ArrayList<>();
        comicChildList = new ArrayList<>();
        collectionChildList = new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getChilds()
     */
    @Override
    public List<FolderViewNode> getChilds() {
        // The child getters return copies, so callers cannot change the node's lists, and the
        // loops over getChilds run over a snapshot.
        return new ArrayList<>(childList);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getComicChilds()
     */
    @Override
    public List<FolderViewNode> getComicChilds() {
        return new ArrayList<>(comicChildList);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getCollectionChilds()
     */
    @Override
    public List<FolderViewNode> getCollectionChilds() {
        return new ArrayList<>(collectionChildList);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#addChild(java.lang.String[], org.telderia.geek.bdviewer.library.gui.ComicGroup)
     */
    @Override
    public void addChild(final String[] split, final ComicGroup group) {
        // Handles one path segment per call. An empty single segment attaches the group to this
        // node; otherwise the child under split[0] is created or reused and given the group, or a
        // copy made for key when deeper segments remain, and the rest of the path goes down
        // recursively. For [X, Y] the new child under X gets group.copy(X), then receives [Y] and
        // creates a child under Y holding the group itself.
        final String key = split[0];
        // An empty key with no deeper segments means the path ends at this node.
        if ((key.length() == 0) && (split.length == 1)) {
            groups.add(group);
        } else {
            FolderViewNode newChild = getChild(key);
            if (newChild == null) {
                if (split.length == 1) {
                    newChild = new FolderViewCollectionNode(this, group);
                } else {
                    newChild = new FolderViewCollectionNode(this, group.copy(key));
                }
                childs.put(key, newChild);
                addChildInChildLists(newChild);
            } else if (newChild.isCollection()) {
                final FolderViewCollectionNode col = (FolderViewCollectionNode) newChild;
                if (split.length == 1) {
                    col.groups.add(group);
                } else {
                    col.groups.add(group.copy(key));
                }
            }
            // Recurses with the path minus its first segment.
            if (split.length > 1) {
                newChild.addChild(CoreHelper.copyOfRange(split, 1, split.length), group);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#addChild(java.lang.String[], org.telderia.geek.bdviewer.library.gui.ComicItem)
     */
    @Override
    public void addChild(final String[] split, final ComicItem comicItem) {
        // Follows split only through existing collection children and skips empty segments; if a
        // segment is missing or names a comic, the item is not added.
        FolderViewCollectionNode node = this;
        for (final String key : split) {
            if (key.length() > 0) {
                final FolderViewNode child = node.getChild(key);
                if ((child != null) && child.isCollection()) {
                    node = (FolderViewCollectionNode) child;
                } else {
                    return;
                }
            }
        }

        final FolderViewComicNode newChild = new FolderViewComicNode(node, comicItem);
        // The comic is keyed by its title, so a second comic with the same title in the same
        // folder is not added.
        final String key = comicItem.getTitle();
        if (node.childs.get(key) == null) {
            node.childs.put(key, newChild);
            node.addChildInChildLists(newChild);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hash and equality depend only on name, so nodes with the same name in different branches
        // are equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FolderViewCollectionNode other = (FolderViewCollectionNode) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getTitleToCompare()
     */
    @Override
    public String getTitleToCompare() {
        // The normalized name is computed on the first call and cached.
        if (titleToCompare == null) {
            titleToCompare = CoreHelper.normalize(name);
        }
        return titleToCompare;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getChild(java.lang.String)
     */
    @Override
    public FolderViewNode getChild(final String key) {
        return childs.get(key);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getComicGroups()
     */
    @Override
    public List<ComicGroup> getComicGroups() {
        return groups;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getCollectionIds()
     */
    @Override
    public List<Long> getCollectionIds() {
        // A set merges ids that several groups share, so each id appears once; the order of the
        // returned list is not defined. Only this node's own groups are read, not its children.
        final Set<Long> ret = new HashSet<>();
        final Collection<ComicGroup> comicGroups = getComicGroups();
        if (comicGroups != null) {
            for (final ComicGroup group : comicGroups) {
                ret.addAll(group.getCollectionIds());
            }
        }
        return new ArrayList<>(ret);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#removeCollection(long)
     */
    @Override
    public void removeCollection(final long collectionId) {
        // Removes each of this node's groups that holds collectionId, then at most one collection
        // child whose ids contain it, from all three places. childs.values().remove drops the
        // first value equal to the node, which by equals means one with the same name.
        // Grandchildren are not searched and cached counts are not cleared here.
        final Collection<ComicGroup> comicGroups = getComicGroups();
        if (comicGroups != null) {
            final Iterator<ComicGroup> it = comicGroups.iterator();
            while (it.hasNext()) {
                final ComicGroup group = it.next();
                final List<Long> collId = group.getCollectionIds();
                if ((collId != null) && collId.contains(Long.valueOf(collectionId))) {
                    it.remove();
                }
            }
        }
        if (collectionChildList != null) {
            for (final Iterator<FolderViewNode> iterator = collectionChildList.iterator(); iterator.hasNext();) {
                final FolderViewNode folderViewNode = iterator.next();
                final List<Long> collectionIds = folderViewNode.getCollectionIds();
                if ((collectionIds != null) && collectionIds.contains(Long.valueOf(collectionId))) {
                    iterator.remove();
                    childs.values().remove(folderViewNode);
                    if (childList != null) {
                        childList.remove(folderViewNode);
                    }
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#clean()
     */
    @Override
    public void clean() {
        // Clears the cached state of this node and its ancestors first, then lets each group clean
        // itself; children are not visited.
        clearReadStatus();
        final Collection<ComicGroup> comicGroups = getComicGroups();
        if (comicGroups != null) {
            for (final ComicGroup group : comicGroups) {
                group.clean();
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#isAlreadyRead()
     */
    @Override
    public boolean isAlreadyRead() {
        // True only if every child is read, so a node with no children counts as read; the result
        // stays cached until clearStatus.
        boolean ret;
        if (isAlreadyRead != null) {
            ret = isAlreadyRead.booleanValue();
        } else {
            ret = true;
            for (final FolderViewNode child : getChilds()) {
                if (!child.isAlreadyRead()) {
                    ret = false;
                    break;
                }
            }
            isAlreadyRead = Boolean.valueOf(ret);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#setAlreadyRead(boolean)
     */
    @Override
    public void setAlreadyRead(final boolean alreadyRead) {
        // Passes the state to each direct child; marking unread also sets the child's current page
        // to 0 and its page to load to its first page. Only this node's read flag is set, while
        // readCount and the other caches keep their values until cleared.
        for (final FolderViewNode child : getChilds()) {
            child.setAlreadyRead(alreadyRead);
            if (!alreadyRead) {
                child.setCurrentPageIndex(0);
                child.setPageToLoad(child.getFirstPage());
            }
        }
        isAlreadyRead = Boolean.valueOf(alreadyRead);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#clearChildReadStatus()
     */
    @Override
    public void clearChildReadStatus() {
        // Clears the whole subtree, children before this node, and unlike clearReadStatus leaves
        // the ancestors alone.
        for (final FolderViewNode child : getChilds()) {
            child.clearChildReadStatus();
        }
        clearStatus();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#clearReadStatus()
     */
    @Override
    public void clearReadStatus() {
        // Walks up to the top before clearing this node, because each ancestor's cached counts,
        // flags and cover are derived from this node.
        final FolderViewNode myParent = getParent();
        if (myParent != null) {
            myParent.clearReadStatus();
        }
        clearStatus();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#isBookmarked()
     */
    @Override
    public boolean isBookmarked() {
        // True if any child is bookmarked and false for no children; cached like isAlreadyRead.
        boolean ret;
        if (isBookmarked != null) {
            ret = isBookmarked.booleanValue();
        } else {
            ret = false;
            for (final FolderViewNode child : getChilds()) {
                if (child.isBookmarked()) {
                    ret = true;
                    break;
                }
            }
            isBookmarked = Boolean.valueOf(ret);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getComicCount()
     */
    @Override
    public int getComicCount() {
        // Counts the direct comic children plus the count of each collection child, recursively: 2
        // comics and one subfolder holding 3 give 5. Cached until clearStatus.
        int ret;

        if (comicCount != -1) {
            ret = comicCount;
        } else {
            ret = comicChildList.size();
            for (final FolderViewNode child : getCollectionChilds()) {
                ret += child.getComicCount();
            }
            comicCount = ret;
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getReadComicCount()
     */
    @Override
    public int getReadComicCount() {
        // Sums getReadComicCount over all children, comics and folders alike; cached until
        // clearStatus.
        int ret;

        if (readCount != -1) {
            ret = readCount;
        } else {
            ret = 0;
            for (final FolderViewNode child : getChilds()) {
                ret += child.getReadComicCount();
            }
            readCount = ret;
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getCover(org.telderia.geek.bdviewer.library.db.LibraryDBHelper)
     */
    @Override
    public Bitmap getCover(final LibraryDBHelper dbHelper) {
        // Tries, in order, the cached childForCover, the node's own groups, its comic children,
        // then its collection children, and stops at the first non-null bitmap. Only a hit on a
        // child is cached, so a cover found in a group is searched for again on the next call; the
        // result is null if nothing has a cover.
        Bitmap bmp;
        if (childForCover != null) {
            bmp = childForCover.getCover(dbHelper);
        } else {
            FolderViewNode child = null;
            bmp = null;
            for (final ComicGroup group : groups) {
                bmp = group.getCover(dbHelper);
                if (bmp != null) {
                    break;
                }
            }
            if (bmp == null) {
                for (final FolderViewNode node : getComicChilds()) {
                    child = node;
                    bmp = child.getCover(dbHelper);
                    if (bmp != null) {
                        childForCover = child;
                        break;
                    }
                }
            }
            if (bmp == null) {
                for (final FolderViewNode node : getCollectionChilds()) {
                    child = node;
                    bmp = child.getCover(dbHelper);
                    if (bmp != null) {
                        childForCover = child;
                        break;
                    }
                }
            }
        }

        return bmp;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getFirstPage()
     */
    @Override
    public String getFirstPage() {
        // Folders have no first page; when a parent marks this node unread, null is passed to
        // setPageToLoad, which ignores it.
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#setPageToLoad(java.lang.String)
     */
    @Override
    public void setPageToLoad(final String pageName) {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getParent()
     */
    @Override
    public FolderViewNode getParent() {
        return parent;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getPagePercentDescription()
     */
    @Override
    public String getPagePercentDescription() {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getTitle()
     */
    @Override
    public String getTitle() {
        return name;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#isComic()
     */
    @Override
    public boolean isComic() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#isCollection()
     */
    @Override
    public boolean isCollection() {
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#setCurrentPageIndex(int)
     */
    @Override
    public void setCurrentPageIndex(final int currentPageIndex) {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#setLastReadDate(java.util.Date)
     */
    @Override
    public void setLastReadDate(final Date lastReadDate) {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#setPageCount(int)
     */
    @Override
    public void setPageCount(final int pageCount) {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#isRoot()
     */
    @Override
    public boolean isRoot() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#sort(java.util.Comparator)
     */
    @Override
    public void sort(final Comparator<FolderViewNode> c) {
        // Sorts each of the three lists with c and recurses into their children; getChilds returns
        // childList in this order, while the comic and collection lists keep their own sorted
        // order.
        Collections.sort(childList, c);
        for (final FolderViewNode child : childList) {
            child.sort(c);
        }
        Collections.sort(comicChildList, c);
        for (final FolderViewNode child : comicChildList) {
            child.sort(c);
        }
        Collections.sort(collectionChildList, c);
        for (final FolderViewNode child : collectionChildList) {
            child.sort(c);
        }
    }

    /** {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getPath()
     */
    @Override
    public String[] getPath() {
        // Appends this node's name to the parent's path; an unnamed node adds nothing. If the
        // parent returns [A] and this node is named B, the result is [A, B], and a top node with
        // no name gives [].
        String[] ret;
        if (parent != null) {
            final String[] parentPath = parent.getPath();
            if (name != null) {
                ret = new String[parentPath.length + 1];
                System.arraycopy(parentPath, 0, ret, 0, parentPath.length);
                ret[parentPath.length] = name;
            } else {
                ret = parentPath;
            }
        } else if (name != null) {
            ret = new String[] { name };
        } else {
            ret = new String[] {};
        }
        return ret;
    }

    /**
     * Each child goes into childList and, by its kind, into the comic or the collection list; a
     * node of neither kind is only in childList.
     */
    private void addChildInChildLists(final FolderViewNode newChild) {
        childList.add(newChild);
        if (newChild.isComic()) {
            comicChildList.add(newChild);
        } else if (newChild.isCollection()) {
            collectionChildList.add(newChild);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#removeComic(long)
     */
    @Override
    public void removeComic(final long comicId) {
        // Searches only this node's direct comic children and removes the first one with comicId
        // from all three places, keyed by title in childs as addChild stored it. Each comic child
        // must return a non-null getComicItem.
        if (comicChildList != null) {
            for (final Iterator<FolderViewNode> iterator = comicChildList.iterator(); iterator.hasNext();) {
                final FolderViewNode comicFolderViewNode = iterator.next();
                if (comicFolderViewNode.getComicItem().getComicId() == comicId) {
                    iterator.remove();
                    childs.remove(comicFolderViewNode.getComicItem().getTitle());
                    if (childList != null) {
                        childList.remove(comicFolderViewNode);
                    }
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getCreationDate()
     */
    @Override
    public Date getCreationDate() {
        // The date comes from the first group only, as do the two date getters below; it is null
        // when there are no groups.
        return groups != null && groups.size() > 0 ? groups.get(0).getCreationDate() : null;
    }

    /** {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getLastComicCreationDate()
     */
    @Override
    public Date getLastComicCreationDate() {
        return groups != null && groups.size() > 0 ? groups.get(0).getLastComicCreationDate() : null;
    }

    /** {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getLastComicReadDate()
     */
    @Override
    public Date getLastComicReadDate() {
        return groups != null && groups.size() > 0 ? groups.get(0).getLastComicReadDate() : null;
    }

    /** {@inheritDoc}
     *
     * @see org.telderia.geek.bdviewer.library.gui.FolderViewNode#getComicItem()
     */
    @Override
    public ComicItem getComicItem() {
        return null;
    }

    /**
     * Puts all five cached values back to their not-computed markers, so the next getter
     * recomputes them from the children.
     */
    private void clearStatus() {
        comicCount = -1;
        readCount = -1;
        isAlreadyRead = null;
        isBookmarked = null;
        childForCover = null;
    }
}
