/*
 * Opens the options screen from the viewer's menu and taps the System header, then the About
 * entry. It checks that the recorded started intent names AboutDialog, and builds that activity
 * from the intent. It idles the main looper and returns the activity.
 */
package org.telderia.geek.bdviewer.gui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;

import android.content.Intent;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.AboutDialog;

/** Options ▸ System ▸ About, as a user reaches it from the viewer. */
public final class AboutScreens {

	private AboutScreens() {
	}

	public static AboutDialog open(ChallengerViewer viewer) {
		OptionScreens.Opened opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_system);
		OptionScreens.tap(opened.screen, R.string.option_about);
		// Robolectric only records the started intent, so the dialog is built by hand from that
		// same intent.
		Intent started = shadowOf(opened.screen).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(AboutDialog.class.getName(), started.getComponent().getClassName());
		AboutDialog about = Robolectric.buildActivity(AboutDialog.class, started).setup().get();
		AppStart.idle();
		return about;
	}

}
