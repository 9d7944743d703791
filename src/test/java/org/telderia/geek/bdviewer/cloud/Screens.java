package org.telderia.geek.bdviewer.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * A screen that another one started for a result, run as Android runs it, and the steps the
 * cloud tests take on the app's screens.
 */
final class Screens<T extends Activity> {

	private static final long WAIT = 20000;

	final Activity parent;

	final Intent intent;

	final T activity;

	private Screens(Activity parent, Intent intent, T activity) {
		this.parent = parent;
		this.intent = intent;
		this.activity = activity;
	}

	/** Runs the screen that parent started last for a result, which must be of the given class. */
	static <T extends Activity> Screens<T> next(Activity parent, Class<T> type) {
		AppStart.idle();
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertNotNull(type.getSimpleName() + " was not started", started);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, started.intent).setup().get();
		AppStart.idle();
		return new Screens<>(parent, started.intent, activity);
	}

	/** Hands the screen's result back to the screen that started it. */
	void returnResult() {
		ShadowActivity shadow = shadowOf(this.activity);
		assertTrue(this.activity.isFinishing());
		shadowOf(this.parent).receiveResult(this.intent, shadow.getResultCode(), shadow.getResultIntent());
		AppStart.idle();
	}

	/** The names the list of a browsing screen shows. */
	static List<String> rows(ListActivity dialog) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = dialog.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get(ProviderEntryDialog.ITEM_KEY)));
		}
		return names;
	}

	/** Waits until the browsing screen lists the given name. */
	static void waitForRow(ListActivity dialog, String name) {
		assertTrue(name + " is not listed; shown: " + rows(dialog), AppStart.waitFor(() -> rows(dialog).contains(name), WAIT));
	}

	/** Taps a listed file, which becomes the selection. */
	static void tap(ListActivity dialog, String name) {
		waitForRow(dialog, name);
		int position = rows(dialog).indexOf(name);
		ListView list = dialog.getListView();
		View row = dialog.getListAdapter().getView(position, null, list);
		list.performItemClick(row, position, dialog.getListAdapter().getItemId(position));
		AppStart.idle();
	}

	/** Taps a listed folder and waits until its listing is shown. */
	static void enter(ListActivity dialog, String name) {
		waitForRow(dialog, name);
		ListAdapter before = dialog.getListAdapter();
		tap(dialog, name);
		assertTrue(name + " was not entered", AppStart.waitFor(() -> dialog.getListAdapter() != before, WAIT));
	}

	/** Waits until the screen's "select" button can be used, then presses it. */
	static void select(Activity dialog) {
		View select = dialog.findViewById(R.id.fdButtonSelect);
		assertTrue("nothing to select", AppStart.waitFor(select::isEnabled, WAIT));
		select.performClick();
		AppStart.idle();
	}

	/** In the account's browser: into Comics, where Three.cbz is chosen and selected. */
	static void chooseThree(ListActivity browser) {
		enter(browser, "Comics");
		tap(browser, "Three.cbz");
		select(browser);
	}

	/** Picks the item with this text in the list of the newest dialog on screen. */
	static void chooseItem(String text) {
		AppStart.idle();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
				ListView list = ((AlertDialog) dialog).getListView();
				for (int position = 0; position < list.getAdapter().getCount(); position++) {
					if (text.equals(String.valueOf(list.getAdapter().getItem(position)))) {
						list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
						AppStart.idle();
						return;
					}
				}
			}
		}
		throw new AssertionError("no dialog offers " + text);
	}

	/** Waits until the app logs, under the tag, a message holding the given words. */
	static boolean waitForLog(String tag, String words) {
		return AppStart.waitFor(() -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.contains(words)) {
					return true;
				}
			}
			return false;
		}, WAIT);
	}

	/** Waits for a toast whose text holds the given words. */
	static boolean waitForToast(String words) {
		return AppStart.waitFor(() -> {
			for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
				if (String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(toast), "text")).contains(words)) {
					return true;
				}
			}
			return false;
		}, WAIT);
	}
}
