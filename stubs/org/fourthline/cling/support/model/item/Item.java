/*
 * Stand-in for Cling's org.fourthline.cling.support.model.item.Item: a DIDL-Lite item, a file of
 * a media server. It wraps jUPnP's item.
 */
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;

public class Item extends DIDLObject {

	public Item(final org.jupnp.support.model.item.Item item) {
		super(item);
	}
}
