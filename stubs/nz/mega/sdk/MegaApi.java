// Stand-in for the SWIG proxy class MegaApi of the MEGA SDK's Java bindings: the native API object
// that MegaBackgroundMediaUpload is created from. Only what the SWIG classes of this package use
// is here: the native pointer it wraps and getCPtr.
package nz.mega.sdk;

/**
 * Wrapper of a native MEGA API pointer.
 */
public class MegaApi
{
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaApi(long cPtr, boolean cMemoryOwn)
	{
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	/**
	 * 0 for a null wrapper.
	 */
	protected static long getCPtr(MegaApi obj)
	{
		return obj == null ? 0L : obj.swigCPtr;
	}
}
