/*
 * Wraps a native table of string lists: append adds a list, get reads one by index and size counts
 * them, all through megaJNI. Lists come back as non-owning MegaStringList wrappers. Tables from
 * createInstance or copy do not own their native table either, so delete() only clears the
 * pointer.
 */
package nz.mega.sdk;

public class MegaStringTable {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaStringTable(long cPtr, boolean cMemoryOwn) {
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	protected static long getCPtr(MegaStringTable table) {
		return table == null ? 0L : table.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	public static MegaStringTable createInstance() {
		long cPtr = megaJNI.MegaStringTable_createInstance();
		return cPtr == 0L ? null : new MegaStringTable(cPtr, false);
	}

	MegaStringTable copy()
	{
		long cPtr = megaJNI.MegaStringTable_copy(this.swigCPtr, this);
		return cPtr == 0L ? null : new MegaStringTable(cPtr, false);
	}

	public void append(MegaStringList list) {
		megaJNI.MegaStringTable_append(this.swigCPtr, this, MegaStringList.getCPtr(list), list);
	}

	public MegaStringList get(int index) {
		// The index reaches native code without a Java-side bounds check, and a zero pointer comes
		// back as null.
		long cPtr = megaJNI.MegaStringTable_get(this.swigCPtr, this, index);
		return cPtr == 0L ? null : new MegaStringList(cPtr, false);
	}

	public int size() {
		return megaJNI.MegaStringTable_size(this.swigCPtr, this);
	}

	protected synchronized void delete() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				megaJNI.delete_MegaStringTable(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}
	}
}
