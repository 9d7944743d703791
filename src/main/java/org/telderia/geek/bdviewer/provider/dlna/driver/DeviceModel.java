package org.telderia.geek.bdviewer.provider.dlna.driver;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;

/**
 * One UPnP device of the server list. Its title is the device display string, the name under
 * which DlnaProvider finds the server again. Two models of the same device are equal.
 */
public final class DeviceModel implements CustomListItem {

	/**
	 * The type of the content directory service.
	 */
	private static final String CONTENT_DIRECTORY_SERVICE_NAME = "ContentDirectory";

	private final int icon;

	private final Device device;

	public DeviceModel(final int icon, final Device device) {
		this.icon = icon;
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * @return the content directory service of the device, or null if it has none.
	 */
	public Service<?, ?> getContentDirectory() {
		for (final Service<?, ?> service : device.getServices()) {
			if (CONTENT_DIRECTORY_SERVICE_NAME.equals(service.getServiceType().getType())) {
				return service;
			}
		}
		return null;
	}

	@Override
	public int getIcon() {
		return icon;
	}

	@Override
	public String getTitle() {
		return device.getDisplayString();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof DeviceModel && device.equals(((DeviceModel) obj).device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}
}
