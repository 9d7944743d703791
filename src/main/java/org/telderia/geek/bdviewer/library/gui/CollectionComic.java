/*
 * A serializable value pairing a collection id with a comic id. Equality and hashing cover both
 * ids, so two instances built from the same pair match in hash-based sets and maps.
 */
package org.telderia.geek.bdviewer.library.gui;

import java.io.Serializable;

public class CollectionComic implements Serializable {

    private final long comicId;

    private final long collectionId;

    /**
     * The constructor takes the collection id first and the comic id second.
     */
    public CollectionComic(final long collectionId, final long comicId) {
        super();
        this.comicId = comicId;
        this.collectionId = collectionId;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equals = true;
        if (this == obj) {
            equals = true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            equals = false;
        } else {
            final CollectionComic other = (CollectionComic) obj;
            if (this.comicId != other.comicId) {
                equals = false;
            } else if (this.collectionId != other.collectionId) {
                equals = false;
            }
        }
        return equals;
    }

    /**
     * @return the collectionId
     */
    public long getCollectionId() {
        return this.collectionId;
    }

    /**
     * @return the comicId
     */
    public long getComicId() {
        return this.comicId;
    }

    @Override
    public int hashCode() {
        // Each long is folded to 32 bits by XOR-ing its halves, then the two are combined with 31.
        // For example, comicId 1 and collectionId 2 give 1 * 31 + 2 = 33.
        return (int) ((this.comicId ^ (this.comicId >>> 32)) * 31 + (this.collectionId ^ (this.collectionId >>> 32)));
    }

}
