/*
 * Turns a held touch into a single run of a wrapped action. A down event records the time and
 * posts this Runnable. run keeps reposting itself until the minimum hold has passed, then starts
 * and stops the wrapped action if no more than 100 ms beyond that minimum has elapsed. Moving,
 * lifting early or any other event marks the wrapper finished, and the next run then returns
 * without acting.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

public final class LongPressActionWrapper extends AbstractAction implements Runnable {

	private static final long MILLION = 1000000L;
	/**
	 * Floor, in milliseconds, for each repost delay, so run never reschedules with a zero wait.
	 */
	private static final long MINIMUM_DELAY_BETWEEN_ACTIVATION = 16L;
	
	private final AbstractChallengerImageView view;
	private final long minDelayInNano;
	private final Action wrappedAction;
	private volatile boolean isFinished = true;
	private final PointF start = new PointF();
	
	private long nanoTime;

	public LongPressActionWrapper(final AbstractChallengerImageView view, final Action wrappedAction, final long minDelayInMillis) {
		super();
		this.view = view;
		this.minDelayInNano = minDelayInMillis * MILLION;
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
			nanoTime = System.nanoTime();
			if(isFinished()) {
				start();
			} else {
				// A down while a check is still pending cancels that check instead of starting
				// another.
				stop();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			final float x = event.getX();
			final float y = event.getY();
			if(ActionHelper.hasMoved(start.x, start.y, x, y)) {
				stop();
			}
			break;
		case MotionEvent.ACTION_UP:
			if(!isFinished()) {
				final long delayInNano = System.nanoTime() - nanoTime;
				// Only a release before the minimum hold cancels; a later release leaves the
				// pending check alone.
				if(delayInNano < minDelayInNano) {
					stop();
				}
			}
			break;
		default:
			stop();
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
		if(!isFinished) {
			final long delayInNano = System.nanoTime() - nanoTime;
			if(delayInNano > minDelayInNano) {
				// only fire if the delay is still within 100 ms after the minimum
				if(delayInNano < minDelayInNano + (MILLION * 100L)) {
					wrappedAction.start();
					wrappedAction.stop();
				}
				stop();
			} else {
				// With a 500 ms minimum, a run right after the down sees about 0 ns elapsed and
				// waits (500000000 − 0) / 1000000 = 500 ms. If it later finds exactly the minimum
				// elapsed, the wait is 0 and is raised to 16 ms.
				long millisWaitingTime = (minDelayInNano - delayInNano) / MILLION;
				millisWaitingTime = Math.max(MINIMUM_DELAY_BETWEEN_ACTIVATION, millisWaitingTime);
				view.postDelayed(this, millisWaitingTime);
			}
		}
	}

	@Override
	public ID getId() {
		return ID.NOT_IDENTIFIABLE_ACTION;
	}

}
