/*
 * Keeps the image view scrolling at constant speed until it is stopped. A press or an explicit
 * start submits run to a private scheduler, which waits out a minimum hold time and then passes a
 * growing distance to the view every 16 ms. An instance either takes its direction from the
 * touched half of the view or, when built with a fixed direction, carries a forward or backward
 * ID. The skip flag keeps touches from starting it. The touch thread and the scheduler thread
 * share the volatile flags, the press time and the direction.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ScrollSource;
import org.telderia.geek.bdviewer.gui.option.AutoScrollSpeed;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class AutoScrollerAction extends AbstractAction implements Runnable {
    private static final int MILLE = 1000;
    private static final int MILLION = 1000000;
    private static final String AUTO_SCROLLER_THREAD_SERVICE_NAME = "Auto scroller thread service";
    private static final int MINIMUM_DELAY_BETWEEN_ACTIVATION = 16;
    
    private final AbstractChallengerImageView view;
    /**
     * Hold time before any scrolling, in nanoseconds. A release sooner than this cancels the
     * scroll.
     */
    private final long minDelayInNano;
    private String name;
    
    private ScheduledExecutorService autoScrollerScheduledThreadService = null;
    private volatile boolean isFinished = true;
    /**
     * Becomes true once the hold time has passed and run begins moving the view. start and stop
     * reset it.
     */
    private volatile boolean isScrolling = false;
    private final PointF start = new PointF();
    private long nanoTime, lastCall;
    private Way way = null;
    private ID id = null;
    private long velocityInPxlPerSec;
    private double velocityInPxlPerNano;
    
    /**
     * When true, touches can stop this action but never start it, so start must be called from
     * elsewhere.
     */
    private final boolean skipTouchEvent;

    public AutoScrollerAction(AbstractChallengerImageView view, long minDelayInMs, long velocityInPxlPerSec) {
        // With no fixed direction the ID is AUTO_SCROLL_ACTION, and each press chooses the way.
        this(view, minDelayInMs, velocityInPxlPerSec, null, false);
    }

    public AutoScrollerAction(AbstractChallengerImageView view, long minDelayInMs, long velocityInPxlPerSec, Way way, boolean skipTouchEvent) {
        super();
        autoScrollerScheduledThreadService = ThreadHelper.createLowPrioritySingleThreadScheduledExecutorService(AUTO_SCROLLER_THREAD_SERVICE_NAME);

        this.view = view;
        this.minDelayInNano = minDelayInMs * MILLION;
        this.velocityInPxlPerSec = velocityInPxlPerSec;
        this.velocityInPxlPerNano = (((double) velocityInPxlPerSec) / MILLE) / MILLION;
        this.way = way;
        this.skipTouchEvent = skipTouchEvent;
        // A fixed way selects the forward (DOWN) or backward (UP) ID and name. Unless touches are
        // skipped, a press still overwrites the way.
        if (way != null) {
            switch (way) {
                case DOWN :
                    id = ID.AUTO_SCROLL_FORWARD_ACTION;
                    name = ChallengerViewer.getContext().getString(R.string.action_auto_scroller_forward);
                    break;
                case UP :
                    id = ID.AUTO_SCROLL_BACKWARD_ACTION;
                    name = ChallengerViewer.getContext().getString(R.string.action_auto_scroller_backward);
                    break;
                default :
                    // Do nothing
                    break;
            }
        } else {
            id = ID.AUTO_SCROLL_ACTION;
            name = ChallengerViewer.getContext().getString(R.string.action_auto_scroller);
        }
    }

    @Override
    public void addMovement(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN :
                start.set(event.getX(), event.getY());
                nanoTime = System.nanoTime();
                Way way;
                // Before the middle of the scrolling axis means UP, otherwise DOWN. On a 600 px
                // wide horizontal view, x 299 gives UP.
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
                // A press toggles the action: it starts an idle one at once (unless touches are
                // skipped) and stops a running one.
                if (isFinished()) {
                    if (!skipTouchEvent) {
                        this.way = way;
                        start();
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
                    stop();
                }
                break;
            case MotionEvent.ACTION_UP :
                // A release before the hold time cancels the scroll. After a longer hold,
                // scrolling continues past the release until something stops it.
                if (!isFinished() && ((System.nanoTime() - nanoTime) < minDelayInNano)) {
                    stop();
                }
                break;
            default :
                stop();
                break;
        }
    }

    @Override
    public synchronized void start() {
        // The speed is reread from the view on every start, so a changed option applies from the
        // next start.
        setAutoScrollSpeed(view.getAutoScrollSpeed());
        isFinished = false;
        isScrolling = false;
        // Setting lastCall one hold time ahead makes the distance begin near zero when scrolling
        // begins, rather than at the press.
        lastCall = System.nanoTime() + minDelayInNano;
        autoScrollerScheduledThreadService.submit(this);
    }

    @Override
    public synchronized void stop() {
        isFinished = true;
        isScrolling = false;
    }
    
    public synchronized boolean isFinished() {
        return isFinished;
    }
    
    public synchronized boolean isScrolling() {
        return isScrolling;
    }

    @Override
    public void run() {
        if (!isFinished) {
            long now = System.nanoTime();
            // nanoTime is set only on touch-down. After an explicit start with no recent press it
            // is old or 0, so this check passes on the first call.
            if ((now - this.nanoTime) > minDelayInNano) {
                isScrolling = true;
                long timeElapsedSinceLastCall = now - lastCall;
                // run never moves lastCall, so this is the total distance since scrolling began.
                // At 100 px/s with 40 ms elapsed it is 4 px.
                float pixels = (float) (velocityInPxlPerNano * timeElapsedSinceLastCall);
                if (way != Way.UP) {
                    pixels = -pixels;
                }
                // Distances of 1 px or less skip the scroll and just reschedule, and a null from
                // view.scroll ends the loop. At 50 px/s, 16 ms gives 0.8 px (skipped) and 32 ms
                // gives 1.6 px (scrolled).
                if ((Math.abs(pixels) > 1) && ((view.getScrollingOrientation() == ScrollingOrientation.VERTICAL ? view.scroll(0, pixels, ScrollSource.ANIMATEDSCROLL) : view.scroll(pixels, 0, ScrollSource.ANIMATEDSCROLL)) == null)) {
                    stop();
                } else {
                    autoScrollerScheduledThreadService.schedule(this, MINIMUM_DELAY_BETWEEN_ACTIVATION, TimeUnit.MILLISECONDS);
                }
            } else {
                // Remaining hold time in ms, never under 16. With a 500 ms hold and 100 ms gone,
                // the wait is 400 ms.
                long delay = Math.max((minDelayInNano - (now - nanoTime)) / MILLION, MINIMUM_DELAY_BETWEEN_ACTIVATION);
                autoScrollerScheduledThreadService.schedule(this, delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    public AutoScrollSpeed getAutoScrollSpeed() {
        return AutoScrollSpeed.get(this.velocityInPxlPerSec);
    }
    
    /**
     * A null speed is ignored. Otherwise both rates are recomputed so the next run call scrolls at
     * the new speed.
     */
    public synchronized void setAutoScrollSpeed(AutoScrollSpeed autoScrollSpeed) {
        if (autoScrollSpeed != null) {
            this.velocityInPxlPerSec = autoScrollSpeed.getSpeedInPxlPerSec();
            this.velocityInPxlPerNano = (((double) velocityInPxlPerSec) / MILLE) / MILLION;
        }
    }
    
    @Override
    public ID getId() {
        return id;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public enum Way {
        UP, DOWN
    }
}
