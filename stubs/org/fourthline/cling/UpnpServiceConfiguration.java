/*
 * Stand-in for Cling's org.fourthline.cling.UpnpServiceConfiguration (4thline, served by no
 * registry this project can use): the settings of a UPnP stack. It is jUPnP's configuration
 * under Cling's name, so that a router built by the project takes jUPnP's.
 */
package org.fourthline.cling;

public interface UpnpServiceConfiguration extends org.jupnp.UpnpServiceConfiguration {
}
