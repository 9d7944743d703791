/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.RemoteDevice: a device discovered on the
 * network. It wraps the jUPnP remote device.
 */
package org.fourthline.cling.model.meta;

public class RemoteDevice extends Device {

	public RemoteDevice(final org.jupnp.model.meta.RemoteDevice device) {
		super(device);
	}
}
