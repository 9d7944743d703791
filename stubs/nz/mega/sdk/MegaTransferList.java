// Stand-in for the SWIG proxy class MegaTransferList of the MEGA SDK's Java bindings: a native
// list of transfers, returned by MegaBackup. Only what the SWIG classes of this package use is
// here: the native pointer it wraps.
package nz.mega.sdk;

/**
 * Wrapper of a native transfer list pointer.
 */
public class MegaTransferList
{
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaTransferList(long cPtr, boolean cMemoryOwn)
	{
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}
}
