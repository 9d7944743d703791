/*
 * Base list screen that shows the DLNA servers found on the network. onCreate applies the theme
 * and creates or reuses a retained DeviceBrowseTaskFragment, which owns the UPnP service and calls
 * back onDisplayDevices, onDeviceAdded and onDeviceRemoved; these post their adapter changes to
 * the UI thread. Wi-Fi state broadcasts and preference changes trigger refreshes through the
 * fragment. A tapped device makes the fragment open a browse dialog, and its result is handed back
 * to this screen's caller before finishing. Subclasses choose, via isFileSupported, between the
 * file and folder dialog and the action bar colour.
 */
package org.telderia.geek.bdviewer.provider.dlna.driver;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.CustomListActivity;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;

public abstract class AbstractUpnpActivity extends CustomListActivity implements DeviceCallbacks, OnSharedPreferenceChangeListener {

    private ArrayAdapter<CustomListItem> mDeviceListAdapter;
    private DeviceBrowseTaskFragment mFragment;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlna);
		SharedPreferences prefs = Preference.getPreference(this);
		String str = prefs.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());
		DefaultViewTheme theme = null;
		try {
			// A stored name that is not a DefaultViewTheme constant makes valueOf throw, falling
			// back to DEFAULT.
			theme = Enum.valueOf(DefaultViewTheme.class, str);
		} catch (Exception e) {
			theme = DefaultViewTheme.DEFAULT;
		}
		if (theme == DefaultViewTheme.COLORFUL) {
			// Change for colorful selector
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				// The colourful theme tints the action bar differently for the file and the folder
				// variant.
				boolean addButton = isFileSupported();
				if (addButton) {
	                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_menu_open_other)));
				} else {
	                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_menu_add_other)));
				}
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}

		FragmentManager fm = getFragmentManager();
        // The tag must match the one used when adding, so after a rotation the retained fragment
        // is found again rather than a second one being created.
        mFragment = (DeviceBrowseTaskFragment) fm.findFragmentByTag("task");

        // Adapter to manager items of list
        setListAdapter(mDeviceListAdapter = new CustomListAdapter(this));

        // If the TaskFragment has not been created, instantiate it.
        if (mFragment == null) {
             mFragment = new DeviceBrowseTaskFragment();
             fm.beginTransaction().add(mFragment, "task").commit();
        } else {
            // A reused fragment still holds its service binding, so it can refresh at once; a new
            // fragment binds in its own onCreate and lists devices when connected.
            mFragment.refreshDevices();
            mFragment.refreshCurrent();
        }
        // Both this listener and the Wi-Fi receiver below are released in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        this.registerReceiver(receiver, intentFilter);
	}

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A broadcast without the state extra is treated as unknown and shows the warning.
                int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                TextView text = (TextView) findViewById(R.id.wifi_warning);
                switch(extra) {
                case WifiManager.WIFI_STATE_ENABLED:
                	// Wi-Fi back on hides the warning and restarts discovery so servers reappear.
                	text.setVisibility(View.GONE);
                    if (mFragment != null) {
                        mFragment.refreshDevices();
                        mFragment.refreshCurrent();
                    }
                	break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                	text.setVisibility(View.VISIBLE);
                	break;
                // Transitional states leave the list and warning unchanged until a final state
                // arrives.
                case WifiManager.WIFI_STATE_ENABLING:
                	break;
                case WifiManager.WIFI_STATE_DISABLING:
                	break;
                case WifiManager.WIFI_STATE_DISABLED:
                	text.setVisibility(View.VISIBLE);
                	// With Wi-Fi off, listed servers are dropped from the adapter.
                	mDeviceListAdapter.clear();
                	break;
                default:
                	break;
                }
            }
        }
    };
    
	/**
	 * mFragment is set in onCreate, so this must only be called after it.
	 */
	public void refreshList() {
        // Notify fragment to refresh current directory
        mFragment.refreshCurrent();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }
	
	/**
	 * Any shared preference change triggers a refresh, whichever key changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
        // Notify fragment to refresh current directory
        mFragment.refreshCurrent();
	}
    
    @Override
    protected void onListItemClick(ListView li, View v, int pos, long id) {
        // The fragment acts only when the clicked item is a DeviceModel.
        mFragment.navigateTo(li.getItemAtPosition(pos));
        super.onListItemClick(li, v, pos, id);
    }

    /**
     * Method called when the AndroidUpnpService can display the list
     */
    @Override
    public void onDisplayDevices()
    {
        // Show available servers
        runOnUiThread(new Runnable() {
            public void run() {
                // Re-setting the adapter is posted to the UI thread because this callback may come
                // from a non-UI thread.
                setListAdapter(mDeviceListAdapter);
            }
        });
    }

    /**
     * Method called when a new device is discovered
     * @param device The device discovered
     */
    @Override
    public void onDeviceAdded(final DeviceModel device) {
        if (device != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // ArrayAdapter finds the position by equality, so a device reported twice
                    // replaces its entry in place instead of being listed twice.
                    int position = mDeviceListAdapter.getPosition(device);
                    if (position >= 0) {
                        // Device already in the list, re-set new value at same position
                        mDeviceListAdapter.remove(device);
                        mDeviceListAdapter.insert(device, position);
                    } else {
                        mDeviceListAdapter.add(device);
                    }
                }
            });
        }
    }

    /**
     * Method called when a device have disappeared
     * @param device    The device removed
     */
    @Override
    public void onDeviceRemoved(final DeviceModel device) {
        if (device != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The fragment builds a new DeviceModel for each callback, so removal relies
                    // on DeviceModel equality rather than identity.
                    mDeviceListAdapter.remove(device);
                }
            });
        }
    }

    public abstract boolean isFileSupported();
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Receives the result of the dialog started by the fragment with request code 1, passes it
		// to this screen's caller and closes; the request code is not checked.
		setResult(resultCode, data);
		finish();
	}
    
}
