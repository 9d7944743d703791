/*
 * Runs the System options' export and import entries under Robolectric for both the library
 * database and the preferences. It checks that each dump round-trips and that damaged dumps end in
 * the error toast while leaving the data unchanged. A last test drives the option XML exporter and
 * importer directly to check values of every type. It also checks that only keys with the viewer
 * prefix are carried. The UI tests switch on advanced mode before opening the screen, tap an entry
 * and wait for the toast that reports the outcome. The dump files sit in the public Downloads
 * folder under fixed names.
 */
package org.telderia.geek.bdviewer.gui.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.xml.XmlExporterListener;
import org.telderia.geek.bdviewer.core.xml.XmlImporterListener;
import org.telderia.geek.bdviewer.gui.option.xml.Option;
import org.telderia.geek.bdviewer.gui.option.xml.OptionXmlExporter;
import org.telderia.geek.bdviewer.gui.option.xml.OptionXmlImporter;
import org.telderia.geek.bdviewer.library.db.LibrarySample;

/**
 * Export and import of the library and of the options, from the System options of the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/**
	 * Only preferences whose key starts with this prefix are compared; viewerOptions filters on
	 * it.
	 */
	private static final String PREFIX = ChallengerViewer.CHALLENGER_VIEWER_PROPERTY_PREFIX;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The library database outlives a test under Robolectric: the next test starts without this one's. */
	@After
	public void dropLibrary() {
		LibrarySample.dropDatabase();
	}

	@Test
	public void libraryExportedFromTheOptionsComesBackIntoANewDatabase() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		// Starts from an empty database so the snapshot holds exactly the sample rows.
		LibrarySample.dropDatabase();
		LibrarySample.fill(viewer);
		List<String> library = LibrarySample.snapshot();
		OptionScreens.Opened opened = openSystemOptions(viewer);

		OptionScreens.tap(opened.screen, R.string.option_export_database);
		// The export writes to this fixed name, and the expected toast embeds its full path.
		File dump = new File(downloads(), "database_dump.xml.zip");
		waitForToast("Database exported into file: " + dump.getPath());
		assertTrue(dump.length() > 0);

		// Emptying the database first means the final equality can only come from the import.
		LibrarySample.dropDatabase();
		assertTrue(LibrarySample.snapshot().isEmpty());
		OptionScreens.tap(opened.screen, R.string.option_import_database);
		waitForToast("Database imported from file: " + dump.getPath());
		assertEquals(library, LibrarySample.snapshot());
	}

	@Test
	public void optionsExportedFromTheOptionsComeBackIntoNewPreferences() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		SharedPreferences preference = Preference.getPreference(viewer);
		// Four values of four types (string, long, int, float) are stored before the screen opens,
		// so the export has to carry each kind.
		preference.edit().putString(ChallengerViewer.PROPERTY_LOCK_ORIENTATION, LockOrientation.LOCK_PAYSAGE.name())
				.putLong(ChallengerViewer.PROPERTY_AUTOSCROLL_SPEED, 600L).putInt(ChallengerViewer.PROPERTY_SCREEN_BRIGHTNESS, 90)
				.putFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, 2.5f).commit();
		OptionScreens.Opened opened = openSystemOptions(viewer);
		// The snapshot is taken after openSystemOptions has stored the advanced-mode flag, so that
		// flag is part of the expected map.
		Map<String, ?> options = viewerOptions(preference);

		OptionScreens.tap(opened.screen, R.string.option_export_option);
		File dump = new File(downloads(), "option_dump.xml.zip");
		waitForToast("Option exported into file: " + dump.getPath());

		// Clearing every key means any value read back afterwards came from the dump.
		preference.edit().clear().commit();
		OptionScreens.tap(opened.screen, R.string.option_import_option);
		waitForToast("Options imported from file: " + dump.getPath());
		Map<String, ?> imported = viewerOptions(preference);
		// Keys present after the import but absent from the snapshot are dropped; every snapshot
		// key must come back with an equal value.
		imported.keySet().retainAll(options.keySet());
		assertEquals(options, imported);
		// The float is also checked on its own with a zero delta, so 2.5f must come back exact.
		assertEquals(2.5f, preference.getFloat(ChallengerViewer.PROPERTY_ACTION_DOUBLE_TAP_ZOOM_SCALE, 0), 0);
	}

	@Test
	public void damagedDumpsTakeTheImportsErrorPathAndChangeNothing() throws IOException {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		LibrarySample.dropDatabase();
		LibrarySample.fill(viewer);
		List<String> library = LibrarySample.snapshot();
		SharedPreferences preference = Preference.getPreference(viewer);
		OptionScreens.Opened opened = openSystemOptions(viewer);
		// Both snapshots are taken before the damaged dumps are written, to compare after the
		// failed imports.
		Map<String, ?> options = viewerOptions(preference);
		// the first element is cut off in the middle of an attribute
		zip(new File(downloads(), "database_dump.xml.zip"), "\t<libraries comicCount=\"MQ==\" >\n\t<library name=\"TmV3\" path=\"L25ldw== ");
		// The option element's name attribute opens with '<' instead of a quoted value, which is
		// not well-formed XML.
		zip(new File(downloads(), "option_dump.xml.zip"), "\t<options optionCount=\"MQ==\" >\n\t\t\t<option name=<\"Q0NW\"/>");

		OptionScreens.tap(opened.screen, R.string.option_import_database);
		// Only the start of the toast is matched; the text after it is not checked.
		waitForToastStarting("ERROR : Unable to import database. : ");
		assertEquals(library, LibrarySample.snapshot());

		OptionScreens.tap(opened.screen, R.string.option_import_option);
		waitForToastStarting("ERROR : Unable to import options. : ");
		// Equal options mean the failing import neither cleared nor partly wrote the preferences.
		assertEquals(options, viewerOptions(preference));
	}

	@Test
	public void optionValuesOfEachTypeComeBackUnchangedAndOnlyTheViewersOnes() throws IOException {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		SharedPreferences preference = Preference.getPreference(viewer);
		// Clearing first leaves exactly ten keys: nine with the prefix and one without, hence the
		// count of 9 below. The values cover integer extremes, floats that are not exact in
		// decimal, and a string with XML markup characters, quotes, non-ASCII text and a newline.
		preference.edit().clear().putBoolean(PREFIX + ".on", true).putBoolean(PREFIX + ".off", false)
				.putInt(PREFIX + ".int", Integer.MIN_VALUE).putInt(PREFIX + ".minusOne", -1).putLong(PREFIX + ".long", Long.MAX_VALUE)
				.putFloat(PREFIX + ".float", 0.1f).putFloat(PREFIX + ".tiny", -3.4e-38f)
				.putString(PREFIX + ".string", "Bd & <Comics> \"l'été\" \u6f2b\u753b\nline 2 CCV")
				.putString(PREFIX + ".path", "/storage/emulated/0/Download/CCV.cbz")
				.putString("other.application.key", "not exported").commit();
		Map<String, ?> options = viewerOptions(preference);
		assertEquals(9, options.size());
		// This test writes to a temporary file instead of Downloads and bypasses the screen.
		File dump = folder.newFile("options.xml.zip");

		// One listener serves both passes; its failure field holds the last reported error.
		Events events = new Events();
		OptionXmlExporter exporter = new OptionXmlExporter(viewer, dump);
		exporter.addListener(events);
		exporter.exportData();
		assertNull(events.failure);
		preference.edit().clear().commit();
		OptionXmlImporter importer = new OptionXmlImporter(viewer, dump);
		importer.addListener(events);
		importer.importData();

		assertNull(events.failure);
		// total is the count the importer announces and imported counts its per-option callbacks;
		// both at 9 means the unprefixed key was never exported.
		assertEquals(9, events.total);
		assertEquals(9, events.imported);
		// Compared against the full getAll, not the filtered view, so the import added no key
		// outside the prefix.
		assertEquals(options, preference.getAll());
	}

	/**
	 * Returns the options screen with the System header already tapped, so its entries can be
	 * tapped directly.
	 */
	private static OptionScreens.Opened openSystemOptions(ChallengerViewer viewer) {
		// export and import are advanced options
		Preference.getPreference(viewer).edit().putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, true).commit();
		OptionScreens.Opened opened = OptionScreens.open(viewer);
		OptionScreens.header(opened.screen, R.string.option_group_system);
		return opened;
	}

	private static Map<String, ?> viewerOptions(SharedPreferences preference) {
		Map<String, Object> options = new HashMap<>(preference.getAll());
		// removeIf on the key set removes entries from this copy only.
		options.keySet().removeIf(key -> !key.startsWith(PREFIX));
		return options;
	}

	private static File downloads() {
		// The exports write here, so the damaged dumps are placed here too.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	private static void waitForToast(String text) {
		// The expected text doubles as the assertion message when no matching toast appears in
		// time.
		assertTrue(text, AppStart.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	private static void waitForToastStarting(String text) {
		// The null check covers the case where no toast has been shown yet; startsWith on null
		// would throw.
		assertTrue(text, AppStart.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith(text), 10000));
	}

	/**
	 * Writes a zip with a single entry named "dump" holding the text in UTF-8; closing the stream
	 * in try-with-resources finishes the archive.
	 */
	private static void zip(File file, String dump) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("dump"));
			zip.write(dump.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Records only what the last test checks: the announced total, the number of imported options
	 * and the latest failure. total starts at -1, so a missing count callback fails the comparison
	 * with 9.
	 */
	private static final class Events implements OptionXmlExporter.OptionXmlExporterListener,
			OptionXmlImporter.OptionXmlImporterListener {
		int total = -1;
		int imported;
		Throwable failure;

		@Override
		public void onOptionExported(Option option) {
		}

		@Override
		public void onOptionImported(Option option) {
			imported++;
		}

		@Override
		public void onUpdateTotalOptionCount(int totalOptionCount) {
			total = totalOptionCount;
		}

		@Override
		public void onExportFinished(File exportedData) {
		}

		@Override
		public void onExportFailed(Throwable error) {
			failure = error;
		}

		@Override
		public void onImportFinished(File importedData) {
		}

		@Override
		public void onImportFailed(Throwable error) {
			failure = error;
		}
	}

}
