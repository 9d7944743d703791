// Stand-in for the SWIG proxy class MegaNodeList of the MEGA SDK's Java bindings: a native list of
// nodes, returned by MegaRecentActionBucket. Only what the SWIG classes of this package use is
// here: the native pointer it wraps.
package nz.mega.sdk;

/**
 * Wrapper of a native node list pointer.
 */
public class MegaNodeList
{
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaNodeList(long cPtr, boolean cMemoryOwn)
	{
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}
}
