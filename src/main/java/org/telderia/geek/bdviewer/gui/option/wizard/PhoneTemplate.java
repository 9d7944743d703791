/*
 * Wizard template that writes three display preferences in one edit: vertical scrolling,
 * fit-to-width page fitting, and swiping turned off.
 */
package org.telderia.geek.bdviewer.gui.option.wizard;

import android.content.SharedPreferences;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

final public class PhoneTemplate implements Template {

	@Override
	public void applyConfiguration(final ChallengerViewer challengerViewer) {
		final SharedPreferences sharedPreferences = Preference.getPreference(challengerViewer);
		// All three values go through a single editor, so the one apply() below stores them
		// together rather than as three separate writes.
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, ScrollingOrientation.VERTICAL.name());
		editor.putString(ChallengerViewer.PROPERTY_FITTING_TYPE, FittingType.FIT_TO_WIDTH.name());
		editor.putBoolean(ChallengerViewer.PROPERTY_SWIPE, false);
		editor.apply();
	}

}
