/*
 * Opens the app's private shared preferences file named BDViewer, giving every caller one common
 * settings store.
 */
package org.telderia.geek.bdviewer.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preference {
    public static final String PREFERENCE_NAME = "BDViewer";

    public static SharedPreferences getPreference(final Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

}
