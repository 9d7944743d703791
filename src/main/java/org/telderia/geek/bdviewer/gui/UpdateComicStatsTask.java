/*
 * A background task that saves reading progress for one comic (folder, file, current page index,
 * read flag, page count) through LibraryDBHelper.updateComicStat. Its key is made from the folder
 * path and the file name.
 */
package org.telderia.geek.bdviewer.gui;

import android.content.Context;

import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

class UpdateComicStatsTask extends BalkableTask {

    private final String currentFolderPath;
    private final String currentFile;
    private final int currentIndex;
    private final int pageCount;
    private final LibraryDBHelper dbHelper;
    private final Context context;
    private final boolean read;

    /**
     * The arguments come in a different order from the fields, and read comes before pageCount.
     * They reach updateComicStat in the order context, folder, file, index, read, pageCount.
     */
    public UpdateComicStatsTask(LibraryDBHelper dbHelper, Context context, String currentFolderPath, String currentFile, int currentIndex, boolean read, int pageCount) {
        super();
        this.currentFolderPath = currentFolderPath;
        this.currentFile = currentFile;
        this.currentIndex = currentIndex;
        this.pageCount = pageCount;
        this.dbHelper = dbHelper;
        this.context = context;
        this.read = read;
    }

    @Override
    public void run() {
        dbHelper.updateComicStat(context, currentFolderPath, currentFile, currentIndex, read, pageCount);
    }

    @Override
    public String getKey() {
        // The key joins folder and file with '#', for example "/comics" and "a.cbz" give
        // "/comics#a.cbz", so two tasks for the same comic share a key.
        return currentFolderPath + "#" + currentFile;
    }

    @Override
    public String toString() {
        return "UpdateComicStatsTask [currentFolderPath=" + currentFolderPath + ", currentFile=" + currentFile + ", currentIndex=" + currentIndex
                + ", pageCount=" + pageCount + ", dbHelper=" + dbHelper + ", context=" + context + ", read=" + read + "]";
    }

}
