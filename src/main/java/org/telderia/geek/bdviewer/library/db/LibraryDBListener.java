package org.telderia.geek.bdviewer.library.db;

/**
 * Told when a library, collection or comic of the library database is inserted, updated or
 * deleted.
 */
public interface LibraryDBListener {

	/**
	 * The kind of change.
	 */
	enum EventType {
		INSERT, UPDATE, DELETE
	}

	void libraryChanged(EventType eventType, long libraryId);

	void collectionChanged(EventType eventType, long libraryId, long collectionId);

	void comicChanged(EventType eventType, long libraryId, long collectionId, long comicId);
}
