/*
 * Headless retained fragment that owns the binding to CustomAndroidUpnpServiceImpl and the device
 * discovery for AbstractUpnpActivity. It binds on creation; once connected it registers
 * BrowseRegistryListener, replays already known devices and starts a search. Each added device is
 * tested by browsing the root of its ContentDirectory, and only a successful answer reports it to
 * the activity through onDeviceAdded, while removals and failed discoveries report onDeviceRemoved
 * directly. Because the instance is retained, the binding survives rotation and only the activity
 * reference is swapped in onAttach and onDetach. Selecting a device starts a browse dialog
 * activity.
 */
package org.telderia.geek.bdviewer.provider.dlna.driver;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.gui.provider.DlnaFolderDialog;
import org.telderia.geek.bdviewer.provider.dlna.DlnaDialog;
import org.telderia.geek.bdviewer.provider.dlna.DlnaProvider;

/**
 * This Fragment manages a single background task and retains itself across
 * configuration changes.
 */
public final class DeviceBrowseTaskFragment extends Fragment {

	private static final Logger LOG = LoggerBuilder.getLogger(DeviceBrowseTaskFragment.class.getName());

	/**
	 * Null between onDetach and the next onAttach; callbacks copy it and check for null before
	 * use.
	 */
	private AbstractUpnpActivity upnpActivity;
	/**
	 * Null until the service connects and after it disconnects; the refresh methods do nothing
	 * while it is null.
	 */
	private AndroidUpnpService mService;
	private final
    BrowseRegistryListener browseListener = new BrowseRegistryListener();

    /**
     * Hold first listener of service
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Assignment to global variable
			mService = (AndroidUpnpService) service;

			// Fire discovered devices and observe future devices discovery
			mService.getRegistry().addListener(browseListener);

			// Add to the local registry all devices of the remote registry
			// at the start of the application
			for (Device device : mService.getRegistry().getDevices()) {
				browseListener.deviceAdded(device);
			}
			// The search finds servers not yet in the registry; they arrive through the listener.
			mService.getControlPoint().search();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

    /**
     * Save the upnpActivity to communicate with
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Paranoid check
        if (null == activity) {
            return;
        }

        // Must run before onCreate, since bindServiceConnection reads the activity's application
        // context.
        upnpActivity = (AbstractUpnpActivity)activity;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// retain configuration changes
		super.onCreate(savedInstanceState);
		// Retaining keeps the instance across configuration changes, so onCreate, and hence the
		// bind, happens once.
		setRetainInstance(true);

		// UPNP
		bindServiceConnection();
	}

	/**
	 * Free the reference on upnpActivity
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference stops the old activity from being kept alive; pending callbacks
		// then see null and do nothing.
		this.upnpActivity = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding happens only on final destruction, not on rotation, because the fragment is
		// retained.
		unbindServiceConnection();
	}

	/**
	 * Manage selection from the list
	 *
	 * @param item
	 *            The selected item
	 */
	public void navigateTo(final Object item) {
		// Any other item type is ignored.
		if (item instanceof DeviceModel) {
			DeviceModel deviceModel = (DeviceModel) item;

			final Device device = deviceModel.getDevice();
			SharedPreferences sp = Preference.getPreference(upnpActivity);
			Intent intent;
			// The file variant opens DlnaDialog, the folder variant DlnaFolderDialog.
			if (upnpActivity.isFileSupported()) {
				// Import comic dialog
				intent = new Intent(upnpActivity, DlnaDialog.class);
			}
			else {
				// Import comic dialog
				intent = new Intent(upnpActivity, DlnaFolderDialog.class);
			}
			intent.putExtra(DlnaProvider.DLNA_PROPERTY_HOST, device.getDisplayString());
			// The cache path may be null when no cache was chosen yet.
			String cache = sp.getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
			intent.putExtra(DlnaProvider.DLNA_PROPERTY_CACHE_ROOT, cache);
			// Request code 1; the result ends up in AbstractUpnpActivity.onActivityResult.
			upnpActivity.startActivityForResult(intent, 1);
		}
	}

	/**
	 * Delegate to AndroidUpnp to refresh devices.
	 */
	public void refreshDevices()
	{
        if (null == mService)
        {
            return;
        }

		// Refresh items
		mService.getRegistry().removeAllRemoteDevices();
		for (Device device : mService.getRegistry().getDevices()) {
			browseListener.deviceAdded(device);
		}
		mService.getControlPoint().search();
	}

