/*
 * Wizard template that, when applied, overwrites the stored autoload mode with
 * AutoLoad.ONLY_LOCAL; no other preference is changed.
 */
package org.telderia.geek.bdviewer.gui.option.wizard;

import android.content.SharedPreferences;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.AutoLoad;

final public class AutoloadLastFileIfLocalTemplate implements Template {

	@Override
	public void applyConfiguration(final ChallengerViewer challengerViewer) {
		final SharedPreferences sharedPreferences = Preference.getPreference(challengerViewer);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(ChallengerViewer.PROPERTY_AUTOLOAD_MODE, AutoLoad.ONLY_LOCAL.name());
		// apply() changes the in-memory preferences at once and writes them to disk in the
		// background, reporting no failure.
		editor.apply();
	}

}
