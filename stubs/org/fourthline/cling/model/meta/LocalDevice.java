/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.LocalDevice: a device served by this UPnP
 * stack itself. It wraps the jUPnP local device.
 */
package org.fourthline.cling.model.meta;

public class LocalDevice extends Device {

	public LocalDevice(final org.jupnp.model.meta.LocalDevice device) {
		super(device);
	}
}
