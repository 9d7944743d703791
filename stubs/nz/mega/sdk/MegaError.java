// Stand-in for the MEGA SDK's MegaError: the result code that MegaApiJava hands to request and
// transfer listeners. Local replacement (see MegaApiJava); the codes are its own.
package nz.mega.sdk;

/**
 * Result of a request or a transfer: API_OK or one of the error codes below.
 */
public class MegaError
{
	public static final int API_OK = 0;
	/** A missing or invalid argument, such as a null e-mail or password. */
	public static final int API_EARGS = -1;
	/** Unknown account, wrong password, or a node that does not exist. */
	public static final int API_ENOENT = -2;
	/** Not logged in, or the account folder cannot be read. */
	public static final int API_EACCESS = -3;
	/** A file of the account could not be read. */
	public static final int API_EREAD = -4;
	/** The local target of a download could not be written. */
	public static final int API_EWRITE = -5;

	private final int errorCode;

	MegaError(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}

	public String getErrorString()
	{
		switch (this.errorCode)
		{
			case API_OK:
				return "No error";
			case API_EARGS:
				return "Invalid argument";
			case API_ENOENT:
				return "Not found";
			case API_EACCESS:
				return "Access denied";
			case API_EREAD:
				return "Read error";
			case API_EWRITE:
				return "Write error";
			default:
				return "Error " + this.errorCode;
		}
	}

	@Override
	public String toString()
	{
		return getErrorString();
	}
}
