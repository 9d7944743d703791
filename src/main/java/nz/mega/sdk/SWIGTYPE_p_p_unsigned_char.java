/*
 * Holds an opaque native pointer-to-pointer of unsigned char in a final field. The no-argument
 * constructor gives pointer 0, and the class frees nothing.
 */
package nz.mega.sdk;

public class SWIGTYPE_p_p_unsigned_char {
	private final transient long swigCPtr;

	protected SWIGTYPE_p_p_unsigned_char(long cPtr, boolean futureUse) {
		this.swigCPtr = cPtr;
	}

	protected SWIGTYPE_p_p_unsigned_char() {
		this.swigCPtr = 0L;
	}

	protected static long getCPtr(SWIGTYPE_p_p_unsigned_char pointer) {
		return pointer == null ? 0L : pointer.swigCPtr;
	}
}
