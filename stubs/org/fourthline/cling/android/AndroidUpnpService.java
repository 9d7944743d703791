/*
 * Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpService (4thline, served by no
 * registry this project can use): what a client bound to AndroidUpnpServiceImpl gets, the
 * registry and the control point of the running UPnP stack. Only the members that the project
 * calls are here.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.registry.Registry;
import org.jupnp.controlpoint.ControlPoint;

public interface AndroidUpnpService {

	/**
	 * @return the devices found so far, and their listeners.
	 */
	Registry getRegistry();

	/**
	 * @return the control point that searches devices and runs actions such as a Browse.
	 */
	ControlPoint getControlPoint();
}
