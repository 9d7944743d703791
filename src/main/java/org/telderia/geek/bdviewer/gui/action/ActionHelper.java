/*
 * Tells a drag from a tap. The result is true only when the straight-line distance moved exceeds
 * 20 px, so a 12,16 shift (exactly 20) returns false.
 */
package org.telderia.geek.bdviewer.gui.action;

public final class ActionHelper {
    private static final int MOVE_TRIGGER = 20;
    
    public static boolean hasMoved(float xStart, float yStart, float xCurrent, float yCurrent) {
        float x = xCurrent - xStart;
        float y = yCurrent - yStart;
        
        return Math.sqrt(x * x + y * y) > MOVE_TRIGGER;
    }
}
