/*
 * Holds an opaque native pointer to a long long value for passing between megaJNI calls; it has no
 * delete, so it frees nothing.
 */
package nz.mega.sdk;

public class SWIGTYPE_p_long_long {
	private final transient long swigCPtr;

	protected SWIGTYPE_p_long_long(long cPtr, boolean futureUse) {
		this.swigCPtr = cPtr;
	}

	protected SWIGTYPE_p_long_long() {
		this.swigCPtr = 0L;
	}

	protected static long getCPtr(SWIGTYPE_p_long_long pointer) {
		return pointer == null ? 0L : pointer.swigCPtr;
	}
}
