/*
 * Defines a fixed set of image zoom factors, each paired with a display label taken from string
 * resources. getProvider adapts the set to a float-based preference layer. scales lists the
 * allowed values, get turns a stored float back into a constant, and getScale turns a constant
 * into its float.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.content.Context;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BitmapScale {
	SMALL(0.75f, R.string.option_image_scale_small),
	MEDIUM(1.0f, R.string.option_image_scale_medium),
	LARGE(1.5f, R.string.option_image_scale_large),
	HUGE(2.5f, R.string.option_image_scale_huge),
	MAX(5f, R.string.option_image_scale_max);

    public final static BitmapScale DEFAULT = BitmapScale.MEDIUM; 

	private final float scale ;
	private final String text;

	/**
	 * Runs once per constant when the enum class first loads, so ChallengerViewer.getContext()
	 * must already return a usable context before any member of this enum is touched.
	 */
	private BitmapScale(final float scale, final int textId) {
		this.scale = scale;
		final Context context = ChallengerViewer.getContext();
		this.text = context.getString(textId);
	}

    /**
     * Matching uses exact Float.compare equality, so only the listed factors hit: get(1.5f) gives
     * LARGE. get(1.2f) matches nothing and falls back to DEFAULT (MEDIUM), so the result is never
     * null.
     */
    public final static BitmapScale get(final float scale) {
        BitmapScale answer = BitmapScale.DEFAULT;
        for(final BitmapScale s: values()){
            if (Float.compare(s.scale,scale)==0){
                answer = s;
                break;
            }
        }
        return answer;
    }

    /**
     * Follows declaration order and gives {0.75, 1.0, 1.5, 2.5, 5.0}; reordering the constants
     * reorders this array.
     */
    public final static float[] scales(){
        final BitmapScale[] scales = values();
        final float[] result = new float[scales.length];
        int idx=0;
        for (final BitmapScale scale: scales) {
            result[idx++] = scale.getScale();
        }
        return result;
    }

    public static final FloatPreferenceProvider<BitmapScale> getProvider(){
        return new FloatPreferenceProvider<BitmapScale>() {

            @Override
            public float[] getPossibles() {
                return scales();
            }

            @Override
            public float getDefault() {
                return DEFAULT.getScale();
            }

            @Override
            public BitmapScale getEnum(float val) {
                return get(val);
            }

            // val must not be null, since getScale is called on it directly.
            @Override
            public float getFloat(BitmapScale val) {
                return val.getScale();
            }
        };
    }

    public float getScale() {
		return this.scale;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
