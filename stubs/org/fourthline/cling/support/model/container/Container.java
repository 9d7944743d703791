/*
 * Stand-in for Cling's org.fourthline.cling.support.model.container.Container: a DIDL-Lite
 * container, a folder of a media server. It wraps jUPnP's container.
 */
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

public class Container extends DIDLObject {

	public Container(final org.jupnp.support.model.container.Container container) {
		super(container);
	}
}
