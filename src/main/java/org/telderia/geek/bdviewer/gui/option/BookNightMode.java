/*
 * Maps the day/night reading mode to a boolean flag and a localized label fetched once at enum
 * load. get turns a stored boolean back into a constant, and isNightMode turns it into a boolean.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.content.Context;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BookNightMode {
	DAY(false, R.string.option_book_night_mode_day),
	NIGHT(true, R.string.option_book_night_mode_night);

    public final static BookNightMode DEFAULT = BookNightMode.DAY ; 

    private final boolean nightMode;
	private final String text;

	private BookNightMode(final boolean nightMode, final int textId) {
		final Context context = ChallengerViewer.getContext();
		this.text = context.getString(textId);
        this.nightMode = nightMode;
	}

    /**
     * Returns DAY for false and NIGHT for true. The null start value is never returned, because
     * the two constants cover both booleans.
     */
    public static final BookNightMode get(final boolean nightMode) {
        BookNightMode result = null;
        for(final BookNightMode mode: values() ){
            if (mode.nightMode == nightMode){
                result = mode;
                break;
            }
        }
        return result;
    }

	public boolean isNightMode() {
		return this.nightMode;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
