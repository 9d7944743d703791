package nz.mega.sdk;

public class MegaCancelToken {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MegaCancelToken(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MegaCancelToken obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  protected synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        megaJNI.delete_MegaCancelToken(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

/**
   * Creates a MegaCancelToken instance.
   * 
   * @return A new MegaCancelToken instance
   */
  public static MegaCancelToken createInstance() {
    long cPtr = megaJNI.MegaCancelToken_createInstance();
    // The token is wrapped with cMemoryOwn false, so delete() and finalize() never free the native
    // token. A zero native pointer returns null.
    return (cPtr == 0) ? null : new MegaCancelToken(cPtr, false);
  }

/**
   * Set the cancellation state
   * 
   * @param status `true` for cancel this token, `false` to clear the cancelled flag
   */
  public void cancel(boolean status) {
    // Passing false clears the cancelled flag again, so isCancelled() then reports false until the
    // token is cancelled once more.
    megaJNI.MegaCancelToken_cancel__SWIG_0(swigCPtr, this, status);
  }

/**
   * Sets the inner flag in cancelled state.
   */
  public void cancel() {
    megaJNI.MegaCancelToken_cancel__SWIG_1(swigCPtr, this);
  }

/**
   * Get the cancellation state
   * 
   * @return `true` if the token is in cancellation state, `false` otherwise
   */
  public boolean isCancelled() {
    return megaJNI.MegaCancelToken_isCancelled(swigCPtr, this);
  }

}
