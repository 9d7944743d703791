package org.telderia.geek.bdviewer.library.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.gui.option.LibraryExportMode;

/**
 * Each export mode carries its own libraries, with or without covers, and an import into a new
 * database gives them back.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseXmlTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The library database outlives a test under Robolectric: the next test starts without this one's. */
	@After
	public void dropLibrary() {
		LibrarySample.dropDatabase();
	}

	@Test
	public void eachExportModeCarriesItsLibrariesAndCoversIntoANewDatabase() throws Exception {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		for (LibraryExportMode mode : LibraryExportMode.values()) {
			LibrarySample.dropDatabase();
			LibrarySample.fill(viewer);
			List<String> expected = expected(LibrarySample.snapshot(), mode);

			File dump = folder.newFile(mode.name() + ".xml.zip");
			Events exported = new Events();
			DatabaseXmlExporter exporter = new DatabaseXmlExporter(mode, dump);
			exporter.addListener(exported);
			exporter.exportData();
			assertNull(mode.name(), exported.failure);
			assertEquals(mode.name(), dump, exported.finished);
			assertEquals(mode.name(), exported.total, exported.comics);

			LibrarySample.dropDatabase();
			Events imported = new Events();
			DatabaseXmlImporter importer = new DatabaseXmlImporter(viewer, dump, -1);
			importer.addListener(imported);
			importer.importData();
			assertNull(mode.name(), imported.failure);
			assertEquals(mode.name(), exported.total, imported.total);
			assertEquals(mode.name(), exported.comics, imported.comics);
			assertEquals(mode.name(), expected, LibrarySample.snapshot());
		}
	}

	@Test
	public void anImportOfWhatChangedSinceADateBringsBackARemovedLibrary() throws Exception {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		LibrarySample.fill(viewer);
		List<String> all = LibrarySample.snapshot();
		File dump = folder.newFile("all.xml.zip");
		new DatabaseXmlExporter(LibraryExportMode.ALL_WITH_COVER, dump).exportData();
		// the last library is removed, then what changed in the hour before is imported: the
		// comics are older, their bookmarks newer
		LibraryDBHelper helper = LibraryDBHelper.getInstance();
		for (Library library : helper.listOfLibrary()) {
			if ("Ftp".equals(library.getName())) {
				helper.deleteLibrary(library.getId());
			}
		}

		Events imported = new Events();
		DatabaseXmlImporter importer = new DatabaseXmlImporter(viewer, dump, System.currentTimeMillis() - 3600000);
		importer.addListener(imported);
		importer.importData();
		assertNull(imported.failure);
		assertEquals(dump, imported.finished);
		assertEquals(all, LibrarySample.snapshot());
	}

	/** The lines of the libraries that the mode exports, covers left out by a mode without them. */
	private static List<String> expected(List<String> all, LibraryExportMode mode) {
		String scope = mode.name().replace("_WITH_COVER", "").replace("_WITHOUT_COVER", "");
		Set<String> libraries;
		switch (scope) {
		case "ALL":
			libraries = Set.of("Local", "Old local", "Nas", "Ftp");
			break;
		case "ACTIVE":
			libraries = Set.of("Local", "Nas");
			break;
		case "LOCAL":
			libraries = Set.of("Local", "Old local");
			break;
		case "LOCAL_ACTIVE":
			libraries = Set.of("Local");
			break;
		case "NETWORK":
			libraries = Set.of("Nas", "Ftp");
			break;
		default:
			libraries = Set.of("Nas");
			break;
		}
		boolean covers = mode.name().endsWith("_WITH_COVER");
		List<String> lines = new ArrayList<>();
		boolean kept = false;
		for (String line : all) {
			if (line.startsWith("library ")) {
				kept = libraries.contains(line.substring("library ".length(), line.indexOf(" | ")));
			}
			if (kept) {
				lines.add(covers ? line : line.replaceAll("cover [0-9a-f:]+$", "cover none"));
			}
		}
		return lines;
	}

	private static final class Events implements DatabaseXmlExporter.DatabaseXmlExporterListener,
			DatabaseXmlImporter.DatabaseXmlImporterListener {
		int total = -1;
		int comics;
		File finished;
		Throwable failure;

		@Override
		public void onUpdateTotalComicCount(int comicCount) {
			total = comicCount;
		}

		@Override
		public void onComicExported(Comic comic) {
			comics++;
		}

		@Override
		public void onComicImported(Comic comic) {
			comics++;
		}

		@Override
		public void onExportFinished(File exportedData) {
			finished = exportedData;
		}

		@Override
		public void onExportFailed(Throwable error) {
			failure = error;
		}

		@Override
		public void onImportFinished(File importedData) {
			finished = importedData;
		}

		@Override
		public void onImportFailed(Throwable error) {
			failure = error;
		}

		@Override
		public void onCollectionExported(Collection collection) {
		}

		@Override
		public void onLibraryExported(Library library) {
		}

		@Override
		public void onBookmarkExported(Bookmark bookmark) {
		}

		@Override
		public void onCollectionImported(Collection collection) {
		}

		@Override
		public void onLibraryImported(Library library) {
		}

		@Override
		public void onBookmarkImported(Bookmark bookmark) {
		}
	}

}
