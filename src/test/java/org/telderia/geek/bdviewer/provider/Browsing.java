package org.telderia.geek.bdviewer.provider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.provider.dlna.driver.CustomListItem;

/**
 * Drives the screens that browse a source, as a person does: the activity the app started runs as
 * Android runs it, rows are tapped by the text they show, and the chosen entry comes back as the
 * activity's result.
 */
public final class Browsing {

	/** Bound on a wait for a server's answer. */
	public static final long WAIT = 30000;

	private Browsing() {
	}

	/** Runs the activity that the given one started for a result, and returns it. */
	public static <T extends Activity> ActivityController<T> startNext(final Activity from, final Class<T> expected) {
		final ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertTrue("started: " + (started == null ? null : started.intent), started != null
				&& expected.getName().equals(started.intent.getComponent().getClassName()));
		return Robolectric.buildActivity(expected, started.intent).setup();
	}

	/** The texts of the rows of a list screen. */
	public static List<String> rows(final ListActivity activity) {
		final List<String> rows = new ArrayList<String>();
		final ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			final Object item = adapter.getItem(i);
			if (item instanceof Map) {
				rows.add(String.valueOf(((Map<?, ?>) item).get(ProviderEntryDialog.ITEM_KEY)));
			} else if (item instanceof CustomListItem) {
				rows.add(((CustomListItem) item).getTitle());
			} else {
				rows.add(String.valueOf(item));
			}
		}
		return rows;
	}

	/** Waits until the list shows a row with this text. */
	public static void waitForRow(final ListActivity activity, final String text) {
		assertTrue("row " + text + " in " + rows(activity),
				AppStart.waitFor(() -> rows(activity).contains(text), WAIT));
	}

	/** Waits for a row with this text and taps it. */
	public static void tap(final ListActivity activity, final String text) {
		waitForRow(activity, text);
		final ListView list = activity.getListView();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(rows(activity).indexOf(text));
		AppStart.idle();
	}

	/** Waits until the browser's Select button can be pressed, presses it and returns the result. */
	public static Intent select(final Activity browser) {
		final View button = browser.findViewById(R.id.fdButtonSelect);
		assertTrue("select enabled", AppStart.waitFor(button::isEnabled, WAIT));
		button.performClick();
		AppStart.idle();
		assertTrue(browser.isFinishing());
		return shadowOf(browser).getResultIntent();
	}

	/** Types a value into a text field of a dialog or a view. */
	public static void type(final Dialog dialog, final int field, final String value) {
		((TextView) dialog.findViewById(field)).setText(value);
	}

	/** Waits until the newest toast shows a text that starts with the given one, and returns it. */
	public static String waitForToast(final String start) {
		AppStart.waitFor(() -> {
			final String latest = ShadowToast.getTextOfLatestToast();
			return latest != null && latest.startsWith(start);
		}, WAIT);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the item with this text in the newest list dialog. */
	public static void chooseItem(final String text) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; items != null && i < items.length; i++) {
			if (text.contentEquals(items[i])) {
				shadowOf(dialog).clickOnItem(i);
				AppStart.idle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + (items == null ? null : Arrays.asList(items)));
	}

	/** Waits until the middle of the window shows the given colour: the page is drawn. */
	public static boolean waitForShownColour(final Activity activity, final int colour) {
		return AppStart.waitFor(() -> {
			final View decor = activity.getWindow().getDecorView();
			final Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
					Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(screen));
			return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) == colour;
		}, WAIT);
	}

	/** Hands a browser's result back to the activity that started it, as Android does. */
	public static void handBack(final Activity caller, final Activity browser) {
		shadowOf(caller).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(),
				shadowOf(browser).getResultIntent());
		AppStart.idle();
	}

	/** The file of this name that the app downloaded into its cache folder for a source. */
	public static File cached(final Context context, final String sourceFolder, final String name) {
		final File root = new File(Preference.getPreference(context).getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null),
				sourceFolder);
		final File found = find(root, name);
		if (found == null) {
			throw new AssertionError(name + " not in " + root);
		}
		return found;
	}

	/** The file of this name under the folder; files that the app renames or deletes meanwhile are passed over. */
	private static File find(final File folder, final String name) {
		final File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			final File found = files[i].getName().equals(name) && files[i].isFile() ? files[i] : find(files[i], name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Types the address, login and password into the OPDS connection dialog shown (OPDS and
	 * Ubooquity), and connects.
	 */
	public static void connectOpds(final String address, final String login, final String password) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.opds_url, address);
		type(dialog, R.id.opds_login, login);
		type(dialog, R.id.opds_password, password);
		dialog.findViewById(R.id.opds_connect).performClick();
		AppStart.idle();
	}
}
