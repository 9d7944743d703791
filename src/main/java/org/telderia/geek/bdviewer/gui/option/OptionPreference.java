/*
 * Runs the option screen: headers come from a resource, and four dialogs edit autoscroll speed,
 * screen brightness, swipe sensitivity and a reset of all options. The slider dialogs write to the
 * shared preferences as soon as a slider moves. onCreateDialog builds each dialog once and wires
 * these live writes. onPrepareDialog runs each time a dialog is shown: it sets the slider from the
 * stored value and keeps a copy of that value, which Restore and Cancel go back to. Permission and
 * activity results of the Drive account flow are passed to static helpers of
 * OptionSystemPreferenceFragment, and the chosen account name is stored before the next step
 * starts.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.CustomPreferenceActivity;
import org.telderia.geek.bdviewer.library.db.drive.ExportLibraryXmlOnDriveTask;
import org.telderia.geek.bdviewer.library.db.drive.ExportOptionXmlOnDriveTask;
import org.telderia.geek.bdviewer.library.db.drive.ImportLibraryFileFromDriveTask;
import org.telderia.geek.bdviewer.library.db.drive.ImportOptionFileFromDriveTask;

public final class OptionPreference extends CustomPreferenceActivity {

	/**
	 * Ids of the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
	 */
	public static final int DIALOG_AUTOSCROLL_SPEED = 100001;
	public static final int DIALOG_SCREEN_BRIGHTNESS = 100002;
	public static final int DIALOG_SWIPE_SENSITIVITY = 100003;
	public static final int DIALOG_RESTORE_DEFAULT = 100004;

	/**
	 * Request codes for activities started for a result, sorted out in onActivityResult: account
	 * pickers store the account, and authorization screens start a Drive task.
	 */
	public static final int REQUEST_ACCOUNT_PICKER = 1;
	public static final int REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_IMPORT = 2;
	public static final int REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_EXPORT = 3;
	public static final int REQUEST_AUTHORIZATION_FOR_LIBRARY_IMPORT = 4;
	public static final int REQUEST_AUTHORIZATION_FOR_LIBRARY_EXPORT = 5;
	public static final int REQUEST_ACCOUNT_PICKER_FOR_OPTION_IMPORT = 6;
	public static final int REQUEST_ACCOUNT_PICKER_FOR_OPTION_EXPORT = 7;
	public static final int REQUEST_AUTHORIZATION_FOR_OPTION_IMPORT = 8;
	public static final int REQUEST_AUTHORIZATION_FOR_OPTION_EXPORT = 9;

	/**
	 * Permission request codes; onRequestPermissionsResult maps each one back to its Drive action.
	 */
	public static final int REQUEST_ACCOUNT_PERMISSION_FOR_OPTION_IMPORT = 10;
	public static final int REQUEST_ACCOUNT_PERMISSION_FOR_OPTION_EXPORT = 11;
	public static final int REQUEST_ACCOUNT_PERMISSION_FOR_LIBRARY_IMPORT = 12;
	public static final int REQUEST_ACCOUNT_PERMISSION_FOR_LIBRARY_EXPORT = 13;

	/**
	 * Top of the stored brightness scale; the window brightness is value / 255, so 255 gives full
	 * brightness 1.0.
	 */
	private static final int MAX_BRIGHTNESS_VALUE = 255;
	/**
	 * Speed stored at slider progress 100; the code treats progress as a percent, so progress 40
	 * stores 40 * 750 / 100 = 300.
	 */
	private static final long MAX_AUTOSCROLL_VALUE = 750;

	private static final Logger LOG = LoggerBuilder.getLogger(OptionPreference.class);

	@Override
	public void onBuildHeaders(final List<PreferenceActivity.Header> _target) {
		// Headers come from the same preference_headers resource that OptionPreferenceFragment
		// loads.
		loadHeadersFromResource(R.xml.preference_headers, _target);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu _menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, _menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem _item) {

		switch (_item.getItemId()) {
		// The action bar's home item closes the screen without setting a result, unlike the back
		// key.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(_item);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onPrepareOptionsMenu(final Menu _menu) {
		// Runs each time the menu is prepared, so the toggle always shows the stored advanced-mode
		// flag; the menu item's action view is assumed to exist.
		final MenuItem menuItem = _menu.findItem(R.id.enhanced);
		final View actionView = menuItem.getActionView();
		final ToggleButton enhancedSwitch = (ToggleButton) actionView.findViewById(R.id.switchForActionBar);
		if (enhancedSwitch != null) {
			final boolean enhancedMode = Preference.getPreference(this).getBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE,
					OptionAdvanceMode.DEFAULT.isAdvance());
			enhancedSwitch.setChecked(enhancedMode);
			enhancedSwitch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View _v) {
					final ToggleButton enhancedSwitch = (ToggleButton) _v;
					final Editor prefEditor = Preference.getPreference(OptionPreference.this).edit();
					prefEditor.putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, enhancedSwitch.isChecked());
					// apply writes to disk later, but the in-memory value changes at once, so the
					// relaunched screen already reads the new mode.
					prefEditor.apply();
					// Relaunches this activity with its own intent and no transition, so the whole
					// screen is rebuilt under the new mode. The new screen takes over the reply to
					// the caller, which only an activity not yet finished can hand on.
					final Intent intent = getIntent();
					// Calling this before and after finish turns off both the opening and the
					// closing animation.
					OptionPreference.this.overridePendingTransition(0, 0);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(intent);
					finish();
					OptionPreference.this.overridePendingTransition(0, 0);
				}
			});
		}
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(final int _keyCode, final KeyEvent _event) {

		switch (_keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back returns RESULT_OK with the launching intent as data, then closes.
			setResult(RESULT_OK, getIntent());
			finish();
			return true;

		default:
			return super.onKeyDown(_keyCode, _event);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPrepareDialog(final int _id, final Dialog _dialog) {
		final SharedPreferences preference = Preference.getPreference(this);
		final ContentResolver resolver = getContentResolver();
		// Only the swipe-sensitivity case uses this maximum fling velocity.
		final int maxFlingVelocity = ViewConfiguration.get(this).getScaledMaximumFlingVelocity();

		switch (_id) {
		case DIALOG_AUTOSCROLL_SPEED:
			final SeekBar autoscrollSeekBar = (SeekBar) _dialog.findViewById(R.id.autoscroll);
			// Stored speed becomes a slider percent, rounded and at least 1: the default 250 gives
			// 250 * 100 / 750 = 33.3, so 33.
			autoscrollSeekBar.setProgress((int) Math.max(Math.round(
					preference.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, 250L) * 100f / MAX_AUTOSCROLL_VALUE), 1));
			final Button autoscrollRestoreButton = (Button) _dialog.findViewById(R.id.autoscroll_restore);
			final Button autoscrollCancelButton = (Button) _dialog.findViewById(R.id.autoscroll_cancel);
			// The value in place when the dialog opens; the slider overwrites the preference as it
			// moves, so this copy is the only record of the earlier value.
			final long autoscrollRestoreValue = preference.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, 250L);
			autoscrollRestoreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View _v) {
					// Integer division truncates here, where the first setup rounds: 740 gives 98
					// here but 99 when the dialog opens.
					final int progress = Math.max((int) (autoscrollRestoreValue * 100 / MAX_AUTOSCROLL_VALUE), 1);
					autoscrollSeekBar.setProgress(progress);

				}
			});
			autoscrollCancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View _v) {
					// Cancel writes the saved value back, at least 1, which undoes any writes the
					// slider made.
					final long value = Math.max(autoscrollRestoreValue, 1);
					final Editor prefsEditor = preference.edit();
					prefsEditor.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, value);
					prefsEditor.apply();
					CoreHelper.dismissDialog(_dialog);
				}
			});
			break;
		case DIALOG_SCREEN_BRIGHTNESS:
			final SeekBar screenBrightness = (SeekBar) _dialog.findViewById(R.id.screen_brightness);
			final CheckBox systemValueButton = (CheckBox) _dialog.findViewById(R.id.system_value);
			try {
				// A stored value of -1 means follow the system brightness: the box is ticked and
				// the slider is turned off.
				boolean useSystem = preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1) == -1;
				systemValueButton.setChecked(useSystem);
				screenBrightness.setEnabled(!useSystem);
				// System brightness is read from Settings.System on a 0 to 255 scale; if the
				// setting is missing this throws SettingNotFoundException.
				final int currentValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
				// Uses the stored value, or the system value if none is stored, as a percent of
				// 255; stored 128 gives 50.2, so 50. A stored -1 gives -0.39, so it is held at 1.
				screenBrightness.setProgress(Math.max(Math.round(preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, currentValue) * 100f
						/ MAX_BRIGHTNESS_VALUE), 1));
			} catch (final SettingNotFoundException e) {
				LOG.error("Unable to find screen brightness level", e);
				// If the system value can't be read, the slider starts at the middle.
				screenBrightness.setProgress(50);
			}
			final Button brightnessRestoreButton = (Button) _dialog.findViewById(R.id.screen_brightness_restore);
			final Button brightnessCancelButton = (Button) _dialog.findViewById(R.id.screen_brightness_cancel);
			try {
				final int currentValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
				final boolean restoreUseSystemValue = preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1) == -1;
				// In system mode the value to go back to is the current system brightness rather
				// than the stored -1.
				final int restoreValue = restoreUseSystemValue ? currentValue : preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, currentValue);
				brightnessRestoreButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View _v) {
						// Restore puts back the saved mode and slider position without writing
						// anything itself.
						screenBrightness.setEnabled(!restoreUseSystemValue);
						systemValueButton.setChecked(restoreUseSystemValue);
						final int progress = Math.max(restoreValue * 100 / MAX_BRIGHTNESS_VALUE, 1);
						screenBrightness.setProgress(progress);
					}
				});
				systemValueButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View _v) {
						// Ticking stores -1 and sets the window brightness to -1, which removes
						// the window's own override and lets the system level apply.
						if (systemValueButton.isChecked()) {
							final Editor prefsEditor = preference.edit();
							prefsEditor.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1);
							prefsEditor.apply();
							final WindowManager.LayoutParams params = getWindow().getAttributes();
							params.screenBrightness = -1;
							getWindow().setAttributes(params);
						} else {
							// Unticking moves the slider back to the saved level.
							final int progress = Math.max(restoreValue * 100 / MAX_BRIGHTNESS_VALUE, 1);
							screenBrightness.setProgress(progress);
						}
						screenBrightness.setEnabled(!systemValueButton.isChecked());
					}
				});
				brightnessCancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View _v) {
						// Cancel writes back the saved mode and level and applies it to the
						// window; 128 gives 128 / 255, about 0.50.
						if (restoreUseSystemValue) {
							final Editor prefsEditor = preference.edit();
							prefsEditor.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1);
							prefsEditor.apply();
							final WindowManager.LayoutParams params = getWindow().getAttributes();
							params.screenBrightness = -1;
							getWindow().setAttributes(params);
						} else {
							final int value = Math.max(restoreValue, 1);
							final Editor prefsEditor = preference.edit();
							prefsEditor.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, value);
							prefsEditor.apply();
							final WindowManager.LayoutParams params = getWindow().getAttributes();
							params.screenBrightness = (float) value / MAX_BRIGHTNESS_VALUE;
							getWindow().setAttributes(params);
						}
						CoreHelper.dismissDialog(_dialog);
					}
				});
			} catch (final SettingNotFoundException e) {
				// With no readable system value there is nothing to go back to, so Restore and
				// Cancel are turned off, and the system box gets no listener.
				brightnessRestoreButton.setEnabled(false);
				brightnessCancelButton.setEnabled(false);
				LOG.error("Unable to find screen brightness level", e);
			}
			break;
		case DIALOG_SWIPE_SENSITIVITY:
			final SeekBar swipeVelocitySeekBar = (SeekBar) _dialog.findViewById(R.id.sensitivity);
			// Velocity maps to the slider on a log scale: round(log10(v) * 100 / log10(max)), at
			// least 1. If max were 8000 and v were 50, this gives 169.9 / 3.903 = 43.5, so 44.
			swipeVelocitySeekBar.setProgress(Math.max((int) Math.round(Math.log10(preference.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY,
					ViewConfiguration.get(this).getScaledMinimumFlingVelocity())) * 100 / Math.log10(maxFlingVelocity)), 1));
			final Button swipeVelocityRestoreButton = (Button) _dialog.findViewById(R.id.sensitivity_restore);
			final Button swipeVelocityCancelButton = (Button) _dialog.findViewById(R.id.sensitivity_cancel);
			// Copy of the velocity when the dialog opens, used by Restore and Cancel; the default
			// is the system's minimum fling velocity.
			final int swipeVelocityRestoreValue = preference.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY,
					ViewConfiguration.get(this).getScaledMinimumFlingVelocity());
			swipeVelocityRestoreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View _v) {
					final int progress = Math.max((int) Math.round(Math.log10(swipeVelocityRestoreValue) * 100 / Math.log10(maxFlingVelocity)), 1);
					swipeVelocitySeekBar.setProgress(progress);
				}
			});
			swipeVelocityCancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View _v) {
					// Cancel writes the saved velocity back, at least 1.
					final int value = Math.max(swipeVelocityRestoreValue, 1);
					final Editor prefsEditor = preference.edit();
					prefsEditor.putInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, value);
					prefsEditor.apply();
					CoreHelper.dismissDialog(_dialog);
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(final int _id) {
		final SharedPreferences preference = Preference.getPreference(this);
		// Stays null for the reset confirmation and for unknown ids.
		Dialog dialog = null;
		switch (_id) {
		case DIALOG_AUTOSCROLL_SPEED:
			dialog = new Dialog(this);
			final LayoutInflater autoscrollInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = autoscrollInflater.inflate(R.layout.autoscroll_changer, null);
			dialog.setContentView(layout);
			dialog.setTitle(R.string.autoscroll_type_input);
			final TextView autoscrollText = (TextView) layout.findViewById(R.id.autoscroll_value);
			final SeekBar autoscrollSeekBar = (SeekBar) layout.findViewById(R.id.autoscroll);
			autoscrollSeekBar.setOnSeekBarChangeListener(new SeekBarToTextListener(autoscrollText) {
				@Override
				public void doUpdate(final SeekBar _seekBar, final int _progress) {
					// Each move is saved at once, and 0 is held at 1: progress 40 stores 300, and
					// progress 0 stores 1.
					final long value = Math.max(_progress * MAX_AUTOSCROLL_VALUE / 100, 1);
					final Editor prefsEditor = preference.edit();
					prefsEditor.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, value);
					prefsEditor.apply();
				}
			});
			final Dialog dialogAutoscrollLocal = dialog;
			// Apply only closes the dialog, because every move is already saved.
			final Button autoscrollApplyButton = (Button) dialog.findViewById(R.id.autoscroll_apply);
			autoscrollApplyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View _v) {
					CoreHelper.dismissDialog(dialogAutoscrollLocal);
				}
			});
			break;
		case DIALOG_SCREEN_BRIGHTNESS:
			dialog = new Dialog(this);
			final LayoutInflater brightnessInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View brightnessChangerView = brightnessInflater.inflate(R.layout.luminosity_changer, null);
			dialog.setContentView(brightnessChangerView);
			dialog.setTitle(R.string.screen_brightness_type_input);
			final TextView brightnessText = (TextView) brightnessChangerView.findViewById(R.id.screen_brightness_value);
			final CheckBox systemBrightnessButton = (CheckBox) brightnessChangerView.findViewById(R.id.system_value);
			final SeekBar brightnessSeekBar = (SeekBar) brightnessChangerView.findViewById(R.id.screen_brightness);
			brightnessSeekBar.setOnSeekBarChangeListener(new SeekBarToTextListener(brightnessText) {
				@Override
				public void doUpdate(final SeekBar _seekBar, final int _progress) {
					// While the system box is ticked, slider moves are neither saved nor applied.
					if (!systemBrightnessButton.isChecked()) {
						// Percent to the 0 to 255 scale, truncated: 50 gives 127, and the window
						// gets 127 / 255, about 0.498.
						final int value = Math.max(_progress * MAX_BRIGHTNESS_VALUE / 100, 1);
						final Editor prefsEditor = preference.edit();
						prefsEditor.putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, value);
						prefsEditor.apply();
						final WindowManager.LayoutParams params = getWindow().getAttributes();
						params.screenBrightness = (float) value / MAX_BRIGHTNESS_VALUE;
						getWindow().setAttributes(params);
					}
				}
			});
			final Dialog dialogLocal = dialog;
			final Button brightnessApplyButton = (Button) dialog.findViewById(R.id.screen_brightness_apply);
			brightnessApplyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View _v) {
					CoreHelper.dismissDialog(dialogLocal);
				}
			});
			break;
		case DIALOG_SWIPE_SENSITIVITY:
			dialog = new Dialog(this);
			final LayoutInflater swipeVelocityInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View swipeVelocityLayout = swipeVelocityInflater.inflate(R.layout.swipe_sensitivity_changer, null);
			dialog.setContentView(swipeVelocityLayout);
			dialog.setTitle(R.string.swipe_sensitivity_type_input);
			// Holds log10 of the maximum, not the velocity itself: with log10(max) = 3.903,
			// progress 44 gives 10^1.717, about 52.
			final double maxFlingVelocity = Math.log10(ViewConfiguration.get(this).getScaledMaximumFlingVelocity());
			final TextView swipeVelocityText = (TextView) swipeVelocityLayout.findViewById(R.id.sensitivity_value);
			final SeekBar swipeVelocitySeekBar = (SeekBar) swipeVelocityLayout.findViewById(R.id.sensitivity);
			swipeVelocitySeekBar.setOnSeekBarChangeListener(new SeekBarToTextListener(swipeVelocityText) {
				@Override
				public void doUpdate(final SeekBar _seekBar, final int _progress) {
					// progress maps logarithmically onto the fling velocity range
					final int value = Math.max((int) Math.pow(10, maxFlingVelocity * _progress / 100), 1);
					final Editor prefsEditor = preference.edit();
					prefsEditor.putInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, value);
					prefsEditor.apply();
				}
			});
			final Dialog dialogSensitivityLocal = dialog;
			final Button swipeVelocityApplyButton = (Button) dialog.findViewById(R.id.sensitivity_apply);
			swipeVelocityApplyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View _v) {
					CoreHelper.dismissDialog(dialogSensitivityLocal);
				}
			});
			break;
		case DIALOG_RESTORE_DEFAULT:
			// Yes clears every key in these preferences, including the Drive account name and the
			// advanced-mode flag; No does nothing.
			final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface _dialog, final int _which) {
					if (_which == DialogInterface.BUTTON_POSITIVE) {
						final Editor prefsEditor = preference.edit();
						prefsEditor.clear();
						prefsEditor.apply();
						CoreHelper.showToast(OptionPreference.this, R.string.reset_option_default_done);
					}
				}
			};
			// The alert is shown here and not returned, so it is not kept as a managed dialog and
			// is built again on each request.
			final AlertDialog.Builder confirmationBuilder = new AlertDialog.Builder(this);
			confirmationBuilder.setMessage(R.string.confirmation).setPositiveButton(R.string.yes, clickListener)
					.setNegativeButton(R.string.no, clickListener).show();
			break;
		default:
			break;
		}
		return dialog;
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(final int _requestCode, final String[] _permissions, final int[] _grantResults) {
		// _grantResults is not read: each known code calls the matching Drive action again.
		switch (_requestCode) {
		case REQUEST_ACCOUNT_PERMISSION_FOR_OPTION_IMPORT:
			OptionSystemPreferenceFragment.importOptionFromGoogleDrive(OptionPreference.this);
			break;
		case REQUEST_ACCOUNT_PERMISSION_FOR_OPTION_EXPORT:
			OptionSystemPreferenceFragment.exportOptionToGoogleDrive(OptionPreference.this);
			break;
		case REQUEST_ACCOUNT_PERMISSION_FOR_LIBRARY_IMPORT:
			OptionSystemPreferenceFragment.importLibraryFromGoogleDrive(OptionPreference.this);
			break;
		case REQUEST_ACCOUNT_PERMISSION_FOR_LIBRARY_EXPORT:
			OptionSystemPreferenceFragment.exportLibraryToGoogleDrive(OptionPreference.this);
			break;
		}
		
	}

	@Override
	public void onActivityResult(final int _requestCode, final int _resultCode, final Intent _data) {
		switch (_requestCode) {
		// The plain picker only stores the chosen account.
		case REQUEST_ACCOUNT_PICKER:
			if (_resultCode == RESULT_OK && _data != null && _data.getExtras() != null) {
				persistAccountName(_data);
			}
			break;
		case REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_IMPORT:
			if (_resultCode == RESULT_OK && _data != null && _data.getExtras() != null) {
				// The account name is stored before the Drive step is posted, so the preference
				// already holds it when that step runs.
				persistAccountName(_data);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OptionSystemPreferenceFragment.startLibraryDriveImport(OptionPreference.this);
					}
				});
			}
			break;
		case REQUEST_ACCOUNT_PICKER_FOR_LIBRARY_EXPORT:
			if (_resultCode == RESULT_OK && _data != null && _data.getExtras() != null) {
				persistAccountName(_data);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OptionSystemPreferenceFragment.startLibraryDriveExport(OptionPreference.this);
					}
				});
			}
			break;
		case REQUEST_AUTHORIZATION_FOR_LIBRARY_IMPORT:
			// Once the user grants access, the task is built and started directly, without going
			// through the picker again.
			if (_resultCode == RESULT_OK) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final ImportLibraryFileFromDriveTask task = new ImportLibraryFileFromDriveTask(OptionPreference.this);
						task.executeInUIThread();
					}
				});
			}
			break;
		case REQUEST_AUTHORIZATION_FOR_LIBRARY_EXPORT:
			if (_resultCode == RESULT_OK) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final ExportLibraryXmlOnDriveTask task = new ExportLibraryXmlOnDriveTask(OptionPreference.this);
						task.executeInUIThread();
					}
				});
			}
			break;
		case REQUEST_ACCOUNT_PICKER_FOR_OPTION_IMPORT:
			if (_resultCode == RESULT_OK && _data != null && _data.getExtras() != null) {
				persistAccountName(_data);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OptionSystemPreferenceFragment.startOptionDriveImport(OptionPreference.this);
					}
				});
			}
			break;
		case REQUEST_ACCOUNT_PICKER_FOR_OPTION_EXPORT:
			if (_resultCode == RESULT_OK && _data != null && _data.getExtras() != null) {
				persistAccountName(_data);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OptionSystemPreferenceFragment.startOptionDriveExport(OptionPreference.this);
					}
				});
			}
			break;
		case REQUEST_AUTHORIZATION_FOR_OPTION_IMPORT:
			if (_resultCode == RESULT_OK) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final ImportOptionFileFromDriveTask task = new ImportOptionFileFromDriveTask(OptionPreference.this);
						task.executeInUIThread();
					}
				});
			}
			break;
		case REQUEST_AUTHORIZATION_FOR_OPTION_EXPORT:
			if (_resultCode == RESULT_OK) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final ExportOptionXmlOnDriveTask task = new ExportOptionXmlOnDriveTask(OptionPreference.this);
						task.executeInUIThread();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	private void persistAccountName(final Intent _data) {
		// The name comes from the AccountManager account-name extra; if it is null, the account
		// stored earlier is kept.
		final String accountName = _data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (accountName != null) {
			final Editor prefsEditor = Preference.getPreference(this).edit();
			prefsEditor.putString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, accountName);
			prefsEditor.apply();
		}
	}

}
