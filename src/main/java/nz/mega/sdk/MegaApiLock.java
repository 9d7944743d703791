package nz.mega.sdk;

public class MegaApiLock {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MegaApiLock(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MegaApiLock obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  protected synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        // Ownership is cleared before the native free, so a later delete() or finalize() on the
        // same wrapper never frees the object twice.
        swigCMemOwn = false;
        megaJNI.delete_MegaApiLock(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

/**
   * Locks the mutex for consistent access to the MegaApi object
   */
  public void lockOnce() {
    megaJNI.MegaApiLock_lockOnce(swigCPtr, this);
  }

/**
   * Unlocks the mutex for consistent access to the MegaApi object
   */
  public void unlockOnce() {
    megaJNI.MegaApiLock_unlockOnce(swigCPtr, this);
  }

}
