/*
 * Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpServiceImpl (4thline, served by no
 * registry this project can use): an Android Service that runs a UPnP control point (jUPnP's
 * UpnpServiceImpl: registry, control point and an AndroidRouter) from onCreate to onDestroy, and
 * hands it to bound clients through a Binder that is an AndroidUpnpService. The stack has no
 * HTTP server: it only searches devices and calls their actions, which is all the project does.
 * Only the members that the project calls or overrides are here.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.transport.Router;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

public class AndroidUpnpServiceImpl extends Service {

	/**
	 * The running UPnP stack, set in onCreate.
	 */
	protected UpnpService upnpService;

	private final Binder binder = new Binder();

	@Override
	public void onCreate() {
		super.onCreate();
		final UpnpServiceConfiguration androidConfiguration = new AndroidUpnpServiceConfiguration();
		upnpService = new UpnpServiceImpl(androidConfiguration) {

			@Override
			protected org.jupnp.protocol.ProtocolFactory createProtocolFactory() {
				return new AndroidProtocolFactory(this);
			}

			@Override
			protected Router createRouter(final org.jupnp.protocol.ProtocolFactory protocolFactory,
					final org.jupnp.registry.Registry registry) {
				return AndroidUpnpServiceImpl.this.createRouter(androidConfiguration, (ProtocolFactory) protocolFactory,
						AndroidUpnpServiceImpl.this);
			}
		};
		// Starts the router on the current networks and sends a first search.
		upnpService.startup();
	}

	/**
	 * Builds the network router of the stack; subclasses may return their own.
	 */
	protected AndroidRouter createRouter(final UpnpServiceConfiguration configuration,
			final ProtocolFactory protocolFactory, final Context context) {
		return new AndroidRouter(configuration, protocolFactory, context);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	/**
	 * Stops the stack; a stack already stopped stays so.
	 */
	@Override
	public void onDestroy() {
		upnpService.shutdown();
		super.onDestroy();
	}

	/**
	 * The binder handed to clients: the registry and the control point of the running stack.
	 */
	protected class Binder extends android.os.Binder implements AndroidUpnpService {

		@Override
		public Registry getRegistry() {
			return new Registry(upnpService.getRegistry());
		}

		@Override
		public ControlPoint getControlPoint() {
			return upnpService.getControlPoint();
		}
	}

	/**
	 * jUPnP's default configuration, allowed on Android, with no stream (HTTP) server.
	 */
	private static final class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration
			implements UpnpServiceConfiguration {

		AndroidUpnpServiceConfiguration() {
			// false: jUPnP's own runtime check would refuse Android.
			super(false);
		}

		@Override
		public StreamServer createStreamServer(final NetworkAddressFactory networkAddressFactory) {
			// No local devices and no event subscriptions, so nothing has to be served.
			return null;
		}
	}

	/**
	 * jUPnP's protocol factory under Cling's name.
	 */
	private static final class AndroidProtocolFactory extends ProtocolFactoryImpl implements ProtocolFactory {

		AndroidProtocolFactory(final UpnpService upnpService) {
			super(upnpService);
		}
	}
}
