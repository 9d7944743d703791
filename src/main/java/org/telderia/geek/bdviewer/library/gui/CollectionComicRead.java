/*
 * Adds a read flag to a collection and comic pair. Equality and hashing are inherited and still
 * compare only the two ids, not the flag.
 */
package org.telderia.geek.bdviewer.library.gui;

public class CollectionComicRead extends CollectionComic {

    private final boolean read;

    public CollectionComicRead(long collectionId, long comicId, boolean read) {
        super(collectionId, comicId);
        this.read = read;
    }

    /**
     * @return the read
     */
    public boolean isRead() {
        return this.read;
    }
}
