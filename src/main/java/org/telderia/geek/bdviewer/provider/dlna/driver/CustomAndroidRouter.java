/*
 * AndroidRouter whose lock acquisition retries a bounded number of times when the wait is
 * interrupted, with a 30 second lock timeout.
 */
package org.telderia.geek.bdviewer.provider.dlna.driver;

import android.content.Context;

import java.util.concurrent.locks.Lock;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.spi.InitializationException;

public class CustomAndroidRouter extends AndroidRouter {

	private static final int LOCK_TIMEOUT_IN_MS = 30000;

	/**
	 * Counted from 0, this allows five retries, six attempts in all.
	 */
	private final int INTERRUPTED_EXCEPTION_MAX_COUNT = 5;

	public CustomAndroidRouter(UpnpServiceConfiguration configuration,
			ProtocolFactory protocolFactory, Context context)
			throws InitializationException {
		super(configuration, protocolFactory, context);
	}

	@Override
	protected void lock(Lock lock, int seconds) throws RouterException {
		lock(lock, seconds, 0);
	}

	/**
	 * Recursive retry: attempt with count 0 fails interrupted, calls itself with 1, and so on; the
	 * failure at count 5 is rethrown.
	 */
	protected void lock(Lock lock, int seconds, int count)
			throws RouterException {
		try {
			super.lock(lock, seconds);
		} catch (RouterException e) {
			Throwable cause = e.getCause();
			// Any other cause, such as a timeout, is rethrown at once without retrying.
			if (cause != null && (cause instanceof InterruptedException)) {
				// Retry a limited number of times when interrupted
				if (count < INTERRUPTED_EXCEPTION_MAX_COUNT) {
					lock(lock, seconds, count + 1);
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}
	}

	@Override
	protected int getLockTimeoutMillis() {
		// Reported to AndroidRouter as the lock timeout, 30000 ms.
		return LOCK_TIMEOUT_IN_MS;
	}

}
