// Stand-in for the MEGA SDK's MegaRequest: describes the request (login or node fetch) that a
// MegaRequestListenerInterface is told about. Local replacement (see MegaApiJava).
package nz.mega.sdk;

/**
 * A request made through MegaApiJava.
 */
public class MegaRequest
{
	public static final int TYPE_LOGIN = 0;
	public static final int TYPE_FETCH_NODES = 1;

	private final int type;

	MegaRequest(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
	}

	/**
	 * Name of the request type, for logs.
	 */
	public String getRequestString()
	{
		switch (this.type)
		{
			case TYPE_LOGIN:
				return "LOGIN";
			case TYPE_FETCH_NODES:
				return "FETCH_NODES";
			default:
				return "UNKNOWN";
		}
	}

	@Override
	public String toString()
	{
		return getRequestString();
	}
}
