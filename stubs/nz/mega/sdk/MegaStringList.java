// Stand-in for the SWIG proxy class MegaStringList of the MEGA SDK's Java bindings: a native list
// of strings, read from MegaStringListMap and MegaStringTable. Only what the SWIG classes of this
// package use is here: the native pointer it wraps and getCPtr.
package nz.mega.sdk;

/**
 * Wrapper of a native string list pointer.
 */
public class MegaStringList
{
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaStringList(long cPtr, boolean cMemoryOwn)
	{
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	/**
	 * 0 for a null wrapper.
	 */
	protected static long getCPtr(MegaStringList obj)
	{
		return obj == null ? 0L : obj.swigCPtr;
	}
}
