/*
 * Stand-in for Cling's org.fourthline.cling.support.model.DIDLObject: one object of a DIDL-Lite
 * document, a container or an item. It wraps jUPnP's object; only the members that the project
 * calls are here.
 */
package org.fourthline.cling.support.model;

public abstract class DIDLObject {

	private final org.jupnp.support.model.DIDLObject object;

	protected DIDLObject(final org.jupnp.support.model.DIDLObject object) {
		this.object = object;
	}

	/**
	 * @return the id of the object on its server, the one a Browse of its children takes.
	 */
	public String getId() {
		return object.getId();
	}

	/**
	 * @return the dc:title of the object.
	 */
	public String getTitle() {
		return object.getTitle();
	}

	/**
	 * @return the first resource (the URL of the content), or null when there is none.
	 */
	public Res getFirstResource() {
		final org.jupnp.support.model.Res resource = object.getFirstResource();
		return resource == null ? null : new Res(resource);
	}
}
