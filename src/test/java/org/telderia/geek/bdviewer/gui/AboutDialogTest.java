/*
 * Drives the app's About dialog under Robolectric: its library counts and heap line, the buttons
 * that open the licence, privacy policy and documentation, the thread dump written to the log,
 * find-in-page on the documentation screen, and sending the zipped log. Each test launches the
 * main activity through AppStart, opens the dialog with AboutScreens.open, and then presses
 * buttons found by their displayed text through tap, which lets queued work run afterwards.
 * Started activities are read back from the dialog's shadow, one intent per press.
 */
package org.telderia.geek.bdviewer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.option.AboutScreens;
import org.telderia.geek.bdviewer.library.db.LibrarySample;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

	/** The library database outlives a test under Robolectric: the next test starts without this one's. */
	@After
	public void dropLibrary() {
		LibrarySample.dropDatabase();
	}

	@Test
	public void aboutShowsVersionLibraryAndMemoryAndItsButtonsWork() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		// The library is dropped here as well, so the counts asserted below come from
		// LibrarySample.fill alone.
		LibrarySample.dropDatabase();
		LibrarySample.fill(viewer);
		AboutDialog about = AboutScreens.open(viewer);

		View screen = about.getWindow().getDecorView();
		assertNotNull(AppStart.findText(screen, "Version v1.0"));
		// These three counts are the amounts the sample fill is expected to store; changing
		// LibrarySample changes them.
		assertNotNull(AppStart.findText(screen, "Libraries: 4"));
		assertNotNull(AppStart.findText(screen, "Collections: 8"));
		assertNotNull(AppStart.findText(screen, "Comics: 16"));
		String heap = text(about, R.id.memory_stats_heap);
		// The heap figures depend on the JVM running the test, so only the form is checked: three
		// whole numbers separated by " / ".
		assertTrue(heap, Pattern.matches("Heap: \\d+ / \\d+ / \\d+", heap));

		tap(about, R.string.about_license);
		// getNextStartedActivity takes the intent off the shadow's queue, so each press is
		// followed straight away by the check of its own intent.
		Intent licence = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, licence.getAction());
		assertEquals(Uri.parse("http://www.gnu.org/licenses/agpl-3.0.html"), licence.getData());
		tap(about, R.string.about_privacy_policy);
		Intent privacy = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals(Uri.parse("https://viewer.example/privacy-policy/"), privacy.getData());
		tap(about, R.string.about_documentation);
		assertEquals(DocumentationDialog.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

		// one CPU sample, then ten dumps of every thread's stack, half a second apart
		ShadowLog.clear();
		tap(about, R.string.about_dump_threads);
		// Polls for up to 15000 ms until exactly ten dump headers are logged. Ten dumps half a
		// second apart take about 4.5 s, well inside that limit.
		assertTrue(AppStart.waitFor(() -> count(ShadowLog.getLogsForTag("AboutDialog"), "+++ Dump all thread states") == 10, 15000));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AboutDialog");
		// The first entry under the tag must be the CPU line, after a thread name and " : ". The
		// percentage may be plain, such as 12.5, or in exponent form, such as 1.5E-4.
		assertTrue(logs.get(0).msg, Pattern.matches(".* : === Stats: Average \\d+(\\.\\d+)?(E-?\\d+)?% of CPU ===", logs.get(0).msg));
		// At least one dumped stack must belong to the main thread.
		assertTrue(logs.stream().anyMatch(log -> log.msg.contains(" for thread[") && log.msg.contains("main")));
		assertFalse(logs.stream().anyMatch(log -> log.msg.contains("Error while getting cpu usage")));
	}

	@Test
	public void documentationFromAboutShowsTheManualAndFindsInIt() throws Exception {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		AboutDialog about = AboutScreens.open(viewer);
		tap(about, R.string.about_documentation);
		// The documentation screen is built from the intent that the About press queued, just as
		// the system would start it.
		DocumentationDialog documentation = Robolectric
				.buildActivity(DocumentationDialog.class, shadowOf(about).getNextStartedActivity()).setup().get();
		AppStart.idle();

		WebView page = documentation.findViewById(R.id.documentation_webview);
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
		assertNotNull(shown);
		assertTrue(shown.data, shown.data.startsWith("<h1>Comic Viewer manual</h1>"));
		assertTrue(shown.data, shown.data.contains("<li>Pictures: JPEG, PNG, GIF, BMP and WebP.</li>"));
		// the page is drawn: the loading dialog goes
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The test fires the page client's onPageFinished itself; that callback is what dismisses
		// the loading dialog.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		assertFalse(loading.isShowing());

		// the web engine is not here: its provider records what the page is asked to do
		List<String> asked = recordFinds(page);
		MenuItem search = actionBarItem(documentation.getWindow().getDecorView(), R.id.search);
		SearchView field = (SearchView) search.getActionView();
		LinearLayout bar = (LinearLayout) field.getChildAt(0);
		// The search field's inner bar ends with two buttons, previous and then next. Taking them
		// by position ties the test to that layout.
		View previous = bar.getChildAt(bar.getChildCount() - 2);
		View next = bar.getChildAt(bar.getChildCount() - 1);
		next.performClick();
		// With the search collapsed and no query, pressing next must ask the page for nothing.
		assertTrue(asked.toString(), asked.isEmpty());

		search.expandActionView();
		asked.clear();
		field.setQuery("library", false);
		next.performClick();
		next.performClick();
		previous.performClick();
		// Traced: setting the query starts one findAllAsync with its text, each press of next
		// records findNext true (forward), and previous records findNext false.
		assertEquals(List.of("findAllAsync library", "findNext true", "findNext true", "findNext false"), asked);

		asked.clear();
		search.collapseActionView();
		next.performClick();
		// Once the search is collapsed, clearMatches is the only call recorded, even with next
		// pressed afterwards.
		assertEquals(List.of("clearMatches"), asked);
		AppStart.idle();
	}

	@Test
	public void sendLogsSharesTheZippedLogThroughTheFileProvider() throws Exception {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		AboutDialog about = AboutScreens.open(viewer);
		// the device's log buffer, which its logcat prints (stubs/bin/logcat)
		File buffer = new File(System.getenv("ANDROID_LOG"));
		// The log file's folder may not exist on a fresh run.
		buffer.getParentFile().mkdirs();
		try (PrintStream log = new PrintStream(new FileOutputStream(buffer), true)) {
			// While the send button is pressed, every log line is also written to the buffer file,
			// so the device's logcat has text to print. The finally block unhooks the stream
			// before it is closed.
			ShadowLog.stream = log;
			tap(about, R.string.about_send_logs);
		} finally {
			ShadowLog.stream = null;
		}

		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser must carry the read grant so the app the user picks can open the content
		// URI.
		assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		assertEquals(List.of("support@mail.example"), List.of(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("[CCV_UER] " + viewer.getString(R.string.send_logs_mail_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", zip.getScheme());
		// The zip is shared as a content URI under the app's provider authority, not as a file
		// path.
		assertEquals("org.telderia.geek.bdviewer.provider", zip.getAuthority());

		File plain = new File(Environment.getExternalStorageDirectory(), "CCV_logcat.txt");
		// The plain text log must not be left in external storage; only the zip is shared.
		assertFalse(plain.exists());
		try (ZipInputStream entries = new ZipInputStream(viewer.getContentResolver().openInputStream(zip))) {
			ZipEntry entry = entries.getNextEntry();
			assertEquals("CCV_logcat.txt", entry.getName());
			String text = new String(entries.readAllBytes(), StandardCharsets.UTF_8);
			// The zip holds exactly one entry, the logcat text, and that text must contain the
			// line naming the plain file's path.
			assertTrue(text, text.contains("logcat file is " + plain.getAbsolutePath()));
			assertNull(entries.getNextEntry());
		}
	}

	/** Puts a recorder of the find calls in front of the page's web engine. */
	private static List<String> recordFinds(WebView page) throws ClassNotFoundException {
		List<String> asked = new ArrayList<>();
		Object engine = ReflectionHelpers.getField(page, "mProvider");
		Class<?> type = Class.forName("android.webkit.WebViewProvider", false, page.getClass().getClassLoader());
		// The proxy stands in for the WebViewProvider. Calls named find* and clearMatches are
		// recorded with their first argument, then every call is passed on to the real provider so
		// the page keeps working.
		Object recorder = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().startsWith("find") || method.getName().equals("clearMatches")) {
				// args is null for methods without parameters, such as clearMatches, which is then
				// recorded by name alone.
				asked.add(method.getName() + (args != null ? " " + args[0] : ""));
			}
			return method.invoke(engine, args);
		});
		ReflectionHelpers.setField(page, "mProvider", recorder);
		return asked;
	}

	/** The menu item that an action bar button of the window stands for. */
	private static MenuItem actionBarItem(View view, int id) {
		// Action bar buttons are matched by the simple class name ActionMenuItemView, and their
		// menu item is read through reflection. The search goes depth first and returns the first
		// match, or null if nothing in the subtree stands for the id.
		if (view.getClass().getSimpleName().equals("ActionMenuItemView")) {
			MenuItem item = ReflectionHelpers.callInstanceMethod(view, "getItemData");
			if (item.getItemId() == id) {
				return item;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MenuItem found = actionBarItem(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(AboutDialog about, int id) {
		// String.valueOf turns the view's text into a plain String, giving "null" instead of
		// throwing if the text is null.
		return String.valueOf(((android.widget.TextView) about.findViewById(id)).getText());
	}

	static void tap(AboutDialog about, int text) {
		// The button is looked up by the same string resource the dialog displays, so a change of
		// wording still matches. The assertion message names the text that was not found.
		View button = AppStart.findText(about.getWindow().getDecorView(), about.getString(text));
		assertNotNull(about.getString(text), button);
		button.performClick();
		AppStart.idle();
	}

	private static long count(List<ShadowLog.LogItem> logs, String text) {
		// Counts the entries whose message contains the text anywhere, not only exact matches.
		return logs.stream().filter(log -> log.msg.contains(text)).count();
	}

}
