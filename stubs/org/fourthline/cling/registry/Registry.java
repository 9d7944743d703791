/*
 * Stand-in for Cling's org.fourthline.cling.registry.Registry (4thline, served by no registry this
 * project can use): the devices known to the UPnP stack and the listeners told of their changes.
 * It wraps jUPnP's registry; only the members that the project calls are here.
 */
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.jupnp.registry.RegistryListener;

public class Registry {

	private final org.jupnp.registry.Registry registry;

	public Registry(final org.jupnp.registry.Registry registry) {
		this.registry = registry;
	}

	/**
	 * @return the local and the fully described remote devices, at the time of the call.
	 */
	public Collection<Device> getDevices() {
		final Collection<org.jupnp.model.meta.Device> devices = registry.getDevices();
		final List<Device> result = new ArrayList<Device>(devices.size());
		for (final org.jupnp.model.meta.Device<?, ?, ?> device : devices) {
			if (device instanceof org.jupnp.model.meta.RemoteDevice) {
				result.add(new RemoteDevice((org.jupnp.model.meta.RemoteDevice) device));
			} else if (device instanceof org.jupnp.model.meta.LocalDevice) {
				result.add(new LocalDevice((org.jupnp.model.meta.LocalDevice) device));
			}
		}
		return result;
	}

	/**
	 * Adds a listener, such as a {@link DefaultRegistryListener}.
	 */
	public void addListener(final RegistryListener listener) {
		registry.addListener(listener);
	}

	public void removeListener(final RegistryListener listener) {
		registry.removeListener(listener);
	}

	/**
	 * Forgets every remote device, so that the next search finds them again.
	 */
	public void removeAllRemoteDevices() {
		registry.removeAllRemoteDevices();
	}
}
