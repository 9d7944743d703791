/*
 * Stand-in for Cling's org.fourthline.cling.support.model.DIDLContent: the containers (folders)
 * and items (files) of a DIDL-Lite document, as parsed by jUPnP from a Browse answer.
 */
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DIDLContent {

	private final List<Container> containers = new ArrayList<Container>();

	private final List<Item> items = new ArrayList<Item>();

	public DIDLContent(final org.jupnp.support.model.DIDLContent content) {
		for (final org.jupnp.support.model.container.Container container : content.getContainers()) {
			containers.add(new Container(container));
		}
		for (final org.jupnp.support.model.item.Item item : content.getItems()) {
			items.add(new Item(item));
		}
	}

	public List<Container> getContainers() {
		return containers;
	}

	public List<Item> getItems() {
		return items;
	}
}
