/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.Device (4thline, served by no registry this
 * project can use): a UPnP device known to the registry. It wraps the jUPnP device that does the
 * work; only the members that the project calls are here. Two wrappers of the same device
 * (same UDN) are equal.
 */
package org.fourthline.cling.model.meta;

public abstract class Device {

	private final org.jupnp.model.meta.Device<?, ?, ?> device;

	protected Device(final org.jupnp.model.meta.Device<?, ?, ?> device) {
		this.device = device;
	}

	/**
	 * @return the manufacturer and model of the device, in jUPnP's display form.
	 */
	public String getDisplayString() {
		return device.getDisplayString();
	}

	/**
	 * @return the services of the device, empty when it has none.
	 */
	public Service[] getServices() {
		final org.jupnp.model.meta.Service<?, ?>[] services = device.getServices();
		final Service[] result = new Service[services == null ? 0 : services.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Service(services[i]);
		}
		return result;
	}

	/**
	 * @return true once the descriptors of the device and of all its services are read.
	 */
	public boolean isFullyHydrated() {
		return device.isFullyHydrated();
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof Device && device.equals(((Device) other).device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}
}
