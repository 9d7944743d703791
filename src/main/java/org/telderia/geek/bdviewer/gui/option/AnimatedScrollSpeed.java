/*
 * Scroll animation speeds in pixels per second, each with a label, plus the bridge that lets
 * createLongListOption store a speed as a long. sizes and getProvider expose the speeds in
 * declaration order, and get maps a stored long back to its constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum AnimatedScrollSpeed {
    NONE(10000000, R.string.option_animatedscroll_none),
    SLOWEST(250, R.string.option_animatedscroll_slowest),
    VERY_SLOW(500, R.string.option_animatedscroll_very_slow),
    SLOW(1000, R.string.option_animatedscroll_slow),
    MEDIUM(2000, R.string.option_animatedscroll_medium),
    FAST(3000, R.string.option_animatedscroll_fast);

    public static final AnimatedScrollSpeed DEFAULT = MEDIUM;

    /**
     * Matches the stored number exactly; a value that is not among the constants, such as 1500,
     * returns null.
     */
    public static final AnimatedScrollSpeed get(final long speed) {
        for (final AnimatedScrollSpeed rot : values()) {
            if (rot.speedInPxlPerSec == speed) {
                return rot;
            }
        }
        return null;
    }

    /**
     * Speeds in declaration order: 10000000, 250, 500, 1000, 2000, 3000.
     */
    public static final long[] sizes() {
        final AnimatedScrollSpeed[] values = values();
        final long[] sizes = new long[values.length];
        int i = 0;
        for (final AnimatedScrollSpeed cur : values) {
            sizes[i++] = cur.getSpeedInPxlPerSec();
        }
        return sizes;
    }

    /**
     * Each call returns a new provider. Its default is MEDIUM's 2000, and getLong and getEnum
     * convert in both directions, so 2000 round-trips to MEDIUM.
     */
    public static final LongPreferenceProvider<AnimatedScrollSpeed> getProvider() {
        return new LongPreferenceProvider<AnimatedScrollSpeed>() {
            @Override
            public long[] getPossibles() {
                return sizes();
            }

            @Override
            public long getDefault() {
                return DEFAULT.getSpeedInPxlPerSec();
            }

            @Override
            public AnimatedScrollSpeed getEnum(final long speed) {
                return get(speed);
            }

            @Override
            public long getLong(final AnimatedScrollSpeed val) {
                return val.getSpeedInPxlPerSec();
            }

        };
    }

    private final long     speedInPxlPerSec;

    private final String   text;

    private AnimatedScrollSpeed(final long speed, final int strId) {
        speedInPxlPerSec = speed;
        // The label is read from resources once, at class load.
        text = ChallengerViewer.getContext().getString(strId);
    }

    public long getSpeedInPxlPerSec() {
        return speedInPxlPerSec;
    }

    @Override
    public String toString() {
        return text;
    }

}
