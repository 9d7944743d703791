/*
 * Detects a double tap from raw touch events and runs a wrapped action once when one occurs.
 * addMovement records the down and up times of the two most recent taps and clears them on
 * movement or any other event type. On each up it checks durations and the gap against limits
 * given in milliseconds. A match calls start, which posts this Runnable to the view; run then
 * starts and stops the wrapped action and marks the wrapper finished.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

public final class DoublePressActionWrapper extends AbstractAction implements Runnable {

	/**
	 * Converts the millisecond limits to the nanosecond scale of System.nanoTime.
	 */
	private static final long MILLION = 1000000L;
	
	private final AbstractChallengerImageView view;
	private final long maxDelayForEachClicksInNano;
	private final long maxDelayBetweenClicksInNano;
	private final Action wrappedAction;
	private volatile boolean isFinished = true;
	private final PointF start = new PointF();
	
	private long previousClickDownNanoTime;
	private long previousClickUpNanoTime;
	private long lastClickDownNanoTime;
	private long lastClickUpNanoTime;

	public DoublePressActionWrapper(final AbstractChallengerImageView view, final Action wrappedAction, final long maxDelayForEachClicksInMillis, final long maxDelayBetweenClicksInMillis) {
		super();
		// -1 marks an absent tap, and isPreviousClickValid relies on this marker.
		invalidateClicks();
		this.view = view;
		this.maxDelayForEachClicksInNano = maxDelayForEachClicksInMillis * MILLION;
		this.maxDelayBetweenClicksInNano = maxDelayBetweenClicksInMillis * MILLION;
		this.wrappedAction = wrappedAction;
	}

	@Override
	public String getName() {
		return wrappedAction.getName();
	}

	@Override
	public void addMovement(MotionEvent event) {
		final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
		switch(actionCode) {
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			// Shifting the last tap into the previous slot keeps a sliding pair of the two most
			// recent taps.
			previousClickDownNanoTime = lastClickDownNanoTime;
			previousClickUpNanoTime = lastClickUpNanoTime;
			lastClickDownNanoTime = System.nanoTime();
			break;
		case MotionEvent.ACTION_MOVE:
			final float x = event.getX();
			final float y = event.getY();
			if(ActionHelper.hasMoved(start.x, start.y, x, y)) {
				invalidateClicks();
			}
			break;
		case MotionEvent.ACTION_UP:
			lastClickUpNanoTime = System.nanoTime();
			// While a posted run is pending, further taps cannot queue a second run.
			if(isFinished()) {
				final long previousClickDurationInNanoTime = previousClickUpNanoTime - previousClickDownNanoTime;
				final long lastClickDurationInNanoTime = lastClickUpNanoTime - lastClickDownNanoTime;
				if(isPreviousClickValid()) {
					final long delayBetweenClicks = getDelayBetweenPreviousAndLastClick();
					// With both limits at 300 ms: down at 0, up at 100, down at 200, up at 280 ms
					// gives durations of 100 and 80 ms and a gap of 200 − 100 = 100 ms, all under
					// 300 ms, so the action fires.
					if(delayBetweenClicks < maxDelayBetweenClicksInNano && lastClickDurationInNanoTime < maxDelayForEachClicksInNano && previousClickDurationInNanoTime < maxDelayForEachClicksInNano) {
						start();
					}
				}
			}
			break;
		default:
			// Any other action code, such as a cancel or an extra pointer, discards the recorded
			// taps.
			invalidateClicks();
			break;
		}
	}

	@Override
	public synchronized void start() {
		isFinished = false;
		view.post(this);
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
		wrappedAction.start();
		wrappedAction.stop();
		stop();
	}

	@Override
	public ID getId() {
		return ID.NOT_IDENTIFIABLE_ACTION;
	}

	private long getDelayBetweenPreviousAndLastClick() {
		return lastClickDownNanoTime - previousClickUpNanoTime;
	}

	private void invalidateClicks() {
		previousClickUpNanoTime = -1L;
		previousClickDownNanoTime = -1L;
		lastClickUpNanoTime = -1L;
		lastClickDownNanoTime = -1L;
	}
	
	private boolean isPreviousClickValid() {
		return (previousClickDownNanoTime != -1L || previousClickUpNanoTime != -1L);
	}

}
