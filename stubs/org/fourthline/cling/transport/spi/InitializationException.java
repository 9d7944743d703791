/*
 * Stand-in for Cling's org.fourthline.cling.transport.spi.InitializationException: the network
 * transports of a router could not be started. It is a jUPnP initialization exception.
 */
package org.fourthline.cling.transport.spi;

public class InitializationException extends org.jupnp.transport.spi.InitializationException {

	private static final long serialVersionUID = 1L;

	public InitializationException(final String message) {
		super(message);
	}
}