    /**
     * Delegate to AndroidUpnp to refresh current directory.
     */
    public void refreshCurrent()
    {
        if (null != mService)
        {
            if (upnpActivity != null) {
                // Unlike refreshDevices, this first re-sets the activity's list adapter.
                upnpActivity.onDisplayDevices();
			}
            mService.getRegistry().removeAllRemoteDevices();
            for (Device device : mService.getRegistry().getDevices()) {
                browseListener.deviceAdded(device);
            }
            mService.getControlPoint().search();
        }
    }

	private Boolean bindServiceConnection() {
        // The application context keeps the binding independent of the activity that is recreated
        // on rotation.
        Context appCtx = upnpActivity.getApplicationContext();
		if (appCtx == null) {
			// False only without an application context; a bind that throws is logged and still
			// returns true.
			return false;
		}
		try {
			appCtx.bindService(
					new Intent(upnpActivity, CustomAndroidUpnpServiceImpl.class),
					serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
			LOG.error("Unable to bind service", ex);
		}
		return true;
	}

	private Boolean unbindServiceConnection() {
		if (mService != null) {
			// The listener is removed first so no registry callbacks arrive after unbinding.
			mService.getRegistry().removeListener(browseListener);
		}
        Context appCtx = upnpActivity.getApplicationContext();
		if (appCtx == null) {
			return false;
		}
		try {
			appCtx.unbindService(serviceConnection);
		} catch (Exception ex) {
			LOG.error("Unable to unbind service", ex);
		}
		return true;
	}

    /**
     * Listener used to communicate with AndroidUpnpService
     */
    private final class BrowseRegistryListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry,
                RemoteDevice device) {
            // A device whose discovery has just started is usually not hydrated yet, so
            // deviceAdded skips it until remoteDeviceAdded fires.
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry,
                RemoteDevice device, final Exception ex) {
            deviceRemoved(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry,
                final RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry,
                final RemoteDevice device) {
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry,
                final LocalDevice device) {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry,
                final LocalDevice device) {
            deviceRemoved(device);
        }

        /**
         * Request explanation on the device
         * @param device The device to add
         */
        public void deviceAdded(final Device device) {
            DeviceModel model = new DeviceModel(R.drawable.icon_folder, device);

            // Browse the content directory; the device is listed once it answers
            Service<?, ?> service = model.getContentDirectory();
            // Devices without a ContentDirectory service, or not yet fully described, are never
            // listed.
            if (null != service && device.isFullyHydrated()) {
                // The browse runs asynchronously; its answer or failure comes back in the
                // callback.
                mService.getControlPoint().execute(
                		new CustomContentBrowseTestCallback(device, service)
                		);
            }
        }

        /**
         * Remove the device to the list and notify activity
         * @param device    The device removed
         */
        public void deviceRemoved(final Device device) {
            // A local copy keeps the null check valid even if onDetach clears the field meanwhile.
            final AbstractUpnpActivity activity = upnpActivity;
            if (activity != null) {
                activity.onDeviceRemoved(new DeviceModel(R.drawable.icon_folder, device));
            }
        }
    }

    /**
     * Explanation on the device request callback
     */
    private final class CustomContentBrowseTestCallback extends Browse {
        private final Device device;
        public CustomContentBrowseTestCallback(Device device, Service service) {
            // Browses object "0" (the root) for direct children, filter "*", from index 0, no
            // count limit, ascending by dc:title; the result only proves the server answers.
            super(service, "0", BrowseFlag.DIRECT_CHILDREN, "*", 0, null, new SortCriterion(true, "dc:title"));
            this.device = device;
        }

        @Override
		public void received(ActionInvocation invocation, DIDLContent didl) {
        	final AbstractUpnpActivity activity = upnpActivity;
        	if (activity != null) {
                // The returned content is ignored; a successful browse is what lists the device.
                activity.onDeviceAdded(new DeviceModel(R.drawable.icon_folder, device));
        	}
        }

        @Override
        public void updateStatus(Status status) {
        }

        /**
         * A failed browse leaves the device unlisted without notice.
         */
        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        }
    }

}
