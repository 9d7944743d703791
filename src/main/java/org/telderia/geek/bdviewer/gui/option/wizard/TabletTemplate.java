/*
 * Wizard template with the phone template's keys but opposite choices: horizontal scrolling,
 * fit-to-screen page fitting and swiping turned on, written in one edit.
 */
package org.telderia.geek.bdviewer.gui.option.wizard;

import android.content.SharedPreferences;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

final public class TabletTemplate implements Template {

	@Override
	public void applyConfiguration(final ChallengerViewer challengerViewer) {
		final SharedPreferences sharedPreferences = Preference.getPreference(challengerViewer);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		// Enum values are saved by name(), so readers of these keys must convert them back with
		// ScrollingOrientation.valueOf and FittingType.valueOf.
		editor.putString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, ScrollingOrientation.HORIZONTAL.name());
		editor.putString(ChallengerViewer.PROPERTY_FITTING_TYPE, FittingType.FIT_TO_SCREEN.name());
		editor.putBoolean(ChallengerViewer.PROPERTY_SWIPE, true);
		editor.apply();
	}

}
