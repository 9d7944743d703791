package org.telderia.geek.bdviewer.provider.dlna.driver;

/**
 * What the device discovery tells the server list. The calls come from UPnP threads.
 */
public interface DeviceCallbacks {

	/**
	 * The list of devices can be shown.
	 */
	void onDisplayDevices();

	/**
	 * A device with a working content directory was found.
	 * 
	 * @param device the device.
	 */
	void onDeviceAdded(DeviceModel device);

	/**
	 * A device is gone.
	 * 
	 * @param device the device.
	 */
	void onDeviceRemoved(DeviceModel device);
}
