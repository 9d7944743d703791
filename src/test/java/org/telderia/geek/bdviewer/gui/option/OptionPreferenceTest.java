package org.telderia.geek.bdviewer.gui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;

@RunWith(RobolectricTestRunner.class)
public class OptionPreferenceTest {

	@Test
	public void optionsMenuShowsTheHeadersAndAChangedOrientationIsAppliedByTheViewer() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		OptionScreens.Opened opened = OptionScreens.open(viewer);

		ListView headers = opened.screen.getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < headers.getAdapter().getCount(); i++) {
			titles.add(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).getTitle(viewer.getResources()).toString());
		}
		assertEquals(List.of("History", "Display", "Library", "Animation", "Performance", "Cache", "System", "Manual"), titles);

		OptionScreens.header(opened.screen, R.string.option_group_system);
		OptionScreens.tap(opened.screen, R.string.option_lock_rotation);
		OptionScreens.choose(viewer.getString(R.string.option_lock_rotation_lock_paysage));
		assertEquals(LockOrientation.LOCK_PAYSAGE.name(),
				Preference.getPreference(viewer).getString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, null));

		OptionScreens.back(viewer, opened);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
	}

	@Test
	public void advancedSwitchRebuildsTheScreenWithTheAdvancedOptionsWhoseChangesReachTheViewer() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		OptionScreens.Opened opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_system);
		assertNull(OptionScreens.find(opened.screen, R.string.option_toggle_fullscreen));

		ToggleButton advanced = (ToggleButton) AppStart.findText(opened.screen.getWindow().getDecorView(),
				viewer.getString(R.string.option_advanced_mode_basic));
		assertNotNull(advanced);
		advanced.performClick();
		AppStart.idle();
		assertTrue(Preference.getPreference(viewer).getBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, false));

		opened = OptionScreens.restarted(viewer, opened);
		OptionScreens.header(opened.screen, R.string.option_group_system);
		assertTrue(((CheckBoxPreference) OptionScreens.find(opened.screen, R.string.option_toggle_fullscreen)).isEnabled());
		assertNotNull(AppStart.findText(opened.screen.getWindow().getDecorView(), viewer.getString(R.string.option_advanced_mode_advanced)));
		// full screen is on by default: the tap turns it off
		OptionScreens.tap(opened.screen, R.string.option_toggle_fullscreen);
		assertFalse(Preference.getPreference(viewer).getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, true));

		OptionScreens.back(viewer, opened);
		int flags = viewer.getWindow().getAttributes().flags;
		assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
	}

	@Test
	public void sliderDialogsStoreTheSlidersValueAndCancelPutsBackTheValueOfTheOpening() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		// a device has a system brightness; the swipe sensitivity is an advanced option
		Settings.System.putInt(viewer.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		Preference.getPreference(viewer).edit().putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, true).commit();
		SharedPreferences preference = Preference.getPreference(viewer);
		OptionScreens.Opened opened = OptionScreens.open(viewer);

		OptionScreens.header(opened.screen, R.string.option_group_system);
		OptionScreens.tap(opened.screen, R.string.option_screen_brightness_type);
		Dialog brightness = ShadowDialog.getLatestDialog();
		CheckBox system = brightness.findViewById(R.id.system_value);
		SeekBar slider = brightness.findViewById(R.id.screen_brightness);
		assertTrue(system.isChecked());
		assertFalse(slider.isEnabled());
		system.performClick();
		assertTrue(slider.isEnabled());
		slider.setProgress(80);
		assertEquals(204, preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1));
		assertEquals(0.8f, opened.screen.getWindow().getAttributes().screenBrightness, 0.001f);
		brightness.findViewById(R.id.screen_brightness_apply).performClick();
		assertFalse(brightness.isShowing());

		OptionScreens.back(viewer, opened);
		assertEquals(204 / 255f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);

		opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_animation);
		OptionScreens.tap(opened.screen, R.string.option_autoscroll_type);
		Dialog autoscroll = ShadowDialog.getLatestDialog();
		((SeekBar) autoscroll.findViewById(R.id.autoscroll)).setProgress(100);
		autoscroll.findViewById(R.id.autoscroll_apply).performClick();
		assertEquals(750L, preference.getLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, -1));

		OptionScreens.tap(opened.screen, R.string.option_swipe_sensitivity);
		Dialog swipe = ShadowDialog.getLatestDialog();
		int atOpening = preference.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, -1);
		((SeekBar) swipe.findViewById(R.id.sensitivity)).setProgress(100);
		assertEquals(ViewConfiguration.get(viewer).getScaledMaximumFlingVelocity(), preference.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, -1), 1);
		swipe.findViewById(R.id.sensitivity_cancel).performClick();
		assertEquals(atOpening, preference.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, -1));
		assertFalse(swipe.isShowing());
	}

}
