package org.telderia.geek.bdviewer.gui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Walks the options screen as a user does: the menu item of the viewer, a header, a preference,
 * the back key, and the result handed back to the viewer.
 */
final class OptionScreens {

	/** The intent that the viewer started for its result, and the screen built from it. */
	static final class Opened {
		final ShadowActivity.IntentForResult started;
		final OptionPreference screen;

		Opened(ShadowActivity.IntentForResult started, OptionPreference screen) {
			this.started = started;
			this.screen = screen;
		}
	}

	private OptionScreens() {
	}

	/** Menu "Options" of the viewer, then the screen that it starts. */
	static Opened open(ChallengerViewer viewer) {
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.option_option));
		ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(ChallengerViewer.REQUEST_OPTION, started.requestCode);
		return new Opened(started, build(started.intent));
	}

	static OptionPreference build(Intent intent) {
		OptionPreference screen = Robolectric.buildActivity(OptionPreference.class, intent).setup().get();
		AppStart.idle();
		return screen;
	}

	/**
	 * The screen that a screen restarted with its own intent, as the advanced switch does. As on
	 * Android, the reply to the viewer passes to the new screen only when the restart forwards it;
	 * otherwise the viewer gets the old screen's result at once, and the new one answers nobody.
	 */
	static Opened restarted(ChallengerViewer viewer, Opened old) {
		assertTrue(old.screen.isFinishing());
		Intent again = shadowOf(old.screen).getNextStartedActivity();
		assertNotNull(again);
		assertEquals(OptionPreference.class.getName(), again.getComponent().getClassName());
		ShadowActivity.IntentForResult replyTo = null;
		if ((again.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
			replyTo = old.started;
		} else if (old.started != null) {
			reply(viewer, old);
		}
		return new Opened(replyTo, build(again));
	}

	/** Taps the header with this title in the header list. */
	static void header(PreferenceActivity screen, int title) {
		ListView list = screen.getListView();
		String text = screen.getString(title);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) list.getAdapter().getItem(i);
			if (text.contentEquals(header.getTitle(screen.getResources()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				AppStart.idle();
				return;
			}
		}
		fail("no header " + text);
	}

	/** The fragment that the screen shows. */
	static Fragment shownFragment(Activity screen) {
		Fragment shown = null;
		for (Fragment fragment : screen.getFragmentManager().getFragments()) {
			if (fragment.isVisible()) {
				shown = fragment;
			}
		}
		assertNotNull(shown);
		return shown;
	}

	/** The preference with this title in the list shown, or null. */
	static Preference find(Activity screen, int title) {
		ListView list = preferenceList(screen);
		int position = position(list, screen.getString(title));
		return position < 0 ? null : (Preference) list.getAdapter().getItem(position);
	}

	/** The titles of the preferences in the list shown. */
	static List<String> titles(Activity screen) {
		ListAdapter adapter = preferenceList(screen).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference) {
				titles.add(String.valueOf(((Preference) item).getTitle()));
			}
		}
		return titles;
	}

	/** Taps the preference with this title in the list shown. */
	static void tap(Activity screen, String title) {
		ListView list = preferenceList(screen);
		int position = position(list, title);
		assertTrue("no preference " + title, position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		AppStart.idle();
	}

	private static int position(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	static void tap(Activity screen, int title) {
		tap(screen, screen.getString(title));
	}

	/** Picks the entry with this text in the list dialog that a list preference opened. */
	static void choose(String entry) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (entry.contentEquals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				AppStart.idle();
				return;
			}
		}
		fail("no entry " + entry);
	}

	/** The back key on the screen, then its result handed to the viewer as Android does. */
	static void back(ChallengerViewer viewer, Opened opened) {
		backKey(opened.screen);
		assertTrue(opened.screen.isFinishing());
		if (opened.started != null) {
			reply(viewer, opened);
		}
	}

	/**
	 * Hands the result of a finished screen to the viewer under the request code that the viewer
	 * started it with (Robolectric's receiveResult finds that code by the intent, which the
	 * screen's restart with the same intent overwrites).
	 */
	static void reply(ChallengerViewer viewer, Opened finished) {
		ShadowActivity screen = shadowOf(finished.screen);
		ReflectionHelpers.callInstanceMethod(Activity.class, viewer, "dispatchActivityResult",
				ClassParameter.from(String.class, null), ClassParameter.from(int.class, finished.started.requestCode),
				ClassParameter.from(int.class, screen.getResultCode()), ClassParameter.from(Intent.class, screen.getResultIntent()),
				ClassParameter.from(String.class, "ActivityResult"));
		AppStart.idle();
	}

	private static void backKey(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppStart.idle();
	}

	private static ListView preferenceList(Activity screen) {
		View view = shownFragment(screen).getView();
		assertNotNull(view);
		ListView list = view.findViewById(android.R.id.list);
		assertNotNull(list);
		return list;
	}

}
