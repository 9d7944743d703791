/*
 * Stand-in for Cling's org.fourthline.cling.android.AndroidRouter (4thline, served by no registry
 * this project can use): jUPnP's network router, as run by AndroidUpnpServiceImpl. On Android it
 * holds a Wi-Fi multicast lock while it is enabled, so that SSDP announcements reach the device,
 * and it follows the connectivity: it is disabled when the network is lost, and enabled again,
 * with a new search, when the network returns. Only the members that the project calls or
 * overrides are here.
 */
package org.fourthline.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.spi.InitializationException;
import org.jupnp.model.message.header.MXHeader;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {

	private static final Logger LOG = Logger.getLogger(AndroidRouter.class.getName());

	private final Context context;

	private final WifiManager.MulticastLock multicastLock;

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context receiverContext, final Intent intent) {
			final boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			try {
				if (connected && !isEnabled()) {
					if (enable()) {
						getConfiguration().getAsyncProtocolExecutor().execute(
								getProtocolFactory().createSendingSearch(new STAllHeader(), MXHeader.DEFAULT_VALUE));
					}
				} else if (!connected && isEnabled()) {
					disable();
				}
			} catch (final org.jupnp.transport.RouterException e) {
				LOG.log(Level.WARNING, "Unable to follow the connectivity change", e);
			}
		}
	};

	public AndroidRouter(final UpnpServiceConfiguration configuration, final ProtocolFactory protocolFactory,
			final Context context) throws InitializationException {
		super(configuration, protocolFactory);
		this.context = context;
		final WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifiManager == null ? null : wifiManager.createMulticastLock(AndroidRouter.class.getSimpleName());
		if (multicastLock != null) {
			multicastLock.setReferenceCounted(false);
		}
		context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public boolean enable() throws org.jupnp.transport.RouterException {
		final boolean enabled = super.enable();
		if (enabled && multicastLock != null) {
			multicastLock.acquire();
		}
		return enabled;
	}

	@Override
	public boolean disable() throws org.jupnp.transport.RouterException {
		final boolean disabled = super.disable();
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
		return disabled;
	}

	@Override
	public void shutdown() throws org.jupnp.transport.RouterException {
		try {
			context.unregisterReceiver(connectivityReceiver);
		} catch (final IllegalArgumentException e) {
			LOG.log(Level.FINE, "Connectivity receiver already unregistered", e);
		}
		super.shutdown();
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
	}

	/**
	 * Takes the given router lock, waiting at most the given time in milliseconds.
	 *
	 * @throws RouterException when the lock was not free in time, or the wait was interrupted (the
	 *             cause is then the InterruptedException).
	 */
	@Override
	protected void lock(final Lock lock, final int timeoutMilliseconds) throws RouterException {
		try {
			super.lock(lock, timeoutMilliseconds);
		} catch (final org.jupnp.transport.RouterException e) {
			throw new RouterException(e.getMessage(), e.getCause());
		}
	}
}
