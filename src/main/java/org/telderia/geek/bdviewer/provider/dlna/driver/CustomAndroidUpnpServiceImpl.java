/*
 * Android UPnP service that plugs in CustomAndroidRouter and keeps teardown errors from escaping.
 */
package org.telderia.geek.bdviewer.provider.dlna.driver;

import android.content.Context;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class CustomAndroidUpnpServiceImpl extends AndroidUpnpServiceImpl {

	private static final Logger LOG = LoggerBuilder.getLogger(CustomAndroidUpnpServiceImpl.class.getName());

	@Override
	protected AndroidRouter createRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
		return new CustomAndroidRouter(configuration, protocolFactory, context);
	}
	
	@Override
	public void onDestroy()
	{
		// Shutdown errors are logged rather than thrown, so super.onDestroy still runs.
		try {
			upnpService.shutdown();
		}
		catch(Throwable t) {
			LOG.error("Error while shutdown UpnpService", t);
		}
		try {
			// Errors from the parent teardown are also only logged, so destroying the service
			// never throws.
			super.onDestroy();
		}
		catch(Throwable t) {
			LOG.error("Error while destroy CustomAndroidUpnpServiceImpl", t);
		}
	}	
	
}
