package org.telderia.geek.bdviewer;

import java.io.File;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

import android.content.Context;

import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryProviderHelper;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

/**
 * A local library made as the library screens make one: the app's own scan of a folder into
 * collections and comics, stored through LibraryDBHelper.
 */
public final class TestLibrary {

	private TestLibrary() {
	}

	public static Library add(Context context, File folder) {
		// The app keeps its context and database helper in static fields, made once a process;
		// the tests share one process, so this test's application takes them over.
		ChallengerViewer.setContext(context);
		ReflectionHelpers.setStaticField(LibraryDBHelper.class, "instance", null);
		LibraryDBHelper helper = new LibraryDBHelper(context);
		helper.open();
		Library library = new Library(Provider.Type.FILE, null, folder.getName(), folder.getAbsolutePath(),
				folder.getAbsolutePath(), true);
		helper.insertLibrary(library);
		Provider provider = ProviderFactory.getProvider(Provider.Type.FILE);
		File covers = new File(context.getCacheDir(), "covers");
		covers.mkdirs();
		for (Collection collection : LibraryProviderHelper.getCollections(library, null, context)) {
			helper.insertCollection(collection, provider, context, covers, CoverGeneration.NO, null);
			List<Comic> comics = LibraryProviderHelper.getComics(library, collection, null, context,
					System.currentTimeMillis(), covers, CoverGeneration.NO, null);
			for (Comic comic : comics) {
				helper.insertComic(comic, provider, context, covers, CoverGeneration.NO, null);
			}
		}
		return library;
	}
}
