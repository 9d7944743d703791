/*
 * Builds the library options screen as a flat list of thirteen entries on one root
 * PreferenceScreen. Each entry pairs a title and help string with an option enum's values and
 * default and the preference key its choice is stored under, passed to a base-class helper chosen
 * by value type. Cover size alone uses the float-list helper, folder item mixing and alphabetical
 * quick access use the boolean helper, and the rest are string lists. Every call also tags its
 * entry with an OptionEnvironment and an OptionAdvanceMode, where cover generation alone is tagged
 * COMICS.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.app.Activity;
import android.preference.PreferenceScreen;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.LibraryCacheHelper;

/**
 * 
 * Option item for library
 * 
 */
public final class OptionLibraryPreferenceFragment extends AbstractOptionPreferenceFragment {

    /**
     * {@inheritDoc}
     */
    @Override
    protected PreferenceScreen createPreferenceHierarchy() {
        // The activity serves only as the context for creating the root screen; unlike the history
        // screen, no shared preferences are read directly here.
        final Activity activity = this.getActivity();

        // Root
        final PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(activity);

        // Display
        this.createStringListOption(root, R.string.option_library_display, R.string.help_library_display,
                LibraryDisplay.values(), LibraryDisplay.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_DISPLAY_MODE,
                OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

        // Default selection
        this.createStringListOption(root, R.string.option_library_default_selection,
                R.string.help_library_default_selection, LibraryDefaultSelection.values(),
                LibraryDefaultSelection.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_DEFAULT_SELECTION,
                OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

        // Cover size
        this.createFloatListOption(root, R.string.option_library_cover_size, R.string.help_library_cover_size,
                LibraryCoverSize.values(), LibraryCoverSize.getProvider(),
                ChallengerViewer.PROPERTY_LIBRARY_COVER_SIZE, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

        // Cover generation
        this.createStringListOption(root, R.string.option_library_cover_generation,
                R.string.help_library_cover_generation, CoverGeneration.values(), CoverGeneration.DEFAULT,
                ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, OptionEnvironment.COMICS,
                OptionAdvanceMode.ADVANCED);

        // Cover autoload
        this.createStringListOption(root, R.string.option_library_autoload, R.string.help_library_autoload,
                LibraryAutoLoad.values(), LibraryAutoLoad.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_AUTOLOAD,
                OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

        // Auto refresh
        this.createStringListOption(root, R.string.option_library_autorefresh, R.string.help_option_library_autorefresh,
                LibraryAutoRefresh.values(), LibraryAutoRefresh.DEFAULT,
                ChallengerViewer.PROPERTY_LIBRARY_AUTOREFRESH, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

        // Collection grouping
        this.createStringListOption(root, R.string.option_library_collection_grouping,
                R.string.help_library_collection_grouping, LibraryCollectionGrouping.values(),
                LibraryCollectionGrouping.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_COLLECTION_GROUPING,
                OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

        // Sort
        this.createStringListOption(root, R.string.option_library_sort, R.string.help_library_sort,
                LibrarySortMode.values(), LibrarySortMode.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_SORT_MODE,
                OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

        // Filter
        this.createStringListOption(root, R.string.option_library_filter, R.string.help_library_filter,
                LibraryFilterMode.values(), LibraryFilterMode.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_FILTER_MODE,
                OptionEnvironment.ALL, OptionAdvanceMode.BASIC);

        // Grid item display
        this.createStringListOption(root, R.string.option_library_grid_item_display,
                R.string.help_library_grid_item_display, LibraryGridItemDisplay.values(),
                LibraryGridItemDisplay.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE,
                OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

        // Mix folder items
        this.createBooleanOption(root, R.string.option_library_folder_mix_items,
                R.string.help_library_folder_mix_items, MixLibraryFolderItems.DEFAULT.isMixItems(),
                ChallengerViewer.PROPERTY_LIBRARY_FOLDER_MIX_ITEMS, false, OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED, new Runnable() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {
                        // This Runnable is passed with the mix-folder-items option, the only entry
                        // on this screen given one; when run, its sole effect is emptying the
                        // library cache through LibraryCacheHelper, leaving every other setting
                        // here untouched.
                        LibraryCacheHelper.clear();
                    }
                });

        // Text type
        this.createStringListOption(root, R.string.option_library_text_type, R.string.help_library_text_type,
                LibraryText.values(), LibraryText.DEFAULT, ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE,
                OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

        // Quick access
        this.createBooleanOption(root, R.string.option_show_alpha_quick_access,
                R.string.help_option_show_alpha_quick_access,
                ShowAlphaQuickAccessInLibraryView.DEFAULT.isActive(),
                ChallengerViewer.PROPERTY_SHOW_ALPHA_QUICK_ACCESS_IN_LIBRARY_VIEW, OptionEnvironment.ALL,
                OptionAdvanceMode.BASIC);

        // All thirteen entries are added unconditionally, in the order of the calls above, before
        // the filled root goes back to the base class.
        return root;
    }
}
