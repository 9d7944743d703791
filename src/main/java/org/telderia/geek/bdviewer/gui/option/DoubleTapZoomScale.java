package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * The different float scale to use when double tapping over a {@link org.telderia.geek.bdviewer.gui.JComicsView}
 */
public enum DoubleTapZoomScale {
    /**
     * Zoom factors run from 1.5 to 5. All are exactly representable as floats, so a stored value
     * round-trips and matches in get.
     */
    X1_5(1.5f, R.string.option_double_tap_zoom_scale_1_5),
    X2(2.0f, R.string.option_double_tap_zoom_scale_2),
    X3(3.0f, R.string.option_double_tap_zoom_scale_3),
    X4(4.0f, R.string.option_double_tap_zoom_scale_4),
    X5(5.0f, R.string.option_double_tap_zoom_scale_5);

    /** The default value of this Enum */
    public static final DoubleTapZoomScale DEFAULT = DoubleTapZoomScale.X3;

    /** The scale value */
    private final float scale;
    /** The text to diplay in the {@link OptionActivity} */
    private final String text;

    /**
     * Default constructor
     * 
     * @param i_fScale
     *            The float scale
     * @param i_iTextId
     *            The resource id of the string
     */
    private DoubleTapZoomScale(final float i_fScale, final int i_iTextId) {
        scale = i_fScale;
        text = ChallengerViewer.getContext().getString(i_iTextId);
    }

    /**
     * Try to find an entry according to its float scale
     * 
     * @param i_fScale
     *            The scale to find
     * @return The corresponding {@link DoubleTapZoomScale}. {@link #DEFAULT} if not found.
     */
    public static final DoubleTapZoomScale get(final float i_fScale) {
        // Unlike the other lookups in this package, a miss returns DEFAULT (X3, scale 3.0) rather
        // than null, so callers never receive null.
        DoubleTapZoomScale l_Result = DEFAULT;

        for (final DoubleTapZoomScale value : values()) {
            // Float.compare demands an exact match, so 2.5f or 2.0000001f fall back to DEFAULT. It
            // also treats NaN as equal to NaN, though no entry is NaN.
            if (Float.compare(value.scale, i_fScale) == 0) {
                l_Result = value;
                break;
            }
        }

        return l_Result;
    }

    /**
     * @return the scale
     */
    public float getScale() {
        return scale;
    }

    /**
     * @return All possible {@link DoubleTapZoomScale} scale
     */
    public static final float[] scales() {
        float[] l_Result;
        final DoubleTapZoomScale[] values;
        int i;

        // Fresh array in declaration order, {1.5, 2.0, 3.0, 4.0, 5.0}, with index i matching
        // values()[i].
        values = DoubleTapZoomScale.values();
        l_Result = new float[values.length];
        i = 0;
        for (final DoubleTapZoomScale value : values) {
            l_Result[i] = value.getScale();
            i++;
        }

        return l_Result;
    }

    /**
     * Gets the corresponding {@link FloatPreferenceProvider}
     * 
     * @return The corresponding {@link FloatPreferenceProvider}
     */
    public static final FloatPreferenceProvider<DoubleTapZoomScale> getProvider() {
        // New stateless instance per call. getEnum never returns null because get falls back to
        // DEFAULT.
        return new FloatPreferenceProvider<DoubleTapZoomScale>() {

            /**
             * @see org.telderia.geek.bdviewer.gui.option.FloatPreferenceProvider#getPossibles()
             */
            @Override
            public float[] getPossibles() {
                return DoubleTapZoomScale.scales();
            }

            /**
             * @see org.telderia.geek.bdviewer.gui.option.FloatPreferenceProvider#getDefault()
             */
            @Override
            public float getDefault() {
                return DoubleTapZoomScale.DEFAULT.getScale();
            }

            /**
             * @see org.telderia.geek.bdviewer.gui.option.FloatPreferenceProvider#getEnum(float)
             */
            @Override
            public DoubleTapZoomScale getEnum(final float i_fValue) {
                return DoubleTapZoomScale.get(i_fValue);
            }

            /**
             * @see org.telderia.geek.bdviewer.gui.option.FloatPreferenceProvider#getFloat(java.lang.Enum)
             */
            @Override
            public float getFloat(final DoubleTapZoomScale i_Element) {
                // A null element throws NullPointerException.
                return i_Element.getScale();
            }
        };
    }

    /**
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        return text;
    }

}
