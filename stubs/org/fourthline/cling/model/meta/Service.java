/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.Service: one service of a UPnP device, such
 * as its ContentDirectory. It wraps the jUPnP service, which unwrap hands to jUPnP's actions.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceType;

public class Service<D extends Device, S extends Service> {

	private final org.jupnp.model.meta.Service<?, ?> service;

	Service(final org.jupnp.model.meta.Service<?, ?> service) {
		this.service = service;
	}

	public ServiceType getServiceType() {
		return new ServiceType(service.getServiceType());
	}

	/**
	 * @return the jUPnP service behind this one.
	 */
	public org.jupnp.model.meta.Service<?, ?> unwrap() {
		return service;
	}
}
