/*
 * Stand-in for Cling's org.fourthline.cling.registry.DefaultRegistryListener: a registry listener
 * whose methods do nothing until overridden. It is a jUPnP listener: each jUPnP event it gets is
 * handed on to the method of the same name over Cling's types.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public class DefaultRegistryListener extends org.jupnp.registry.DefaultRegistryListener {

	@Override
	public final void remoteDeviceDiscoveryStarted(final org.jupnp.registry.Registry registry,
			final org.jupnp.model.meta.RemoteDevice device) {
		remoteDeviceDiscoveryStarted(new Registry(registry), new RemoteDevice(device));
	}

	@Override
	public final void remoteDeviceDiscoveryFailed(final org.jupnp.registry.Registry registry,
			final org.jupnp.model.meta.RemoteDevice device, final Exception ex) {
		remoteDeviceDiscoveryFailed(new Registry(registry), new RemoteDevice(device), ex);
	}

	@Override
	public final void remoteDeviceAdded(final org.jupnp.registry.Registry registry,
			final org.jupnp.model.meta.RemoteDevice device) {
		remoteDeviceAdded(new Registry(registry), new RemoteDevice(device));
	}

	@Override
	public final void remoteDeviceRemoved(final org.jupnp.registry.Registry registry,
			final org.jupnp.model.meta.RemoteDevice device) {
		remoteDeviceRemoved(new Registry(registry), new RemoteDevice(device));
	}

	@Override
	public final void localDeviceAdded(final org.jupnp.registry.Registry registry,
			final org.jupnp.model.meta.LocalDevice device) {
		localDeviceAdded(new Registry(registry), new LocalDevice(device));
	}

	@Override
	public final void localDeviceRemoved(final org.jupnp.registry.Registry registry,
			final org.jupnp.model.meta.LocalDevice device) {
		localDeviceRemoved(new Registry(registry), new LocalDevice(device));
	}

	/** A device answered a search or announced itself; its descriptors are being read. */
	public void remoteDeviceDiscoveryStarted(final Registry registry, final RemoteDevice device) {
	}

	/** The descriptors of a discovered device could not be read. */
	public void remoteDeviceDiscoveryFailed(final Registry registry, final RemoteDevice device,
			final Exception ex) {
	}

	/** A discovered device is fully described and registered. */
	public void remoteDeviceAdded(final Registry registry, final RemoteDevice device) {
	}

	/** A device said goodbye, expired or was removed. */
	public void remoteDeviceRemoved(final Registry registry, final RemoteDevice device) {
	}

	public void localDeviceAdded(final Registry registry, final LocalDevice device) {
	}

	public void localDeviceRemoved(final Registry registry, final LocalDevice device) {
	}
}
