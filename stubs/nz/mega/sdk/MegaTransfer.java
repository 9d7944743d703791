// Stand-in for the MEGA SDK's MegaTransfer: the state of a download or stream that
// MegaApiJava reports to a MegaTransferListenerInterface. Local replacement (see MegaApiJava).
package nz.mega.sdk;

/**
 * Snapshot of a transfer, taken when a listener is called.
 */
public class MegaTransfer
{
	private final long deltaSize;

	MegaTransfer(long deltaSize)
	{
		this.deltaSize = deltaSize;
	}

	/**
	 * Bytes moved since the previous update of the same transfer (0 on start and finish).
	 */
	public long getDeltaSize()
	{
		return this.deltaSize;
	}
}
