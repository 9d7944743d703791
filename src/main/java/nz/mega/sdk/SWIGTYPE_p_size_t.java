/*
 * Holds an opaque native size_t pointer in a final field. The futureUse flag is ignored, and
 * nothing is ever freed.
 */
package nz.mega.sdk;

public class SWIGTYPE_p_size_t {
	private final transient long swigCPtr;

	protected SWIGTYPE_p_size_t(long cPtr, boolean futureUse) {
		this.swigCPtr = cPtr;
	}

	protected SWIGTYPE_p_size_t() {
		this.swigCPtr = 0L;
	}

	protected static long getCPtr(SWIGTYPE_p_size_t pointer) {
		return pointer == null ? 0L : pointer.swigCPtr;
	}
}
