/*
 * Stand-in for Cling's org.fourthline.cling.protocol.ProtocolFactory: the factory of the UPnP
 * protocols (search, description retrieval, actions...). It is jUPnP's factory under Cling's
 * name, so that a router built by the project takes jUPnP's.
 */
package org.fourthline.cling.protocol;

public interface ProtocolFactory extends org.jupnp.protocol.ProtocolFactory {
}
