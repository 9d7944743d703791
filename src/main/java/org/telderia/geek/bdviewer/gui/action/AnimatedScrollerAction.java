/*
 * Scrolls the image view smoothly by the view's switch offset after a quick tap. addMovement
 * classifies each touch, and a tap on one half of the view sets the direction and calls start. run
 * then executes repeatedly on a private scheduler, moving the view further each time until it
 * reaches the bound or the view stops scrolling. The touch thread and the scheduler thread share
 * the volatile finished flag, the press time and the direction, and any drag, new press or cancel
 * stops the animation.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ScrollSource;
import org.telderia.geek.bdviewer.gui.option.AnimatedScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class AnimatedScrollerAction extends AbstractAction implements Runnable {
    private static final Logger LOG = LoggerBuilder.getLogger(AnimatedScrollerAction.class.getName());
    
    private static final int MILLE = 1000;
    private static final int MILLION = 1000000;
    private static final String AUTO_SCROLLER_THREAD_SERVICE_NAME = "Animated scroll thread service";
    private static final int MINIMUM_DELAY_BETWEEN_ACTIVATION = 16;
    
    private final AbstractChallengerImageView view;
    private final long maxDelayInNano;
    private final long doubleTapTimeoutInMs;
    private final String name;
    
    private ScheduledExecutorService scrollerScheduledThreadService = null;
    /**
     * Read by run without the lock, which is why it is volatile.
     */
    private volatile boolean isFinished = true;
    private final PointF start = new PointF();
    /**
     * nanoTime holds the touch-down time, or 0 once the gesture became a drag or was cancelled.
     * lastCall holds the time start was called.
     */
    private long nanoTime, lastCall;
    private Way way = null;
    /**
     * Signed bound on the total scroll distance, read from the view in start.
     */
    private long shiftToApply = 0;
    private long velocityInPxlPerSec;
    private double velocityInPxlPerNano;
    
    public AnimatedScrollerAction(AbstractChallengerImageView view, long maxDelayInMs, long doubleTapTimeoutInMs, long velocityInPxlPerSec) {
        super();
        scrollerScheduledThreadService = ThreadHelper.createLowPrioritySingleThreadScheduledExecutorService(AUTO_SCROLLER_THREAD_SERVICE_NAME);
        
        this.view = view;
        this.maxDelayInNano = maxDelayInMs * MILLION;
        this.doubleTapTimeoutInMs = doubleTapTimeoutInMs;
        this.velocityInPxlPerSec = velocityInPxlPerSec;
        // Pixels per nanosecond: 1000 px/s becomes 1000/1000/1000000 = 0.000001, which is 16 px
        // every 16 ms.
        this.velocityInPxlPerNano = (((double) velocityInPxlPerSec) / MILLE) / MILLION;
        this.name = ChallengerViewer.getContext().getString(R.string.action_animated_scroller);
    }

    @Override
    public void addMovement(MotionEvent event) {
        // Masking drops the pointer index bits, so multi-touch variants of these events reach the
        // same cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN :
                // A new press counts only while the action is idle and the view is not auto
                // scrolling. A press during an animation just stops it.
                if (isFinished() && !view.isAutoScrolling()) {
                    start.set(event.getX(), event.getY());
                    nanoTime = System.nanoTime();
                    way = null;
                    // Touches before the middle of the scrolling axis mean UP, the rest mean DOWN.
                    // On an 800 px tall vertical view, y 399 gives UP and y 400 gives DOWN.
                    if (view.getScrollingOrientation() == ScrollingOrientation.VERTICAL) {
                        int center = view.getViewHeight() / 2;
                        int x = (int) event.getY();
                        if (x < center) {
                            way = Way.UP;
                        } else {
                            way = Way.DOWN;
                        }
                    }
                    else {
                        int center = view.getViewWidth() / 2;
                        int x = (int) event.getX();
                        if (x < center) {
                            way = Way.UP;
                        } else {
                            way = Way.DOWN;
                        }
                    }
                } else {
                    stop();
                }
                break;
            case MotionEvent.ACTION_MOVE :
                float x = event.getX();
                float y = event.getY();
                boolean hasMove = ActionHelper.hasMoved(start.x, start.y, x, y);
                if (hasMove) {
                    // Zeroing the press time marks the gesture as a drag, so the ACTION_UP that
                    // follows cannot start the animation.
                    nanoTime = 0;
                    stop();
                }
                break;
            case MotionEvent.ACTION_UP :
                if (!isFinished() || view.isAutoScrolling() || (nanoTime == 0)) {
                    stop();
                } else if ((System.nanoTime() - nanoTime) < maxDelayInNano) {
                    if (way != null) {
                        start();
                    }
                }
                break;
            default :
                nanoTime = 0;
                stop();
                break;
        }
    }

    @Override
    public synchronized void start() {
        isFinished = false;
        lastCall = System.nanoTime();
        
        if (Way.UP == way) {
            shiftToApply = view.getSwitchOffset(Switch.PREVIOUS);
            if (ScrollStep.NONE != view.getScrollStep()) {
                // When a scroll step is configured, the backward bound is at least 1 px.
                shiftToApply = Math.max(1L, shiftToApply);
            }
        } else {
            shiftToApply = view.getSwitchOffset(Switch.NEXT);
        }
        // With a double-press action configured, the first step is delayed by the double-tap
        // timeout. Otherwise it runs at once.
        if (view.getDoublePressActionOption() != ComicDoublePressAction.NO) {
            scrollerScheduledThreadService.schedule(this, doubleTapTimeoutInMs, TimeUnit.MILLISECONDS);
        } else {
            scrollerScheduledThreadService.submit(this);
        }
    }

    @Override
    public synchronized void stop() {
        isFinished = true;
    }
    
    public synchronized boolean isFinished() {
    	return isFinished;
    }

    @Override
    public void run() {
        // Once stop has run, this returns without rescheduling, which ends the loop.
        if (!isFinished) {
            long now = System.nanoTime();
            if ((now - this.nanoTime) > maxDelayInNano) {
                long timeElapsedSinceLastCall = now - lastCall;
                // lastCall is not updated here, so this is the total distance since start. At 1000
                // px/s with 48 ms elapsed it is 48 px.
                float pixels = (float) (velocityInPxlPerNano * timeElapsedSinceLastCall);
                if (way != Way.UP) {
                    pixels = -pixels;
                }
                ScrollingOrientation orientation = view.getScrollingOrientation();
                // Clamps to the bound: UP takes min of positive values and DOWN takes max of
                // negative ones. With UP and a bound of 100, this gives 48 at 48 ms and 100 from
                // 100 ms on, which ends the animation.
                float pixelsToApply = way == Way.UP ? Math.min(pixels, shiftToApply) : Math.max(pixels, shiftToApply);
                boolean reachTarget = pixelsToApply == shiftToApply;
                // A null from view.scroll is taken to mean nothing moved, and it stops the
                // animation just as reaching the bound does.
                boolean noOffset = orientation == ScrollingOrientation.VERTICAL ? view.scroll(0, pixelsToApply, ScrollSource.ANIMATEDSCROLL) == null : view.scroll(pixelsToApply, 0, ScrollSource.ANIMATEDSCROLL) == null;
                if (noOffset || reachTarget) {
                    stop();
                } else {
                    scrollerScheduledThreadService.schedule(this, MINIMUM_DELAY_BETWEEN_ACTIVATION, TimeUnit.MILLISECONDS);
                }
            } else {
                // Remaining wait in ms, never under 16. With a 300 ms delay and 250 ms gone, the
                // wait is 50 ms.
                long delay = Math.max((maxDelayInNano - (now - nanoTime)) / MILLION, MINIMUM_DELAY_BETWEEN_ACTIVATION);
                scrollerScheduledThreadService.schedule(this, delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    public AnimatedScrollSpeed getAnimatedScrollSpeed() {
        return AnimatedScrollSpeed.get(this.velocityInPxlPerSec);
    }
    
    /**
     * A null speed is ignored. The per-nanosecond rate is recomputed, so the next run call uses
     * the new speed.
     */
    public synchronized void setAnimatedScrollSpeed(AnimatedScrollSpeed animatedScrollSpeed) {
        if (animatedScrollSpeed != null) {
            this.velocityInPxlPerSec = animatedScrollSpeed.getSpeedInPxlPerSec();
            this.velocityInPxlPerNano = (((double) velocityInPxlPerSec) / MILLE) / MILLION;
        }
    }
    
    @Override
    public ID getId() {
        return ID.ANIMATED_SCROLL_ACTION;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public long getVelocityInPxlPerSec() {
        return velocityInPxlPerSec;
    }
    
    private enum Way {
        UP, DOWN
    }
}
