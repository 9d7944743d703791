package nz.mega.sdk;

public class MegaBackup {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MegaBackup(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MegaBackup obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  protected synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        // The flag is cleared before the native free, so a finalize() after an explicit delete()
        // frees nothing more.
        swigCMemOwn = false;
        megaJNI.delete_MegaBackup(swigCPtr);
      }
      // The pointer is zeroed whether or not it was owned, so later calls on this wrapper pass 0
      // to the native side.
      swigCPtr = 0;
    }
  }

  MegaBackup copy() {
    // The copy is wrapped with cMemoryOwn false, so its delete() never frees the native copy. It
    // is null when the native call returns no pointer.
    long cPtr = megaJNI.MegaBackup_copy(swigCPtr, this);
    return (cPtr == 0) ? null : new MegaBackup(cPtr, false);
  }

  public long getMegaHandle() {
    return megaJNI.MegaBackup_getMegaHandle(swigCPtr, this);
  }

/**
   * Get the local folder of the backup.
   * 
   * @return The path to the local folder of the backup.
   */
  public String getLocalFolder() {
    return megaJNI.MegaBackup_getLocalFolder(swigCPtr, this);
  }

/**
   * @return Tag of the backup
   */
  public int getTag() {
    return megaJNI.MegaBackup_getTag(swigCPtr, this);
  }

/**
   * @return Boolean to indicate if the backup is supposed to attend to past backups
   */
  public boolean getAttendPastBackups() {
    return megaJNI.MegaBackup_getAttendPastBackups(swigCPtr, this);
  }

/**
   * @return Period to trigger the backup
   */
  public long getPeriod() {
    return megaJNI.MegaBackup_getPeriod(swigCPtr, this);
  }

/**
   * @return Period to trigger the backup as a string
   */
  public String getPeriodString() {
    return megaJNI.MegaBackup_getPeriodString(swigCPtr, this);
  }

/**
   * @return Time when the next execution will start or has started already
   */
  public long getNextStartTime(long ts) {
    // This overload passes the caller's timestamp through. The overload without arguments calls a
    // separate native entry that takes no timestamp.
    return megaJNI.MegaBackup_getNextStartTime__SWIG_0(swigCPtr, this, ts);
  }

  public long getNextStartTime() {
    return megaJNI.MegaBackup_getNextStartTime__SWIG_1(swigCPtr, this);
  }

/**
   * @return Max number of backups to be created under the local folder in MEGA
   */
  public int getMaxBackups() {
    return megaJNI.MegaBackup_getMaxBackups(swigCPtr, this);
  }

/**
   * @return Backup state
   */
  public int getState() {
    return megaJNI.MegaBackup_getState(swigCPtr, this);
  }

/**
   * @return Number of folders to be scanned in the current backup
   */
  public long getNumberFolders() {
    return megaJNI.MegaBackup_getNumberFolders(swigCPtr, this);
  }

/**
   * @return Number of files found in the backup until now
   */
  public long getNumberFiles() {
    return megaJNI.MegaBackup_getNumberFiles(swigCPtr, this);
  }

/**
   * @return Number of files to be backed up by the current backup
   */
  public long getTotalFiles() {
    return megaJNI.MegaBackup_getTotalFiles(swigCPtr, this);
  }

/**
   * @return The current backup start time
   */
  public long getCurrentBKStartTime() {
    return megaJNI.MegaBackup_getCurrentBKStartTime(swigCPtr, this);
  }

/**
   * @return Number of transferred bytes for the current backup
   */
  public long getTransferredBytes() {
    return megaJNI.MegaBackup_getTransferredBytes(swigCPtr, this);
  }

/**
   * @return Total number of bytes to be backed up
   */
  public long getTotalBytes() {
    return megaJNI.MegaBackup_getTotalBytes(swigCPtr, this);
  }

/**
   * @return Current transfer speed
   */
  public long getSpeed() {
    return megaJNI.MegaBackup_getSpeed(swigCPtr, this);
  }

/**
   * @return Mean speed for the current transfer
   */
  public long getMeanSpeed() {
    return megaJNI.MegaBackup_getMeanSpeed(swigCPtr, this);
  }

/**
   * @return The time this backup was updated last time
   */
  public long getUpdateTime() {
    return megaJNI.MegaBackup_getUpdateTime(swigCPtr, this);
  }

/**
   * @return List of failed transfers during the last backup
   */
  public MegaTransferList getFailedTransfers() {
    // The result is null when the native side returns no list. A non-null list is wrapped without
    // ownership, so deleting it frees nothing.
    long cPtr = megaJNI.MegaBackup_getFailedTransfers(swigCPtr, this);
    return (cPtr == 0) ? null : new MegaTransferList(cPtr, false);
  }

  public MegaBackup() {
    // Unlike copy() and getFailedTransfers(), this constructor passes true, so delete() or
    // finalize() releases the native object.
    this(megaJNI.new_MegaBackup(), true);
  }

  /**
   * The two negative states mark cancelled and failed backups. The remaining states run from 0 to
   * 4 and are compared against getState().
   */
  public static final int BACKUP_CANCELED = -1;
  public static final int BACKUP_FAILED = -2;
  public static final int BACKUP_INITIALSCAN = 0;
  public static final int BACKUP_ACTIVE = 1;
  public static final int BACKUP_ONGOING = 2;
  public static final int BACKUP_SKIPPING = 3;
  public static final int BACKUP_REMOVING_EXCEEDING = 4;

}
