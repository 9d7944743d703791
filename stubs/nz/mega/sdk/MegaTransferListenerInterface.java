// Stand-in for the MEGA SDK's MegaTransferListenerInterface: how MegaApiJava reports the progress
// and the result of a download or a stream. Local replacement (see MegaApiJava).
package nz.mega.sdk;

/**
 * Listener of one transfer. onTransferStart comes first and onTransferFinish last.
 */
public interface MegaTransferListenerInterface
{
	void onTransferStart(MegaApiJava api, MegaTransfer transfer);

	void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e);

	/**
	 * After each chunk; transfer.getDeltaSize() is the size of that chunk.
	 */
	void onTransferUpdate(MegaApiJava api, MegaTransfer transfer);

	void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e);

	/**
	 * Streams only: each chunk in order, in a new array. The return value is not used by this
	 * replacement.
	 */
	boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] data);
}
