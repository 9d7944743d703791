package org.telderia.geek.bdviewer.library;

import java.util.Iterator;
import java.util.List;

import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;

/**
 * Contains the in memory cache used for fill the library views
 */
public class LibraryCacheHelper {
    // Should be used ?
    private final static boolean useCache = true;

    // The first root cache element for the folder view
    private static FolderViewNode rootCache;
    // The list of ComicGroup to display
    private static List<ComicGroup> comicGroupsCache;

    /**
     * Returns the first cached group whose collection IDs contain the given ID. Returns null when
     * the list view cache is unset or no group matches. Groups with a null ID list are skipped.
     */
    public static ComicGroup getComicGroup(long collectionId) {
        // Get the comic group that correspond to the collection id
        ComicGroup result = null;
        if (comicGroupsCache != null) {
            for (ComicGroup comicGroup : comicGroupsCache) {
                List<Long> collectionIds = comicGroup.getCollectionIds();
                if (collectionIds != null) {
                    if (collectionIds.contains(collectionId)) {
                        result = comicGroup;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks only inside the group found by getComicGroup, so it returns null whenever the
     * collection is not in the list view cache.
     */
    public static ComicItem getComicItem(long collectionId, long comicId) {
        // Get the comic item with the corresponding collection id and comic id
        ComicItem result = null;
        // Get the corresponding group
        ComicGroup comicGroup = getComicGroup(collectionId);
        if (comicGroup != null) {
            // Iterate over items
            int comicCount = comicGroup.getComicCount();
            for (int i = 0; i < comicCount; ++i) {
                ComicItem comicItem = comicGroup.getComic(i);
                // Empty slots from getComic are skipped instead of stopping the scan.
                if (comicItem != null) {
                    // Compare id's
                    if (comicItem.getComicId() == comicId) {
                        result = comicItem;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static FolderViewNode getFolderViewCollectionNode(long collectionId) {
        // Get the corresponding node for the collection
        return getFolderViewCollectionNode(rootCache, collectionId);
    }

    /**
     * Finds the deepest node whose collection IDs contain the ID, with deeper matches winning. The
     * root is the result only if none of its collection children match. Only the first matching
     * child is followed; its subtree is searched, and the child itself is returned if nothing
     * below it matches.
     */
    private static FolderViewNode getFolderViewCollectionNode(FolderViewNode rootNode, long collectionId) {
        // Search the deepest node holding the collection
        FolderViewNode result = null;

        if (rootNode != null) {
            boolean found = false;
            // Testing actual node
            List<Long> collectionIds = rootNode.getCollectionIds();
            if (collectionIds != null) {
                found = collectionIds.contains(collectionId);
                if (found) {
                    result = rootNode;
                }
            }
            // Iterate over childs if any
            List<FolderViewNode> collectionChilds = rootNode.getCollectionChilds();
            if (collectionChilds != null && !collectionChilds.isEmpty()) {
                // Iterate and Got the corresponding node
                for (FolderViewNode node : collectionChilds) {
                    // Testing actual node
                    collectionIds = node.getCollectionIds();
                    if (collectionIds != null) {
                        // Go the right child
                        if (collectionIds.contains(collectionId)) {
                            result = null;
                            // We step into this node
                            List<FolderViewNode> collectionChilds1 = node.getCollectionChilds();
                            // Try to go deeper
                            if (collectionChilds1 != null) {
                                for (FolderViewNode node1 : collectionChilds1) {
                                    // The recursion tests node1 itself first and then its own
                                    // children, so each level repeats the same deepest-match rule.
                                    FolderViewNode folderViewCollectionNode = getFolderViewCollectionNode(node1,
                                            collectionId);
                                    if (folderViewCollectionNode != null) {
                                        result = folderViewCollectionNode;
                                        break;
                                    }
                                }
                            }
                            // Fall back on the child when nothing else matched
                            if (result == null) {
                                // Reached when the child matches but none of its descendants do.
                                result = node;
                            }
                            // Stops at the first matching child; later siblings that hold the same
                            // ID are never examined.
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks for the comic only among the direct comic children of the deepest collection node. A
     * comic that hangs under any other node of that collection is not found.
     */
    public static FolderViewNode getFolderViewComicNode(long collectionId, long comicId) {
        FolderViewNode result = null;
        // Getting the RootNode
        FolderViewNode rootNode = getFolderViewCollectionNode(rootCache, collectionId);
        if (rootNode != null) {
            // Searching the comic
            result = getFolderViewComicNode(rootNode, comicId);
        }
        return result;
    }

    private static FolderViewNode getFolderViewComicNode(FolderViewNode rootNode, long comicId) {
        // Search among the direct comic childs
        FolderViewNode result = null;
        if (rootNode != null) {
            // Fetching the childs
            List<FolderViewNode> comicChilds = rootNode.getComicChilds();
            if (comicChilds != null) {
                // Check if we have the comic id
                for (FolderViewNode node : comicChilds) {
                    // Search the comic id
                    if (node.getComicItem().getComicId() == comicId) {
                        result = node;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resets read status in both caches, but setComicGroupsCache and setRootCache keep at most one
     * of them set. Only the cache currently held does any work.
     */
    public static void clearReadStatus() {
        // Clear the read status for comic groups
        List<ComicGroup> comicGroups = getComicGroupsCache();
        if (comicGroups != null) {
            for (ComicGroup comicGroup : comicGroups) {
                // Processing in list view
                comicGroup.clearReadStatus();
            }
        }
        // Clear the read status for folder view
        FolderViewNode rootNode = getRootCache();
        if (rootNode != null) {
            // Processing in folder view
            // Do not process the root collection
            List<FolderViewNode> childs = rootNode.getChilds();
            if (childs != null) {
                for (FolderViewNode node : childs) {
                    clearChildReadStatus(node);
                }
            }
        }
    }

    /**
     * Recurses through getChilds, so the stack depth equals the tree depth below the starting
     * node.
     */
    private static void clearChildReadStatus(FolderViewNode childNode) {
        // Clear itself
        childNode.clearReadStatus();
        // Clear childs
        List<FolderViewNode> childs = childNode.getChilds();
        // Do recursion
        if (childs != null) {
            for (FolderViewNode node : childs) {
                clearChildReadStatus(node);
            }
        }
    }

    public static void clear() {
        rootCache = null;
        comicGroupsCache = null;
    }

    public static List<ComicGroup> getComicGroupsCache() {
        return comicGroupsCache;
    }

    public static FolderViewNode getRootCache() {
        return rootCache;
    }

    public static boolean isUseCache() {
        return useCache;
    }

    /**
     * Setting the list view cache drops the folder view cache, so the two caches are never both
     * held at once.
     */
    public static void setComicGroupsCache(List<ComicGroup> comicGroups) {
        rootCache = null;
        comicGroupsCache = comicGroups;
    }

    /**
     * Setting the folder view cache drops the list view cache, the reverse of setComicGroupsCache.
     */
    public static void setRootCache(FolderViewNode rootNode) {
        comicGroupsCache = null;
        rootCache = rootNode;
    }
}
