/*
 * Wraps a FrameLayout so that errors thrown while key, touch or trackball events are dispatched to
 * its children are logged and contained instead of leaving the view. Each overridden dispatch
 * method calls the FrameLayout version. On OutOfMemoryError it also calls
 * CoreHelper.forceMemoryGc. Any other Throwable is only logged. In both error cases the method
 * returns false, so the event counts as not handled.
 */
package org.telderia.geek.bdviewer.gui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class ProtectedFrameLayout extends FrameLayout {

    private static final Logger LOG = LoggerBuilder.getLogger(ProtectedFrameLayout.class.getName());

    public ProtectedFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;

        try {
            // On OutOfMemoryError the memory cleanup runs before false is returned. Any other
            // Throwable, including other Errors, is only logged.
            result = super.dispatchKeyEvent(event);
        } catch (OutOfMemoryError e) {
            LOG.error("OOM Error while managing key event", e);
            CoreHelper.forceMemoryGc();
            result = false;
        } catch (Throwable t) {
            LOG.error("Error while managing key event", t);
            result = false;
        }

        return result;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean result;

        try {
            // Same guard as dispatchKeyEvent, applied before the input method sees the key.
            result = super.dispatchKeyEventPreIme(event);
        } catch (OutOfMemoryError e) {
            LOG.error("OOM Error while managing key event", e);
            CoreHelper.forceMemoryGc();
            result = false;
        } catch (Throwable t) {
            LOG.error("Error while managing key event", t);
            result = false;
        }

        return result;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        boolean result;

        try {
            // Keyboard shortcut events get the same containment.
            result = super.dispatchKeyShortcutEvent(event);
        } catch (OutOfMemoryError e) {
            LOG.error("OOM Error while managing key event", e);
            CoreHelper.forceMemoryGc();
            result = false;
        } catch (Throwable t) {
            LOG.error("Error while managing key event", t);
            result = false;
        }

        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result;

        try {
            // If a child throws while handling a touch, the gesture is reported as not consumed.
            result = super.dispatchTouchEvent(event);
        } catch (OutOfMemoryError e) {
            LOG.error("OOM Error while managing touch event", e);
            CoreHelper.forceMemoryGc();
            result = false;
        } catch (Throwable t) {
            LOG.error("Error while managing touch event", t);
            result = false;
        }

        return result;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        boolean result;

        try {
            // Trackball events follow the same pattern as touch events.
            result = super.dispatchTrackballEvent(event);
        } catch (OutOfMemoryError e) {
            LOG.error("OOM Error while managing trackball event", e);
            CoreHelper.forceMemoryGc();
            result = false;
        } catch (Throwable t) {
            LOG.error("Error while managing trackball event", t);
            result = false;
        }

        return result;
    }

}
