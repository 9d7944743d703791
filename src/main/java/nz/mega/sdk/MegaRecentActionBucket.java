/*
 * Wraps a native recent-action bucket as a read-only view: each getter queries native code through
 * megaJNI, and getNodes returns the node list as a non-owning wrapper. The public constructor
 * creates a new native bucket and owns it, so delete() or finalization frees it. Copies made by
 * copy() do not own theirs.
 */
package nz.mega.sdk;

public class MegaRecentActionBucket {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaRecentActionBucket(long cPtr, boolean cMemoryOwn) {
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	protected static long getCPtr(MegaRecentActionBucket bucket) {
		return bucket == null ? 0L : bucket.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	public MegaRecentActionBucket()
	{
		this(megaJNI.new_MegaRecentActionBucket(), true);
	}

	MegaRecentActionBucket copy() {
		long cPtr = megaJNI.MegaRecentActionBucket_copy(this.swigCPtr, this);
		return cPtr == 0L ? null : new MegaRecentActionBucket(cPtr, false);
	}

	public long getTimestamp() {
		return megaJNI.MegaRecentActionBucket_getTimestamp(this.swigCPtr, this);
	}

	public String getUserEmail() {
		return megaJNI.MegaRecentActionBucket_getUserEmail(this.swigCPtr, this);
	}

	public long getParentHandle() {
		return megaJNI.MegaRecentActionBucket_getParentHandle(this.swigCPtr, this);
	}

	public boolean isUpdate() {
		return megaJNI.MegaRecentActionBucket_isUpdate(this.swigCPtr, this);
	}

	public boolean isMedia() {
		return megaJNI.MegaRecentActionBucket_isMedia(this.swigCPtr, this);
	}

	public MegaNodeList getNodes() {
		// A zero pointer yields null; the MegaNodeList wrapper is non-owning, so releasing it
		// never frees the list.
		long cPtr = megaJNI.MegaRecentActionBucket_getNodes(this.swigCPtr, this);
		return cPtr == 0L ? null : new MegaNodeList(cPtr, false);
	}

	protected synchronized void delete() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				megaJNI.delete_MegaRecentActionBucket(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}
	}
}
