/*
 * Wraps a native map from string keys to string lists, with lookup, key listing, insertion and
 * size all delegated to megaJNI. Lists returned by get and getKeys come back as non-owning
 * MegaStringList wrappers. Instances from createInstance or copy likewise do not own the map.
 */
package nz.mega.sdk;

public class MegaStringListMap {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaStringListMap(long cPtr, boolean cMemoryOwn) {
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	protected static long getCPtr(MegaStringListMap map) {
		return map == null ? 0L : map.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	public static MegaStringListMap createInstance() {
		long cPtr = megaJNI.MegaStringListMap_createInstance();
		return cPtr == 0L ? null : new MegaStringListMap(cPtr, false);
	}

	MegaStringListMap copy()
	{
		long cPtr = megaJNI.MegaStringListMap_copy(this.swigCPtr, this);
		return cPtr == 0L ? null : new MegaStringListMap(cPtr, false);
	}

	public MegaStringList get(String key) {
		// A zero pointer from native code returns null rather than an empty list.
		long cPtr = megaJNI.MegaStringListMap_get(this.swigCPtr, this, key);
		return cPtr == 0L ? null : new MegaStringList(cPtr, false);
	}

	public MegaStringList getKeys() {
		long cPtr = megaJNI.MegaStringListMap_getKeys(this.swigCPtr, this);
		return cPtr == 0L ? null : new MegaStringList(cPtr, false);
	}

	public void set(String key, MegaStringList value) {
		// A null value is passed as pointer 0; the Java value goes along too, so it stays
		// reachable for the call.
		megaJNI.MegaStringListMap_set(this.swigCPtr, this, key, MegaStringList.getCPtr(value), value);
	}

	public int size() {
		return megaJNI.MegaStringListMap_size(this.swigCPtr, this);
	}

	protected synchronized void delete() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				megaJNI.delete_MegaStringListMap(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}
	}
}
