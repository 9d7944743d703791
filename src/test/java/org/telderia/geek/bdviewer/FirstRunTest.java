package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

/**
 * What a new install asks first: access to the storage, then how the app is to be set up.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Rule
	public Quiet quiet = new Quiet();

	private static void answer(ChallengerViewer viewer, int text) {
		View choice = AppStart.findShownText(viewer.getString(text));
		assertNotNull(viewer.getString(text), choice);
		choice.performClick();
		AppStart.idle();
	}

	/**
	 * The tablet set-up and "reopen the last file" are written to the settings, the home
	 * view follows, and the wizard is not asked again.
	 */
	@Test
	public void firstRunWizardSetsTheAppUp() {
		ChallengerViewer viewer = FirstRun.launch(new Intent(Intent.ACTION_MAIN), true).get();

		answer(viewer, R.string.wizard_tablet);
		SharedPreferences preferences = Reader.preferences();
		assertEquals("HORIZONTAL", preferences.getString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, null));
		assertEquals("FIT_TO_SCREEN", preferences.getString(ChallengerViewer.PROPERTY_FITTING_TYPE, null));
		assertTrue(preferences.getBoolean(ChallengerViewer.PROPERTY_SWIPE, false));
		answer(viewer, R.string.wizard_autoload_last_file);
		assertEquals("EVERYTIME", preferences.getString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, null));
		assertNotNull(AppStart.findText(viewer.getWindow().getDecorView(), viewer.getString(R.string.home_open_local_file)));

		ChallengerViewer again = FirstRun.launch(new Intent(Intent.ACTION_MAIN), true).get();
		assertTrue(FirstRun.waitForText(again, again.getString(R.string.home_open_local_file), 5000));
		assertNull(AppStart.findShownText(again.getString(R.string.wizard_tablet)));
	}

	/**
	 * Without all-files access the prompt sends the user to its settings screen; coming back
	 * without it, or cancelling the prompt, ends the app.
	 */
	@Test
	public void storageAccessPrompt() {
		ChallengerViewer viewer = FirstRun.launch(new Intent(Intent.ACTION_MAIN), false).get();
		assertNull("nothing else before access", AppStart.findShownText(viewer.getString(R.string.wizard_tablet)));
		answer(viewer, R.string.grant);
		ShadowActivity.IntentForResult settings = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
		assertEquals("package:" + viewer.getPackageName(), settings.intent.getDataString());
		shadowOf(viewer).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		AppStart.idle();
		assertTrue(viewer.isFinishing());

		ChallengerViewer other = FirstRun.launch(new Intent(Intent.ACTION_MAIN), false).get();
		answer(other, R.string.cancel);
		assertTrue(other.isFinishing());
	}

	/** With access given in the settings screen, the start goes on to the wizard. */
	@Test
	public void storageAccessGivenGoesOn() {
		ChallengerViewer viewer = FirstRun.launch(new Intent(Intent.ACTION_MAIN), false).get();
		answer(viewer, R.string.grant);
		ShadowActivity.IntentForResult settings = shadowOf(viewer).getNextStartedActivityForResult();
		FirstRun.setStorageAccess(true);
		shadowOf(viewer).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		AppStart.idle();
		assertFalse(viewer.isFinishing());
		assertNotNull(AppStart.findShownText(viewer.getString(R.string.wizard_tablet)));
	}
}
