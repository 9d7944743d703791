/*
 * Wraps a native list of recent-action buckets as a pointer plus an ownership flag, and forwards
 * each call to megaJNI along with this wrapper. Only the public constructor's list owns its native
 * object; copy() and get() wrap their results as non-owning. After delete(), later calls pass
 * pointer 0 to native.
 */
package nz.mega.sdk;

public class MegaRecentActionBucketList {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaRecentActionBucketList(long cPtr, boolean cMemoryOwn) {
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	protected static long getCPtr(MegaRecentActionBucketList list) {
		return list == null ? 0L : list.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	/**
	 * Owns the new native list, which delete() or finalization frees.
	 */
	public MegaRecentActionBucketList() {
		this(megaJNI.new_MegaRecentActionBucketList(), true);
	}

	MegaRecentActionBucketList copy() {
		long cPtr = megaJNI.MegaRecentActionBucketList_copy(this.swigCPtr, this);
		// The copy is non-owning, so its delete() frees nothing and only clears its pointer.
		return cPtr == 0L ? null : new MegaRecentActionBucketList(cPtr, false);
	}

	/**
	 * Null when native returns 0. Element wrappers are non-owning, so discarding them never frees
	 * native memory.
	 */
	public MegaRecentActionBucket get(int index) {
		long cPtr = megaJNI.MegaRecentActionBucketList_get(this.swigCPtr, this, index);
		return cPtr == 0L ? null : new MegaRecentActionBucket(cPtr, false);
	}

	public int size() {
		return megaJNI.MegaRecentActionBucketList_size(this.swigCPtr, this);
	}

	/**
	 * Ownership is cleared before freeing, so finalization and an explicit call together free at
	 * most once.
	 */
	protected synchronized void delete() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				megaJNI.delete_MegaRecentActionBucketList(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}
	}
}
