/*
 * Wraps a speed in pixels per second. get accepts any long, creates a new object on each call, and
 * does not compare the value with MAX or DEFAULT.
 */
package org.telderia.geek.bdviewer.gui.option;

public final class AutoScrollSpeed {

    public static final int DEFAULT = 250;

    public static final int MAX     = 750;

    public static AutoScrollSpeed get(final long speed) {
        return new AutoScrollSpeed(speed);
    }

    private final long speedInPxlPerSec;

    private AutoScrollSpeed(final long speed) {
        speedInPxlPerSec = speed;
    }

    public long getSpeedInPxlPerSec() {
        return speedInPxlPerSec;
    }

}
