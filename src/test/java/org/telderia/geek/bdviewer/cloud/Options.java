/*
 * Helpers that drive the options screen. openSystem opens it from the viewer's menu and clicks the
 * header titled as the System group. When that header starts a separate screen, openSystem builds
 * that screen from the started intent. tap then clicks a preference by its title in the visible
 * System fragment, so it must be given the screen that openSystem returned. Each click is followed
 * by AppStart.idle, so its effects settle before the caller checks them.
 */
package org.telderia.geek.bdviewer.cloud;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;
import org.telderia.geek.bdviewer.gui.option.OptionSystemPreferenceFragment;

/**
 * The options screen's System part, reached from the viewer's menu.
 */
final class Options {

	private Options() {
	}

	/** Menu "Options", then the "System" header; the screen that shows the System options. */
	static OptionPreference openSystem(ChallengerViewer viewer) {
		// clickMenuItem returns false when the menu item is not handled, and the test then fails
		// here.
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.option_option));
		OptionPreference screen = Screens.next(viewer, OptionPreference.class).activity;
		ListView headers = screen.getListView();
		String title = screen.getString(R.string.option_group_system);
		for (int i = 0; i < headers.getAdapter().getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getAdapter().getItem(i);
			// getTitle gives a CharSequence, so contentEquals compares text; the loop goes on
			// after a match and clicks every header with that title.
			if (title.contentEquals(header.getTitle(screen.getResources()))) {
				headers.performItemClick(headers.getAdapter().getView(i, null, headers), i, i);
				AppStart.idle();
			}
		}
		// on a phone the header's fragment may come in a screen of its own
		for (Intent started = shadowOf(screen).getNextStartedActivity(); started != null
				&& systemFragment(screen) == null; started = shadowOf(screen).getNextStartedActivity()) {
			// Only started intents naming a fragment are built into a new OptionPreference, and
			// screen then refers to that new screen, which is returned. Other intents are skipped,
			// and the loop stops once the fragment is visible or no started intent is left.
			if (started.hasExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT)) {
				screen = Robolectric.buildActivity(OptionPreference.class, started).setup().get();
				AppStart.idle();
			}
		}
		assertNotNull("System options not shown", systemFragment(screen));
		return screen;
	}

	static OptionSystemPreferenceFragment systemFragment(Activity screen) {
		for (Fragment fragment : screen.getFragmentManager().getFragments()) {
			// Only a visible instance counts, so a fragment that exists but is hidden is not taken
			// for the System options.
			if (fragment instanceof OptionSystemPreferenceFragment && fragment.isVisible()) {
				return (OptionSystemPreferenceFragment) fragment;
			}
		}
		return null;
	}

	/** Taps the option with this title. */
	static void tap(Activity screen, int title) {
		String text = screen.getString(title);
		// The screen must already show the System fragment; on any other screen systemFragment is
		// null.
		ListView list = systemFragment(screen).getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Only Preference items are compared, by their title text; the first match is clicked.
			if (item instanceof Preference && text.contentEquals(((Preference) item).getTitle())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				AppStart.idle();
				return;
			}
		}
		// When no option carries that title, the test fails and names the missing title.
		fail("no option " + text);
	}
}
