/*
 * Wraps a native list of user alerts with indexed reads, a size and a clear call, each delegated
 * to megaJNI. The public constructor creates a new native list and owns it.
 */
package nz.mega.sdk;

public class MegaUserAlertList {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaUserAlertList(long cPtr, boolean cMemoryOwn) {
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	protected static long getCPtr(MegaUserAlertList list) {
		return list == null ? 0L : list.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	public MegaUserAlertList()
	{
		this(megaJNI.new_MegaUserAlertList(), true);
	}

	MegaUserAlertList copy() {
		long cPtr = megaJNI.MegaUserAlertList_copy(this.swigCPtr, this);
		// Unlike the other copy() methods here, this one builds its wrapper as the owner of the
		// copy, so its delete() or finalization frees it.
		return cPtr == 0L ? null : new MegaUserAlertList(cPtr, true);
	}

	public MegaUserAlert get(int index) {
		long cPtr = megaJNI.MegaUserAlertList_get(this.swigCPtr, this, index);
		// Element wrappers are non-owning and never free the alert.
		return cPtr == 0L ? null : new MegaUserAlert(cPtr, false);
	}

	public int size() {
		return megaJNI.MegaUserAlertList_size(this.swigCPtr, this);
	}

	public void clear() {
		megaJNI.MegaUserAlertList_clear(this.swigCPtr, this);
	}

	protected synchronized void delete() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				megaJNI.delete_MegaUserAlertList(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}
	}
}
