// Stand-in for the MEGA SDK's MegaRequestListenerInterface: how MegaApiJava reports the progress
// and the result of a request. Local replacement (see MegaApiJava).
package nz.mega.sdk;

/**
 * Listener of one request. onRequestStart comes first and onRequestFinish last.
 */
public interface MegaRequestListenerInterface
{
	void onRequestStart(MegaApiJava api, MegaRequest request);

	void onRequestUpdate(MegaApiJava api, MegaRequest request);

	/**
	 * @param e API_OK, or the reason of the failure
	 */
	void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e);

	void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e);
}
