/*
 * Drives the options screen as a user would under Robolectric. Each test opens it from the
 * viewer's menu, taps headers and preferences, picks list entries and presses back, and
 * OptionScreens hands the screen's result to the viewer. Each test then checks both the stored
 * preferences and what the viewer applied: orientation, reader settings, window flags or
 * brightness. Other tests cover the slider dialogs, the reset confirmation, clearing the file
 * cache, the history list and the HTML manual. Comic archives are made in a temporary folder; some
 * screens restart themselves, and OptionScreens.restarted follows them.
 */
package org.telderia.geek.bdviewer.gui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ChallengerView;

@RunWith(RobolectricTestRunner.class)
public class OptionPreferenceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void optionsMenuShowsTheHeadersAndAChangedOrientationIsAppliedByTheViewer() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		OptionScreens.Opened opened = OptionScreens.open(viewer);

		// The top-level list holds PreferenceActivity.Header items, whose titles are resolved
		// through the resources.
		ListView headers = opened.screen.getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < headers.getAdapter().getCount(); i++) {
			titles.add(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).getTitle(viewer.getResources()).toString());
		}
		// Order and count both matter: the list must equal exactly these eight titles.
		assertEquals(List.of("History", "Display", "Library", "Animation", "Performance", "Cache", "System", "Manual"), titles);
		// each header's fragment builds its screen
		for (int header : new int[] { R.string.option_group_history, R.string.option_group_display, R.string.option_group_library,
				R.string.option_group_animation, R.string.option_group_performance, R.string.option_group_cache }) {
			// Each header is tapped on a fresh screen built from the original intent, so every tap
			// starts from the header list.
			OptionPreference screen = OptionScreens.build(opened.started.intent);
			OptionScreens.header(screen, header);
			// The header's name is the failure message, naming which fragment built an empty
			// screen.
			assertFalse(viewer.getString(header), OptionScreens.titles(screen).isEmpty());
		}

		OptionScreens.header(opened.screen, R.string.option_group_system);
		OptionScreens.tap(opened.screen, R.string.option_lock_rotation);
		OptionScreens.choose(viewer.getString(R.string.option_lock_rotation_lock_paysage));
		// The choice is stored as the enum constant's name.
		assertEquals(LockOrientation.LOCK_PAYSAGE.name(),
				Preference.getPreference(viewer).getString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, null));

		// The viewer only applies the new lock once the screen's result reaches it through back.
		OptionScreens.back(viewer, opened);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
	}

	@Test
	public void readerOptionsChangedWhileReadingAreAppliedToTheOpenComic() throws Exception {
		File cbz = TestFiles.cbz(folder.getRoot(), "read.cbz", 3);
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(cbz))).get();
		// Waits for the document to load before the current view can be cast to the image view.
		assertTrue(AppStart.waitForDocument(viewer));
		AbstractChallengerImageView reader = (AbstractChallengerImageView) viewer.getCurrentView();
		// The NORMAL baseline shows that the later MANGA comes from the option change.
		assertEquals(ReadingOrientation.NORMAL, reader.getReadingOrientation());
		OptionScreens.Opened opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_display);

		OptionScreens.tap(opened.screen, R.string.option_reading_orientation);
		OptionScreens.choose(viewer.getString(R.string.option_reading_orientation_manga));
		// the page number and the title can't share a place: this choice rebuilds the screen
		OptionScreens.tap(opened.screen, R.string.option_page_number_position);
		OptionScreens.choose(viewer.getString(R.string.option_page_number_position_top_left));
		// The rebuilt screen replaces the finished one, and back must go through the new screen.
		opened = OptionScreens.restarted(viewer, opened);

		OptionScreens.back(viewer, opened);
		// Reading orientation is polled for up to five seconds; the page number position is then
		// read without waiting.
		assertTrue(AppStart.waitFor(() -> reader.getReadingOrientation() == ReadingOrientation.MANGA, 5000));
		assertEquals(PageNumberPosition.TOP_LEFT, reader.getPageNumberPosition());
	}

	@Test
	public void advancedSwitchRebuildsTheScreenWithTheAdvancedOptionsWhoseChangesReachTheViewer() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		OptionScreens.Opened opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_system);
		// In basic mode the full-screen toggle is not on the System screen at all.
		assertNull(OptionScreens.find(opened.screen, R.string.option_toggle_fullscreen));

		// The toggle is found by the text it shows in basic mode.
		ToggleButton advanced = (ToggleButton) AppStart.findText(opened.screen.getWindow().getDecorView(),
				viewer.getString(R.string.option_advanced_mode_basic));
		assertNotNull(advanced);
		advanced.performClick();
		AppStart.idle();
		assertTrue(Preference.getPreference(viewer).getBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, false));

		// Switching mode finishes the screen and starts it again; the header must be tapped anew
		// on the rebuilt one.
		opened = OptionScreens.restarted(viewer, opened);
		OptionScreens.header(opened.screen, R.string.option_group_system);
		assertNotNull(OptionScreens.find(opened.screen, R.string.option_toggle_fullscreen));
		assertNotNull(AppStart.findText(opened.screen.getWindow().getDecorView(), viewer.getString(R.string.option_advanced_mode_advanced)));
		// full screen is on by default: the tap turns it off
		OptionScreens.tap(opened.screen, R.string.option_toggle_fullscreen);
		assertFalse(Preference.getPreference(viewer).getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, true));

		OptionScreens.back(viewer, opened);
		// Masking both flags requires FORCE_NOT_FULLSCREEN set and FULLSCREEN cleared.
		int flags = viewer.getWindow().getAttributes().flags;
		assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
	}

	@Test
	public void sliderDialogsStoreTheSlidersValueAndCancelPutsBackTheValueOfTheOpening() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		SharedPreferences preference = Preference.getPreference(viewer);
		// a device has a system brightness; the swipe sensitivity is an advanced option
		Settings.System.putInt(viewer.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		preference.edit().putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, true).commit();
		OptionScreens.Opened opened = OptionScreens.open(viewer);

		OptionScreens.header(opened.screen, R.string.option_group_system);
		OptionScreens.tap(opened.screen, R.string.option_screen_brightness_type);
		Dialog brightness = ShadowDialog.getLatestDialog();
		CheckBox system = brightness.findViewById(R.id.system_value);
		SeekBar slider = brightness.findViewById(R.id.screen_brightness);
		// The dialog opens on the system value with the slider disabled; unchecking the box
		// enables it.
		assertTrue(system.isChecked());
		assertFalse(slider.isEnabled());
		system.performClick();
		assertTrue(slider.isEnabled());
		// Progress 80 stores 204, which is 80 × 255 / 100. The options window previews this as
		// brightness 0.8 before anything is applied.
		slider.setProgress(80);
		assertEquals(204, preference.getInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, -1));
		assertEquals(0.8f, opened.screen.getWindow().getAttributes().screenBrightness, 0.001f);
		brightness.findViewById(R.id.screen_brightness_apply).performClick();
		assertFalse(brightness.isShowing());

		OptionScreens.back(viewer, opened);
		// The viewer applies the stored value as 204 / 255, about 0.8.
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
		// The value at opening is read before the slider moves, to compare after cancel.
		int atOpening = preference.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, -1);
		((SeekBar) swipe.findViewById(R.id.sensitivity)).setProgress(100);
		// At full progress the stored velocity equals the device's maximum fling velocity, within
		// 1.
		assertEquals(ViewConfiguration.get(viewer).getScaledMaximumFlingVelocity(), preference.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, -1), 1);
		swipe.findViewById(R.id.sensitivity_cancel).performClick();
		// Cancel writes back the value from the opening, even though the slider had already stored
		// a new one.
		assertEquals(atOpening, preference.getInt(ChallengerViewer.PROPERTY_SWIPE_VELOCITY, -1));
		assertFalse(swipe.isShowing());
	}

	@Test
	public void resetAsksFirstThenClearsTheOptionsAndTheViewerAppliesTheDefaults() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		SharedPreferences preference = Preference.getPreference(viewer);
		// Advanced mode and a portrait lock are stored so the reset has keys to remove.
		preference.edit().putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, true)
				.putString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, LockOrientation.LOCK_PORTRAIT.name()).commit();
		OptionScreens.Opened opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_system);

		OptionScreens.tap(opened.screen, R.string.option_reset_option_default);
		AppStart.findShownText(viewer.getString(R.string.no)).performClick();
		AppStart.idle();
		// Answering no leaves the stored lock untouched.
		assertEquals(LockOrientation.LOCK_PORTRAIT.name(), preference.getString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, null));

		OptionScreens.tap(opened.screen, R.string.option_reset_option_default);
		AppStart.findShownText(viewer.getString(R.string.yes)).performClick();
		AppStart.idle();
		// Reset removes the keys rather than writing defaults into them.
		assertFalse(preference.contains(ChallengerViewer.PROPERTY_LOCK_ORIENTATION));
		assertFalse(preference.contains(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE));
		assertEquals(viewer.getString(R.string.reset_option_default_done), ShadowToast.getTextOfLatestToast());

		OptionScreens.back(viewer, opened);
		// With no lock stored, the viewer requests the sensor orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, viewer.getRequestedOrientation());
	}

	@Test
	public void clearFileCacheEmptiesTheCacheOfTheOpenedComic() throws Exception {
		File cbz = TestFiles.cbz(folder.getRoot(), "cached.cbz", 3);
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(cbz))).get();
		assertTrue(AppStart.waitForDocument(viewer));
		File cache = AbstractChallengerImageView.getCacheFolder(viewer, Preference.getPreference(viewer));
		// Waits until the cache holds files, so the clear is shown to empty a non-empty cache.
		assertTrue(AppStart.waitFor(() -> !filesUnder(cache).isEmpty(), 5000));

		OptionScreens.Opened opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_cache);
		OptionScreens.tap(opened.screen, R.string.option_clear_file_cache);

		assertTrue(AppStart.waitFor(() -> filesUnder(cache).isEmpty(), 5000));
		assertEquals(viewer.getString(R.string.cache_cleared_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyReopensARecentComicAndIsCleared() throws Exception {
		File first = TestFiles.cbz(folder.getRoot(), "first.cbz", 3);
		File second = TestFiles.cbz(folder.getRoot(), "second.cbz", 2);
		// The controller is kept to hand the second comic to the same viewer through newIntent.
		ActivityController<ChallengerViewer> controller = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(first)));
		ChallengerViewer viewer = controller.get();
		assertTrue(AppStart.waitForDocument(viewer));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(second)));
		// The second comic has 2 pages and the first 3, so the page count tells which one is
		// shown.
		assertTrue(AppStart.waitFor(() -> pageCount(viewer) == 2, 20000));

		OptionScreens.Opened opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_history);
		List<String> titles = OptionScreens.titles(opened.screen);
		// Two history entries plus the clear item; the most recent comic comes first as "1 : ".
		assertEquals(3, titles.size());
		assertTrue(titles.get(0), titles.get(0).startsWith("1 : ") && titles.get(0).contains("second.cbz"));
		assertTrue(titles.get(1), titles.get(1).startsWith("2 : ") && titles.get(1).contains("first.cbz"));
		assertEquals(viewer.getString(R.string.option_history_clear), titles.get(2));

		// Tapping the older entry finishes the screen with RESULT_OK; the reply then reopens the
		// three-page comic.
		OptionScreens.tap(opened.screen, titles.get(1));
		// Copied into a local because the lambda needs an effectively final variable and opened is
		// reassigned later.
		OptionPreference screen = opened.screen;
		assertTrue(AppStart.waitFor(screen::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		OptionScreens.reply(viewer, opened);
		assertTrue(AppStart.waitFor(() -> pageCount(viewer) == 3, 20000));

		opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_history);
		OptionScreens.tap(opened.screen, R.string.option_history_clear);
		// Clearing removes the numbered history keys; slots 0 to 9 are checked.
		for (int i = 0; i < 10; i++) {
			assertFalse(Preference.getPreference(viewer).contains(ChallengerViewer.PROPERTY_CURRENT_FOLDER + i));
		}
		// The clear restarts the screen, and the rebuilt history list keeps only the clear item.
		opened = OptionScreens.restarted(viewer, opened);
		OptionScreens.header(opened.screen, R.string.option_group_history);
		assertEquals(List.of(viewer.getString(R.string.option_history_clear)), OptionScreens.titles(opened.screen));
	}

	@Test
	public void manualHeaderShowsTheDocumentationAsHtml() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		OptionScreens.Opened opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_manual);

		// The manual fragment's view is the WebView itself.
		WebView page = (WebView) OptionScreens.shownFragment(opened.screen).getView();
		// The shadow keeps the arguments of the last loadData call.
		ShadowWebView.LoadData shown = shadowOf(page).getLastLoadData();
		assertNotNull(shown);
		assertEquals("text/html; charset=utf-8", shown.mimeType);
		assertTrue(shown.data, shown.data.startsWith("<h1>Comic Viewer manual</h1>"));
		assertTrue(shown.data, shown.data.contains("<h2>Supported files</h2>"));
		assertTrue(shown.data, shown.data.contains("<li>Pictures: JPEG, PNG, GIF, BMP and WebP.</li>"));
		assertTrue(shown.data, shown.data.contains("<strong>Phone or tablet</strong>"));
	}

	/**
	 * Returns -1 while no image view with a loaded document is current, so the waits keep polling.
	 */
	private static int pageCount(ChallengerViewer viewer) {
		ChallengerView view = viewer.getCurrentView();
		return view instanceof AbstractChallengerImageView && view.isDocumentLoaded()
				? ((AbstractChallengerImageView) view).getPageCount() : -1;
	}

	/**
	 * Collects files recursively and leaves directories out; a missing folder, for which listFiles
	 * gives null, yields an empty list.
	 */
	private static List<File> filesUnder(File folder) {
		List<File> files = new ArrayList<>();
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					files.addAll(filesUnder(child));
				} else {
					files.add(child);
				}
			}
		}
		return files;
	}

}
