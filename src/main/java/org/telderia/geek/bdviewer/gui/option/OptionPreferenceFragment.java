/*
 * Preference fragment that reads and writes the "BDViewer" preferences file, and fills itself from
 * the preference_headers resource after naming that file.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import org.telderia.geek.bdviewer.R;

public final class OptionPreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(final Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("BDViewer");
		addPreferencesFromResource(R.xml.preference_headers);
	}

}
