/*
 * Java wrapper around a native media-upload object, keeping its address in swigCPtr and passing
 * that address to a megaJNI call in every method. Instances come from createInstance or
 * unserialize, or from the protected constructor given an existing pointer.
 */
package nz.mega.sdk;

public class MegaBackgroundMediaUpload {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MegaBackgroundMediaUpload(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper maps to address 0, so callers can pass null through to native code.
   */
  protected static long getCPtr(MegaBackgroundMediaUpload obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and zeroes swigCPtr, so a later call (for example from finalize) does nothing;
   * the native destructor runs only when this wrapper owns the memory.
   */
  protected synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        megaJNI.delete_MegaBackgroundMediaUpload(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static MegaBackgroundMediaUpload createInstance(MegaApi megaApi) {
    long cPtr = megaJNI.MegaBackgroundMediaUpload_createInstance(MegaApi.getCPtr(megaApi), megaApi);
    // A zero address becomes null; ownership false means delete on this wrapper never frees the
    // native object.
    return (cPtr == 0) ? null : new MegaBackgroundMediaUpload(cPtr, false);
  }

  public boolean analyseMediaInfo(String uploadFilePath) {
    return megaJNI.MegaBackgroundMediaUpload_analyseMediaInfo(swigCPtr, this, uploadFilePath);
  }

  /**
   * posSwig is passed as its raw native address.
   */
  public String encryptFile(String inputFilePath, long length, SWIGTYPE_p_long_long posSwig, String outputFilePath, boolean startFile) {
    return megaJNI.MegaBackgroundMediaUpload_encryptFile(swigCPtr, this, inputFilePath, length, SWIGTYPE_p_long_long.getCPtr(posSwig), outputFilePath, startFile);
  }

  public String getUploadURL() {
    return megaJNI.MegaBackgroundMediaUpload_getUploadURL(swigCPtr, this);
  }

  public void setThumbnail(long resultCode) {
    megaJNI.MegaBackgroundMediaUpload_setThumbnail(swigCPtr, this, resultCode);
  }

  public void setPreview(long resultCode) {
    megaJNI.MegaBackgroundMediaUpload_setPreview(swigCPtr, this, resultCode);
  }

  public void setCoordinates(double lat, double lon, boolean finish) {
    megaJNI.MegaBackgroundMediaUpload_setCoordinates(swigCPtr, this, lat, lon, finish);
  }

  public String serialize() {
    return megaJNI.MegaBackgroundMediaUpload_serialize(swigCPtr, this);
  }

  public static MegaBackgroundMediaUpload unserialize(String serializedStr, MegaApi megaApi) {
    long cPtr = megaJNI.MegaBackgroundMediaUpload_unserialize(serializedStr, MegaApi.getCPtr(megaApi), megaApi);
    return (cPtr == 0) ? null : new MegaBackgroundMediaUpload(cPtr, false);
  }

}
