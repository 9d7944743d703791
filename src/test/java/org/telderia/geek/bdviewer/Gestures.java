package org.telderia.geek.bdviewer;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewConfiguration;

import org.telderia.geek.bdviewer.core.CoreHelper;

/**
 * Touches and keys as a user gives them to a window, with the time they take. The reader's
 * gestures measure real time (System.nanoTime) and post work on the main looper, whose clock
 * Robolectric only moves when told: settle moves both.
 */
public final class Gestures {

	private Gestures() {
	}

	public static void tap(Activity activity, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(activity, MotionEvent.ACTION_DOWN, down, down, x, y);
		touch(activity, MotionEvent.ACTION_UP, down, down + 40, x, y);
		AppStart.idle();
	}

	/**
	 * A tap whose lifting is handled on a thread of its own, so that a window that never comes back
	 * from it fails the test instead of hanging it: whether it came back within the given time. A
	 * window stuck in it is left as it is at the test's end (closing it would wait for it).
	 */
	public static boolean tapReturns(Activity activity, float x, float y, long millis) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		touch(activity, MotionEvent.ACTION_DOWN, down, down, x, y);
		Thread up = new Thread(() -> touch(activity, MotionEvent.ACTION_UP, down, down + 40, x, y));
		up.setDaemon(true);
		up.start();
		up.join(millis);
		if (up.isAlive()) {
			Quiet.forget(activity);
			return false;
		}
		AppStart.idle();
		return true;
	}

	/** Two short taps as a hand gives them: 30 ms each, 150 ms apart. */
	public static void doubleTap(Activity activity, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(activity, MotionEvent.ACTION_DOWN, down, down, x, y);
		sleep(30);
		touch(activity, MotionEvent.ACTION_UP, down, down + 30, x, y);
		sleep(150);
		touch(activity, MotionEvent.ACTION_DOWN, down + 180, down + 180, x, y);
		sleep(30);
		touch(activity, MotionEvent.ACTION_UP, down + 180, down + 210, x, y);
		AppStart.idle();
	}

	/** A finger held still past the long-press timeout, then lifted. */
	public static void longPress(Activity activity, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(activity, MotionEvent.ACTION_DOWN, down, down, x, y);
		// the press counts within 100 ms after the timeout (LongPressActionWrapper)
		long hold = CoreHelper.getLongPressTimeout() + 10;
		sleep(hold);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
		touch(activity, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), x, y);
		AppStart.idle();
	}

	/** One finger moved from one point to another in the given time, then lifted. */
	public static void drag(Activity activity, float x0, float y0, float x1, float y1, long millis) {
		long down = SystemClock.uptimeMillis();
		int steps = 6;
		touch(activity, MotionEvent.ACTION_DOWN, down, down, x0, y0);
		for (int i = 1; i <= steps; i++) {
			touch(activity, MotionEvent.ACTION_MOVE, down, down + millis * i / steps, x0 + (x1 - x0) * i / steps,
					y0 + (y1 - y0) * i / steps);
		}
		touch(activity, MotionEvent.ACTION_UP, down, down + millis, x1, y1);
		AppStart.idle();
	}

	/** Two fingers around (x, y) moving apart from a small to a large spread. */
	public static void pinchOut(Activity activity, float x, float y, float fromSpread, float toSpread) {
		long down = SystemClock.uptimeMillis();
		touch(activity, MotionEvent.ACTION_DOWN, down, down, x, y - fromSpread / 2);
		pointers(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, down + 10,
				x, y, fromSpread);
		int steps = 5;
		for (int i = 1; i <= steps; i++) {
			pointers(activity, MotionEvent.ACTION_MOVE, down, down + 10 + 20 * i, x, y,
					fromSpread + (toSpread - fromSpread) * i / steps);
		}
		pointers(activity, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, down + 130,
				x, y, toSpread);
		touch(activity, MotionEvent.ACTION_UP, down, down + 140, x, y - toSpread / 2);
		AppStart.idle();
	}

	public static void key(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		AppStart.idle();
	}

	/** Lets the given time pass, for the looper's clock and the reader's own threads alike. */
	public static void settle(long millis) {
		for (long done = 0; done < millis; done += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
			AppStart.idle();
		}
	}

	/** Lets time pass until the condition holds, at most the given time. */
	public static boolean settleUntil(BooleanSupplier condition, long millis) {
		// five times the time asked, so that a loaded machine still gets there
		for (long done = 0; done < 5 * millis; done += 20) {
			if (condition.getAsBoolean()) {
				return true;
			}
			settle(20);
		}
		return condition.getAsBoolean();
	}

	/** Picks the item with this text in the newest list dialog on screen, scrolled to if need be. */
	public static boolean chooseItem(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return false;
		}
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; items != null && i < items.length; i++) {
			if (text.contentEquals(items[i])) {
				shadowOf(dialog).clickOnItem(i);
				AppStart.idle();
				return true;
			}
		}
		return false;
	}

	public static int doubleTapTimeout() {
		return ViewConfiguration.getDoubleTapTimeout();
	}

	private static void touch(Activity activity, int action, long down, long time, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void pointers(Activity activity, int action, long down, long time, float x, float y, float spread) {
		PointerProperties[] properties = new PointerProperties[2];
		PointerCoords[] coords = new PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = x;
			coords[i].y = y + (i == 0 ? -spread / 2 : spread / 2);
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
