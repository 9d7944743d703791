/*
 * Keeps a most-recent-first history of up to ten opened files in a linked set and mirrors it into
 * shared preferences, under keys that end in the slot index 0 to 9. The constructor loads the
 * stored slots. onFileOpened builds an entry for each opened file, and addHistoryInfo moves or
 * inserts that entry at the front, trims the set and writes every slot back. The set is a
 * synchronized wrapper, and the compound steps lock on it explicitly so that a check, reorder and
 * trim run as one unit.
 */
package org.telderia.geek.bdviewer.core.history;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.FileOperationListener;
import org.telderia.geek.bdviewer.provider.Provider;

public final class HistoryManager implements FileOperationListener {

  /**
   * Number of preference slots read and written, and the most entries kept.
   */
  public static final int     HISTORY_SIZE        = 10;

  private final SharedPreferences preference;

  private Set<HistoryInfo>    infos               = null;

  public HistoryManager(final SharedPreferences preference) {
    super();

    this.preference = preference;

    init();
  }

  /**
   * Runs only when the entry about to be added is absent. When the set is full, it keeps the first
   * nine entries and drops the rest, so ten stored plus one new entry still gives ten.
   */
  private void removeLast() {

    synchronized (infos) {

      if (infos.size() >= HISTORY_SIZE) {
        int count = 0;
        for (final HistoryInfo info : infos) {
          // Drop the oldest entries so a new one still fits in the history
          if (count >= HISTORY_SIZE - 1) {
            infos.remove(info);
          } else {
            ++count;
          }
        }
      }
    }
  }

  /**
   * The caller must hold the set's lock. Copying the set, clearing it and re-adding the old
   * entries after the new one is what puts the new element first in a LinkedHashSet.
   */
  private void add(final HistoryInfo info) {
    // Rebuild the set so the new entry comes first
    final Set<HistoryInfo> oldInfos = new LinkedHashSet<>(infos);
    infos.clear();
    infos.add(info);
    infos.addAll(oldInfos);
  }

  public void addHistoryInfo(final HistoryInfo info) {

    if (info.isValid()) {
      synchronized (infos) {
        // Equality ignores extra, so a reopened file replaces its old entry and takes the new
        // extra. It moves to the front without any trimming, because the size does not grow.
        if (infos.contains(info)) {
          infos.remove(info);
        } else {
          removeLast();
        }

        add(info);
      }

      // Saving runs outside this lock; save takes the lock itself while it copies the entries into
      // the editor.
      save();
    }
  }

  @Override
  public void onFileOpened(final Provider currentProvider,
                           final String currentFolderId,
                           final String name,
                           final String currentArchiveFileName) {
    final HistoryInfo info = new HistoryInfo(currentProvider.getType()
                                                            .name(),
                                             currentFolderId,
                                             name,
                                             currentArchiveFileName);
    // The provider is given the preferences and the new entry before that entry joins the history
    // and is saved.
    currentProvider.saveProperties(preference,
                                   info);
    addHistoryInfo(info);
  }

  private void init() {
    infos = Collections.synchronizedSet(new LinkedHashSet<>(HISTORY_SIZE));
    synchronized (infos) {
      for (int i = 0; i < HISTORY_SIZE; ++i) {
        // A missing provider slot falls back to the default provider name, so whether a slot is
        // restored depends on its stored folder.
        final String providerName = preference.getString(ChallengerViewer.PROPERTY_PROVIDER
                                                         + i,
                                                         Provider.Type.DEFAULT.name());
        final String currentFolderId = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER
                                                            + i,
                                                            null);
        final String currentFileId = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID
                                                          + i,
                                                          null);
        final String currentArchiveFileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME
                                                                   + i,
                                                                   null);
        // Extra is restored exactly as stored, without decoding; a missing value reads as the
        // empty marker.
        final String extra = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA
                                                  + i,
                                                  HistoryInfo.EXTRA_EMPTY);
        final HistoryInfo info = new HistoryInfo(providerName,
                                                 currentFolderId,
                                                 currentFileId,
                                                 currentArchiveFileName);
        info.setExtra(extra);
        if (info.isValid()) {
          infos.add(info);
        }
      }
    }
  }

  private void save() {

    final SharedPreferences.Editor ed = preference.edit();
    int i = 0;
    synchronized (infos) {
      for (final HistoryInfo info : infos) {
        ed.putString(ChallengerViewer.PROPERTY_PROVIDER + i,
                     info.getProviderName());
        ed.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + i,
                     info.getFolder());
        ed.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + i,
                     info.getCurrentFile());
        ed.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + i,
                     info.getArchiveName());
        ed.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + i,
                     info.getExtra());
        ++i;
      }
    }
    // Slots past the current entry count are written as null, so init does not restore entries
    // left over from an earlier, longer history.
    for (; i < HISTORY_SIZE; ++i) {
      ed.putString(ChallengerViewer.PROPERTY_PROVIDER + i,
                   null);
      ed.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + i,
                   null);
      ed.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + i,
                   null);
      ed.putString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME
                   + i,
                   null);
      ed.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_EXTRA + i,
                   null);
    }
    // apply makes the edits visible in memory at once and writes them to disk in the background.
    ed.apply();
  }

}
