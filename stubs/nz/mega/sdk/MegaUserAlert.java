// Stand-in for the SWIG proxy class MegaUserAlert of the MEGA SDK's Java bindings: a native user
// alert, returned by MegaUserAlertList. Only what the SWIG classes of this package use is here:
// the native pointer it wraps.
package nz.mega.sdk;

/**
 * Wrapper of a native user alert pointer.
 */
public class MegaUserAlert
{
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaUserAlert(long cPtr, boolean cMemoryOwn)
	{
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}
}
