/*
 * Opens the library screen in the form chosen in preferences and, when so configured, preselects
 * the comic and collection currently being read. start reads the display mode, switches the
 * activity's content view to the matching layout and builds an intent for the matching library
 * activity. It then reads the default-selection setting to decide whether to attach the current
 * ids as extras, and launches with startActivityForResult.
 */
package org.telderia.geek.bdviewer.gui.action;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.ChallengerView;
import org.telderia.geek.bdviewer.gui.option.LibraryDefaultSelection;
import org.telderia.geek.bdviewer.gui.option.LibraryDisplay;
import org.telderia.geek.bdviewer.library.LibraryCollectionGridDialog;
import org.telderia.geek.bdviewer.library.LibraryDialog;
import org.telderia.geek.bdviewer.library.LibraryFolderViewGridDialog;

public final class DisplayLibraryAction extends AbstractAction {

	private final ChallengerViewer activity;
	private final String name;

	public DisplayLibraryAction(final ChallengerViewer activity) {
		super();
		this.activity = activity;
		name = ChallengerViewer.getContext().getString(R.string.action_display_library);
	}

	@Override
	public void addMovement(MotionEvent event) {}

	@Override
	public ID getId() {
		return ID.DISPLAY_LIBRARY_ACTION;
	}

	@Override
	public void start() {
		final SharedPreferences pref = Preference.getPreference(activity);
		final String libraryDisplayModeValue = pref.getString(ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE, LibraryDisplay.DEFAULT.name());
		LibraryDisplay libraryDisplay = null;
		// valueOf throws for an unknown or null name, and catching any exception falls back to
		// DEFAULT; for example a stored "TILES" yields LibraryDisplay.DEFAULT.
		try {
			libraryDisplay = LibraryDisplay.valueOf(libraryDisplayModeValue);
		} catch(final Exception ex) {
			libraryDisplay = LibraryDisplay.DEFAULT;
		}
		Intent intent = null;
		// The layout is set before launching. FOLDER reuses the grid layout of GRID but starts
		// LibraryFolderViewGridDialog instead.
		switch(libraryDisplay) {
		case LIST:
			activity.setContentView(R.layout.library);
			intent = new Intent(activity, LibraryDialog.class);
			break;
		case GRID:
			activity.setContentView(R.layout.library_grid);
			intent = new Intent(activity, LibraryCollectionGridDialog.class);
			break;
		case FOLDER:
			activity.setContentView(R.layout.library_grid);
			intent = new Intent(activity, LibraryFolderViewGridDialog.class);
			break;
		default:
			break;
		}
		final String defaultLibrarySelectionValue = pref.getString(ChallengerViewer.PROPERTY_LIBRARY_DEFAULT_SELECTION, LibraryDefaultSelection.DEFAULT.name());
		LibraryDefaultSelection librarySelection = null;
		try {
			// Same fallback as the display mode: any name that fails to parse becomes
			// LibraryDefaultSelection.DEFAULT.
			librarySelection = LibraryDefaultSelection.valueOf(defaultLibrarySelectionValue);
		} catch(final Exception ex) {
			librarySelection = LibraryDefaultSelection.DEFAULT;
		}
		// Ids are forwarded only for SELECT_CURRENT and only when a view is open. -1 marks an
		// absent comic or collection, so comic 42 with collection -1 adds just the "comic" extra.
		if(librarySelection == LibraryDefaultSelection.SELECT_CURRENT) {
			final ChallengerView currentView = activity.getCurrentView();
			if(currentView != null) {
				final long currentComicId = currentView.getCurrentComicId();
				final long currentCollectionId = currentView.getCurrentCollectionId();
				if(currentComicId != -1L) {
					intent.putExtra("comic", currentComicId);
				}
				if(currentCollectionId != - 1L) {
					intent.putExtra("collection", currentCollectionId);
				}
			}
		}
		// Request code 1 tags this launch so its result can be told apart when it returns to the
		// activity.
		activity.startActivityForResult(intent, 1);
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void stop() {}
}
