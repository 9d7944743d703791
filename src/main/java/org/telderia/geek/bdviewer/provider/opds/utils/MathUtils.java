package org.telderia.geek.bdviewer.provider.opds.utils;

/**
 * Number helpers of the OPDS client.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Keeps a value within [min, max]: adjust(-1, 4096, 65536) gives 4096 and adjust(100000, 4096,
     * 65536) gives 65536.
     */
    public static int adjust(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }
}
