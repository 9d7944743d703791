/*
 * Fills an information screen and serves its buttons. onCreate sets the layout, tints the action
 * bar for the colorful theme, then writes the app version, storage paths, library counts and
 * memory figures into text views through display. The public handlers that take a View open the
 * license page, privacy page or documentation screen. Another handler logs CPU load and repeated
 * thread dumps from a background task. sendLogs captures the device log, zips it and passes it to
 * a share chooser.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.Set;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.ZipCompressHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

public final class AboutDialog extends CustomActivity {

	private static final Logger LOG = LoggerBuilder.getLogger(AboutDialog.class);

	private static final String SPACE = " ";
	/**
	 * Joins the three figures of each memory row, as in "free / max / total".
	 */
	private static final String SEPARATOR = " / ";

	@Override
	protected boolean isOverlayedTitle() {
		return false;
	}

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		// Must come before any display call, because display finds views with findViewById and
		// would find none without a layout.
		setContentView(R.layout.about);

		// When nothing is stored, the name of DEFAULT is used.
		final String defaultThemeStr = Preference.getPreference(this).getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME,
				DefaultViewTheme.DEFAULT.name());

		DefaultViewTheme theme;
		// An unknown stored name makes valueOf throw, and the catch falls back to DEFAULT so the
		// screen still opens.
		try {
			theme = DefaultViewTheme.valueOf(DefaultViewTheme.class, defaultThemeStr);
		} catch (final Exception e) {
			theme = DefaultViewTheme.DEFAULT;
		}

		// Only COLORFUL changes the action bar, and getActionBar can return null when the window
		// has none.
		if (theme == DefaultViewTheme.COLORFUL) {
			final ActionBar actionBar = this.getActionBar();
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_about)));
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}

		// App version
		String version = null;
		// If the package can't be found, the unknown string is used, so the label reads "Version
		// v" followed by that text.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException nnfe) {
			LOG.error("Error while retrieving application version.", nnfe);
			version = getString(R.string.unknown);
		}
		display(R.id.version, "Version v" + version);

		// SD card
		final String sdcard = CoreHelper.getInternalSdFolder(this);
		// "?" stays when no internal folder was found, since the external lookup needs the
		// internal path. A null from that lookup is shown as "?" too.
		String externalSdCard = "?";
		if (sdcard != null) {
			externalSdCard = CoreHelper.getExternalSdFolder(this, sdcard);
		}

		display(R.id.sdcard_internal_path,
				getString(R.string.storage_internal_sdcard) + SPACE + ((sdcard != null) ? sdcard : "?"));
		display(R.id.sdcard_external_path,
				getString(R.string.storage_external_sdcard) + SPACE + ((externalSdCard != null) ? externalSdCard : "?"));

		final String sdcardCache = CoreHelper.getInternalSdCacheFolder(this);
		// Cache folders follow the same rule as the storage folders above.
		String externalSdCardCache = "?";
		if (sdcardCache != null) {
			externalSdCardCache = CoreHelper.getExternalSdCacheFolder(this, sdcardCache);
		}

		display(R.id.sdcard_internal_cache_path,
				getString(R.string.storage_internal_cache_sdcard) + SPACE + ((sdcardCache != null) ? sdcardCache : "?"));
		display(R.id.sdcard_external_cache_path, getString(R.string.storage_external_cache_sdcard) + SPACE
				+ ((externalSdCardCache != null) ? externalSdCardCache : "?"));

		// Library informations
		final LibraryDBHelper dbHelper = LibraryDBHelper.getInstance();
		// The helper is opened just before the three counts and closed right after them.
		dbHelper.open();

		final int libraryCount = dbHelper.getLibraryCount();
		final int collectionCount = dbHelper.getCollectionCount();
		final int comicCount = dbHelper.getComicCount(false);

		display(R.id.library_count, getString(R.string.library_count) + SPACE + libraryCount);
		display(R.id.collection_count, getString(R.string.collection_count) + SPACE + collectionCount);
		display(R.id.comic_count, getString(R.string.comic_count) + SPACE + comicCount);

		dbHelper.close();

		// Memory
		final long freeMemory = Runtime.getRuntime().freeMemory();
		final long maxMemory = Runtime.getRuntime().maxMemory();
		final long totalMemory = Runtime.getRuntime().totalMemory();
		display(R.id.memory_stats_heap, getString(R.string.heap) + SPACE + freeMemory + SEPARATOR + maxMemory + SEPARATOR + totalMemory);

		// Only this process's pid is asked for, so exactly one entry is expected. Any other result
		// leaves the four memory rows as the layout set them.
		final Debug.MemoryInfo[] memoryInfo = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
				.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
		Debug.MemoryInfo memory = null;
		if ((memoryInfo != null) && (memoryInfo.length == 1)) {
			memory = memoryInfo[0];
		}

		if (memory != null) {
			// Each row shows shared dirty / private dirty / PSS, which Android's MemoryInfo
			// reports in kilobytes.
			display(R.id.memory_stats_native, getString(R.string.native_string) + SPACE + memory.nativeSharedDirty + SEPARATOR + memory.nativePrivateDirty
					+ SEPARATOR + memory.nativePss);
			display(R.id.memory_stats_other, getString(R.string.other) + SPACE + memory.otherSharedDirty + SEPARATOR + memory.otherPrivateDirty + SEPARATOR
					+ memory.otherPss);
			display(R.id.memory_stats_total,
					getString(R.string.total) + SPACE + memory.getTotalSharedDirty() + SEPARATOR + memory.getTotalPrivateDirty() + SEPARATOR + memory.getTotalPss());
			display(R.id.memory_stats_dalvik, getString(R.string.dalvik) + SPACE + memory.dalvikSharedDirty + SEPARATOR + memory.dalvikPrivateDirty + SEPARATOR
					+ memory.dalvikPss);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The action bar home button closes the screen, and every other item goes to the parent
		// class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A view id missing from the layout is skipped with no error.
	 */
	private void display(final int id, final String content) {
		final TextView textView = (TextView) findViewById(id);
		if (textView != null) {
			textView.setText(content);
		}
	}

	public void preference(final View view) {
	}

	public void dumpDatabase(final View view) {
	}

	/**
	 * Logs one CPU sample, then up to ten dumps of every thread 500 ms apart, all at error level.
	 * A full run takes about 360 ms plus 10 × 500 ms, roughly 5.4 s.
	 */
	public void dumpThread(final View view) {
		new AsyncTaskWithProgressLoop<Void, Void, Void>(this, false) {

			@Override
			protected Void doInBackground(final Void... params) {
				// readUsage returns a fraction, so 0.3 is logged as 30.0%.
				final float averageUsage = readUsage();
				LOG.error("=== Stats: Average " + (averageUsage * 100) + "% of CPU ===");

				// The interrupt flag is checked every round. Because the catch below sets the flag
				// again, an interrupt stops the dumps after the current round.
				for (int i = 0; i < 10 && !Thread.currentThread().isInterrupted(); i++) {
					final Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
					final Set<Thread> threads = map.keySet();
					LOG.error("+++ Dump all thread states [" + threads.size() + "]");

					int j = 0;
					for (final Thread thread : threads) {
						LOG.error("--- Stack #" + (j++) + " for thread[" + thread.getId() + "] : " + thread.getName() + ", priority=" + thread.getPriority()
								+ ", state=" + thread.getState() + ", group=" + thread.getThreadGroup());

						// The stacks come from the snapshot taken at the start of the round, not
						// from each thread's current state.
						for (final StackTraceElement element : map.get(thread)) {
							LOG.error(element.toString());
						}
					}

					try {
						Thread.sleep(500);
					} catch (final InterruptedException e) {
						LOG.error("Interrupted", e);

						// Set interrupt flag
						Thread.currentThread().interrupt();
					}
				}

				return null;
			}
		}.executeInUIThread();
	}

	/**
	 * Reads the first line of /proc/stat twice, 360 ms apart, and returns the busy ticks gained
	 * divided by the total ticks gained. For example, busy +30 and idle +70 gives 30 / 100 = 0.3.
	 * Any failure is logged and gives 0.
	 */
	private float readUsage() {
		try {
			final RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			final String load = reader.readLine();

			// get the cpu line from /proc/stat - the line looks like this:
			// cpu 37555 516 27572 1122658 22354 1204 5091 0 0 0
			final String[] toks = load.split(" ");

			// toks[5] is taken as idle time, and the other listed fields are summed as busy time.
			long idle1 = Long.parseLong(toks[5]);
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
					+ Long.parseLong(toks[8]);

			// This pause is the sampling interval. An interrupt cuts it short and sets the flag
			// again, but the second read still happens.
			try {
				Thread.sleep(360);
			} catch (final InterruptedException e) {
				LOG.error("Error while waiting for cpu usage.", e);
				Thread.currentThread().interrupt();
			}

			// Rewinds to the start so the second readLine gets fresh counters rather than end of
			// file.
			reader.seek(0);
			final String newLoad = reader.readLine();
			reader.close();

			final String[] toks2 = newLoad.split(" ");

			// cpu2 plus iowa2 covers the same six fields that were summed into cpu1, so the two
			// busy totals can be compared.
			final long idle2 = Long.parseLong(toks2[5]);
			final long cpu2 = Long.parseLong(toks2[2]) + Long.parseLong(toks2[3]) + Long.parseLong(toks2[4]) + Long.parseLong(toks2[6]) + Long.parseLong(toks2[7]);
			final long iowa2 = Long.parseLong(toks2[8]);

			// The cast to float comes before the division so the ratio is not cut down to 0 by
			// long division.
			return (float) (cpu2 + iowa2 - cpu1) / ((cpu2 + iowa2 + idle2) - (cpu1 + idle1));

		} catch (final Throwable e) {
			LOG.error("Error while getting cpu usage.", e);
		}

		return 0;
	}

	public void displayLicense(final View view) {
		// The address goes to whichever app handles ACTION_VIEW.
		final Uri uri = Uri.parse("http://www.gnu.org/licenses/agpl-3.0.html");
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void displayPrivacyPolicy(final View view) {
		final Uri uri = Uri.parse("https://viewer.example/privacy-policy/");
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void displayDocumentation(final View view) {
		final Intent intent = new Intent(this, DocumentationDialog.class);
		startActivity(intent);
	}

	/**
	 * Writes the current logcat output to a text file, zips it, deletes the text file and offers
	 * the archive through a share chooser. An I/O error while capturing logs the error and sends
	 * nothing.
	 */
	public void sendLogs(final View view) {
		final Context context = getApplication();

		final File extStorage = Environment.getExternalStorageDirectory();
		final String extPath = extStorage.getAbsolutePath();
		// Both files sit at the root of external storage, and FileWriter replaces any earlier text
		// file.
		final File logFile = new File(extPath, "CCV_logcat.txt");
		final File zipLogFile = new File(extPath, "CCV_logcat.txt.zip");
		final String path = logFile.getAbsolutePath();
		LOG.info("logcat file is " + path);

		final File outputFile = new File(path);
		FileWriter fileWriter = null;
		InputStreamReader reader = null;
		try {
			// "-d" makes logcat dump its buffer and exit, so the read loop reaches end of stream.
			// "-v time" adds a timestamp to each line.
			final Process process = Runtime.getRuntime().exec("logcat -d -v time");

			reader = new InputStreamReader(process.getInputStream());
			fileWriter = new FileWriter(outputFile);

			final int numRead = 10000;
			final char[] buf = new char[numRead];
			while (true) {
				// read gives up to 10000 chars per pass and -1 at end of stream, where both
				// streams are closed.
				final int read = reader.read(buf, 0, numRead);

				if (read == -1) {
					reader.close();
					fileWriter.close();
					break;
				}

				fileWriter.write(buf, 0, read);
			}
		} catch (final IOException e) {
			// Each stream is closed on its own, and close errors are ignored. The return that
			// follows skips zipping and sharing.
			try {
				if (fileWriter != null) {
					fileWriter.close();
				}
			} catch (final IOException ioe) {
				// Nothing to do
			}
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (final IOException ioe) {
				// Nothing to do
			}

			LOG.error("Error while generating log file", e);
			return;
		}

		// Only the archive is left once the text copy is deleted.
		new ZipCompressHelper(new String[] { path }, zipLogFile.getAbsolutePath()).zip();
		logFile.delete();

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/zip");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		// The authority must match a FileProvider the app declares, and that provider must cover
		// this path, or getUriForFile throws IllegalArgumentException.
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "org.telderia.geek.bdviewer.provider", zipLogFile));
		intent.putExtra(Intent.EXTRA_SUBJECT, "[CCV_UER] " + context.getString(R.string.send_logs_mail_subject));

		final Intent chooser = Intent.createChooser(intent, context.getString(R.string.send_logs_mail_send));
		// This flag lets the chosen app read the content URI of the archive.
		chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(chooser);
	}
}
