/*
 * Stand-in for Cling's org.fourthline.cling.support.model.Res: a resource of a DIDL-Lite object,
 * the URL where its content is served. It wraps jUPnP's resource.
 */
package org.fourthline.cling.support.model;

public class Res {

	private final org.jupnp.support.model.Res resource;

	public Res(final org.jupnp.support.model.Res resource) {
		this.resource = resource;
	}

	/**
	 * @return the URL of the content.
	 */
	public String getValue() {
		return resource.getValue();
	}

	/**
	 * @return the size of the content in bytes, or null when the server does not tell it.
	 */
	public Long getSize() {
		return resource.getSize();
	}
}
