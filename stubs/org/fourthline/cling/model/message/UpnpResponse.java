/*
 * Stand-in for Cling's org.fourthline.cling.model.message.UpnpResponse: the HTTP status answered
 * to a UPnP request. It is a copy of jUPnP's response.
 */
package org.fourthline.cling.model.message;

public class UpnpResponse extends org.jupnp.model.message.UpnpResponse {

	public UpnpResponse(final org.jupnp.model.message.UpnpResponse response) {
		super(response.getStatusCode(), response.getStatusMessage());
	}
}
