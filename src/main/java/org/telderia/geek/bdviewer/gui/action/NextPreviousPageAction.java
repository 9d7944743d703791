/*
 * Turns a single tap on one half of the image view into a page turn. addMovement arms the tap on
 * ACTION_DOWN by recording its time, point and side. It disarms the tap on a drag or any other
 * event, and on a quick ACTION_UP it calls start. When a double-press option is set, start delays
 * run by the double-tap timeout so that a second press can cancel it through stop; otherwise run
 * turns the page at once.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.ComicDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class NextPreviousPageAction extends AbstractAction implements Runnable {
	private static final int MILLE = 1000;
	/**
	 * Nanoseconds per millisecond, for converting the millisecond settings to System.nanoTime
	 * units and back.
	 */
	private static final int MILLION = MILLE * 1000;

	/**
	 * nanoTime is when the current tap was armed, with 0 meaning disarmed; previousTouchNanoTime
	 * keeps the prior armed press time so the gap between presses can be measured.
	 */
	private long nanoTime, previousTouchNanoTime;
	private final long maxDelayInNano;
	private final PointF start = new PointF();
	private final AbstractChallengerImageView view;
	private Switch way = null;
	private final long doubleTapTimeoutInMs;
	/**
	 * False only while a page turn is pending, from start until run completes or stop is called.
	 */
	private volatile boolean isFinished = true;
	private final ScrollingOrientation forcedOrientation;
	private final boolean skipTouchEvent;
	private String name;

	/**
	 * With skipTouchEvent true, addMovement ignores every event, so way stays as given here and
	 * start turns that way. The label is chosen once from the given way, and a null way gets the
	 * switch-page label.
	 */
	public NextPreviousPageAction(final AbstractChallengerImageView view,
								  final long maxDelayInMs,
								  final long doubleTapTimeoutInMs,
								  final ScrollingOrientation forcedOrientation,
								  final Switch way,
								  final boolean skipTouchEvent) {
		this.view = view;
		// For example, 300 ms becomes 300,000,000 ns.
		this.maxDelayInNano = maxDelayInMs * MILLION;
		this.doubleTapTimeoutInMs = doubleTapTimeoutInMs;
		this.forcedOrientation = forcedOrientation;
		this.way = way;
		this.skipTouchEvent = skipTouchEvent;
		if (way != null) {
            switch (way) {
                case PREVIOUS:
                    name = ChallengerViewer.getContext().getString(R.string.action_previous_page);
                    break;
                case NEXT:
                    name = ChallengerViewer.getContext().getString(R.string.action_next_page);
                    break;
            }
        } else {
			name = ChallengerViewer.getContext().getString(R.string.action_switch_page);
		}
	}

	public NextPreviousPageAction(final AbstractChallengerImageView view,
								  final long maxDelayInMs,
								  final long doubleTapTimeoutInMs,
								  final ScrollingOrientation forcedOrientation) {
		this(view, maxDelayInMs, doubleTapTimeoutInMs, forcedOrientation, null, false);
	}

	public NextPreviousPageAction(final AbstractChallengerImageView view,
								  final long maxDelayInMs,
								  final long doubleTapTimeoutInMs) {
		this(view, maxDelayInMs, doubleTapTimeoutInMs, null);
	}

	@Override
	public void addMovement(final MotionEvent event) {
		if(!skipTouchEvent) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: // disactivated at beginning -> double tap can be fail
					// Save the last armed press time before it can be reset; if the tap was
					// disarmed this is 0, the gap below is huge and the new press arms.
					previousTouchNanoTime = nanoTime;
					// A press while a turn is still pending cancels it, so a quick second tap
					// suppresses the delayed turn.
					if (!isFinished()) {
						nanoTime = 0; // disactivated
						stop(); // disactivated
					}
					final long newPreviousTouchNanoTime = System.nanoTime();
					final long elapsedInMs = (newPreviousTouchNanoTime - previousTouchNanoTime) / MILLION;

					// With a 250 ms timeout and double-press handling on, a press 100 ms after the
					// previous one stays disarmed as the second half of a double tap.
					if (!view.isAutoScrolling() &&
							(view.getDoublePressActionOption() == ComicDoublePressAction.NO || elapsedInMs > doubleTapTimeoutInMs)) {
						start.set(event.getX(), event.getY());
						nanoTime = System.nanoTime(); // activated
						way = null;
						ScrollingOrientation orientation = forcedOrientation != null ? forcedOrientation : view.getScrollingOrientation();
						// In vertical mode a y in the top half gives PREVIOUS. Otherwise, with a
						// width of 1080, x = 300 is below 540 and gives PREVIOUS, while x = 540 or
						// more gives NEXT.
						if (orientation == ScrollingOrientation.VERTICAL) {
							final int h = view.getViewHeight() / 2;
							if ((int) event.getY() < h) {
								way = Switch.PREVIOUS;
							} else {
								way = Switch.NEXT;
							}
						} else {
							final int w = view.getViewWidth() / 2;
							if ((int) event.getX() < w) {
								way = Switch.PREVIOUS;
							} else {
								way = Switch.NEXT;
							}
						}
					}
					break;

				case MotionEvent.ACTION_UP:
					if (view.isAutoScrolling())
						break;
					else if (nanoTime != 0 && System.nanoTime() - nanoTime < maxDelayInNano) { // check max delay here
						if (way != null) {
							start();
						}
					}

					break;

				case MotionEvent.ACTION_MOVE:
					final float currentX = event.getX();
					final float currentY = event.getY();
					if (ActionHelper.hasMoved(start.x, start.y, currentX, currentY)) {
						// Dragging away from the press point disarms, so pans and scrolls never
						// turn the page.
						nanoTime = 0; // disactivated
					}
					break;

				default:
					// Any other action, such as a cancel or an extra pointer, disarms the tap.
					nanoTime = 0;
					break;
			}
		}
	}

	@Override
	public synchronized void start() {
		isFinished = false;
		if (view.getDoublePressActionOption() != ComicDoublePressAction.NO) {
			// wait for a possible second touch before proceeding to the GUI action
			view.postDelayed(this, doubleTapTimeoutInMs);
		} else {
			// direct GUI action
			run();
		}
	}
	
	public synchronized boolean isFinished() {
		return isFinished;
	}

	@Override
	public void run() {
		if (!isFinished()) {
			view.goToNextPrevious(way);
			stop();
		}
	}

	@Override
	public ID getId() {
		if(way!= null){
            switch (way) {
                case PREVIOUS:
                    return ID.PREVIOUS_COMIC_PAGE_ACTION;
                case NEXT:
                    return ID.NEXT_COMIC_PAGE_ACTION;
            }
        }
		return ID.NOT_IDENTIFIABLE_ACTION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
		isFinished = true;
	}
}
