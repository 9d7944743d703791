/*
 * Identifies a history entry by provider name, folder, current file and archive name, and carries
 * a mutable extra string that is not part of that identity. Equality and hashing use only those
 * four fields, so two entries that differ only in extra count as the same entry in a set. The
 * static helpers convert extra between its stored form and its plain form.
 */
package org.telderia.geek.bdviewer.core.history;

import org.telderia.geek.bdviewer.core.CoreHelper;

public final class HistoryInfo {

  public static final String  EXTRA_SEPARATOR = " ";

  /**
   * Stored marker for "no extra": encodeExtra writes it for null, and decodeExtra turns it back
   * into null.
   */
  public static final String EXTRA_EMPTY = "???";

  private final String providerName;

  private final String folder;

  private final String currentFile;

  private final String archiveName;

  private String extra;

  public HistoryInfo(final String providerName,
                     final String folder,
                     final String currentFile,
                     final String archiveName) {
    super();
    this.providerName = providerName;
    this.folder = folder;
    this.currentFile = currentFile;
    this.archiveName = archiveName;
  }

  /**
   * A null field counts as 1, and the four fields are folded as ((p*31+f)*31+d)*31+a over the same
   * fields equals compares, leaving extra out.
   */
  @Override
  public int hashCode() {
    return (((providerName != null ? providerName.hashCode() : 1) * 31
           + (currentFile != null ? currentFile.hashCode() : 1)) * 31
           + (folder != null ? folder.hashCode() : 1)) * 31
           + (archiveName != null ? archiveName.hashCode() : 1);
  }

  @Override
  public boolean equals(final Object obj) {

    if (obj == this) {
      return true;
    }

    if (obj instanceof HistoryInfo) {
      final HistoryInfo hInfo = (HistoryInfo) obj;
      if (providerName == null && hInfo.providerName != null
          || providerName != null && !providerName.equals(hInfo.providerName)) {
        return false;
      }
      if (currentFile == null && hInfo.currentFile != null
          || currentFile != null && !currentFile.equals(hInfo.currentFile)) {
        return false;
      }
      if (folder == null && hInfo.folder != null
          || folder != null && !folder.equals(hInfo.folder)) {
        return false;
      }

      if (archiveName == null && hInfo.archiveName != null
          || archiveName != null && !archiveName.equals(hInfo.archiveName)) {
        return false;
      }
      return true;
    }
    return false;
  }

  public static String encodeExtra(final String extra) {
    return extra != null ? CoreHelper.encodeBase64(extra) : EXTRA_EMPTY;
  }

  /**
   * Both null and the empty marker decode to null, so null sent through encodeExtra comes back as
   * null.
   */
  public static String decodeExtra(final String extra) {
    return extra != null ? EXTRA_EMPTY.equals(extra) ? null
                                                     : CoreHelper.decodeBase64(extra)
                        : null;
  }

  public String getArchiveName() {
    return archiveName;
  }

  public String getCurrentFile() {
    return currentFile;
  }

  public String getExtra() {
    return extra;
  }

  public String getFolder() {
    return folder;
  }

  public String getProviderName() {
    return providerName;
  }

  /**
   * An entry is kept or restored only with a provider name and a folder; file and archive name may
   * be null.
   */
  public boolean isValid() {
    return providerName != null && folder != null;
  }

  public void setExtra(final String extra) {
    this.extra = extra;
  }

}
