/*
 * Offers four border widths, each with a localized label. getLineWidth gives the width, and get
 * maps a stored width back to its constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.content.Context;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum Border {
	NONE(0, R.string.option_border_none),
	THIN(5, R.string.option_border_thin),
	MEDIUM(10, R.string.option_border_medium),
	THICK(15, R.string.option_border_thick);
	
    public final static Border DEFAULT = Border.THIN; 

	private final int lineWidth ;
	private final String text;
	
	private Border(final int lineWidth, final int textId) {
		this.lineWidth = lineWidth;
		final Context context = ChallengerViewer.getContext();
		this.text = context.getString(textId);
	}

    /**
     * Matches widths exactly; any width other than 0, 5, 10 or 15 gives null (get(7) returns
     * null), unlike BitmapScale.get, which falls back to a default.
     */
    public static final Border get (final int lineWidth){
        Border result = null ;
        for (final Border border: values()){
            if (border.lineWidth == lineWidth){
                result = border ;
                break ;
            }
        }
        return result ;
    }

    public int getLineWidth() {
		return this.lineWidth;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
