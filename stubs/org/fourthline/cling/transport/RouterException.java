/*
 * Stand-in for Cling's org.fourthline.cling.transport.RouterException: a failure of the network
 * router, such as a lock that could not be taken. It is a jUPnP router exception, so that it
 * passes through jUPnP's router unchanged.
 */
package org.fourthline.cling.transport;

public class RouterException extends org.jupnp.transport.RouterException {

	private static final long serialVersionUID = 1L;

	public RouterException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
