/*
 * Stand-in for Cling's org.fourthline.cling.model.types.ServiceType: the type of a UPnP service,
 * such as urn:schemas-upnp-org:service:ContentDirectory:1. It is a copy of jUPnP's service type.
 */
package org.fourthline.cling.model.types;

public class ServiceType extends org.jupnp.model.types.ServiceType {

	public ServiceType(final org.jupnp.model.types.ServiceType serviceType) {
		super(serviceType.getNamespace(), serviceType.getType(), serviceType.getVersion());
	}
}
