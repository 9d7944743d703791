/*
 * Builds the display settings screen: comic entries come first and are tagged COMICS, then book
 * entries follow, with the renderer list tagged ALL. Most entries are string lists whose values
 * and default come from an option enum. Booleans take a primitive default from an enum accessor,
 * and the page-number timeout is a long list with a provider. The page number position and comics
 * title position entries use an overload that also receives the other entry's property key and
 * their own NONE constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.app.Activity;
import android.preference.PreferenceScreen;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public final class OptionDisplayPreferenceFragment extends AbstractOptionPreferenceFragment
{
	@Override
	protected PreferenceScreen createPreferenceHierarchy()
	{
		// The activity is used here only to create the root screen.
		final Activity activity = getActivity();
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);

		createStringListOption(root, R.string.option_comic_view_display, R.string.help_comic_view_display, ComicViewDisplay.values(), ComicViewDisplay.DEFAULT, ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_scrolling_orientation, R.string.help_scrolling_orientation, ScrollingOrientation.values(), ScrollingOrientation.DEFAULT, ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_fitting_type, R.string.help_fitting_type, FittingType.values(), FittingType.DEFAULT, ChallengerViewer.PROPERTY_FITTING_TYPE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_reading_orientation, R.string.help_reading_orientation, ReadingOrientation.values(), ReadingOrientation.DEFAULT, ChallengerViewer.PROPERTY_READING_ORIENTATION, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_thumbnail_type, R.string.help_thumbnail_type, ThumbNailType.values(), ThumbNailType.DEFAULT, ChallengerViewer.PROPERTY_THUMBNAIL_TYPE, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
		createStringListOption(root, R.string.option_border_cropping, R.string.help_border_cropping, BorderCropping.values(), BorderCropping.DEFAULT, ChallengerViewer.PROPERTY_BORDER_CROPPING, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_border_type, R.string.help_border_type, Border.values(), Border.DEFAULT, ChallengerViewer.PROPERTY_BORDER_TYPE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_page_number_type, R.string.help_page_number_type, ComicsInfoFormat.values(), ComicsInfoFormat.DEFAULT, ChallengerViewer.PROPERTY_PAGE_NUMBER_TYPE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		// This overload adds a second key, the comics title position property, plus
		// PageNumberPosition.NONE; the mirrored call below swaps the keys, so the two entries must
		// be changed together to keep them paired.
		createStringListOption(root, R.string.option_page_number_position, R.string.help_page_number_position, PageNumberPosition.values(), PageNumberPosition.DEFAULT, ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, ChallengerViewer.PROPERTY_COMICS_TITLE_POSITION, PageNumberPosition.NONE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		// Mirrors the call above: its own key comes first, the page-number key second, and
		// ComicsTitlePosition.NONE is its own NONE value.
		createStringListOption(root, R.string.option_comics_title_position, R.string.help_comics_title_position, ComicsTitlePosition.values(), ComicsTitlePosition.DEFAULT, ChallengerViewer.PROPERTY_COMICS_TITLE_POSITION, ChallengerViewer.PROPERTY_PAGE_NUMBER_POSITION, ComicsTitlePosition.NONE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		// The default flag comes from TitleOnFirstPageOnly.DEFAULT.onlyOnFirstPage() and is stored
		// under the title-on-first-page-only property.
		createBooleanOption(root, R.string.option_title_first_page_only, R.string.help_title_first_page_only, TitleOnFirstPageOnly.DEFAULT.onlyOnFirstPage(), ChallengerViewer.PROPERTY_COMICS_TITLE_ON_FIRST_PAGE_ONLY, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		// The timeout is long-valued, so its default is supplied by
		// ComicsInfoTimeout.getProvider() instead of a DEFAULT constant.
		createLongListOption(root, R.string.option_page_number_timeout, R.string.help_page_number_timeout, ComicsInfoTimeout.values(), ComicsInfoTimeout.getProvider(), ChallengerViewer.PROPERTY_PAGE_NUMBER_TIMEOUT, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_bitmap_per_page, R.string.help_bitmap_per_page, BitmapPerPage.values(), BitmapPerPage.DEFAULT, ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, OptionEnvironment.COMICS, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_rotate_double_pages, R.string.help_rotate_double_pages, RotateDoublePages.values(), RotateDoublePages.DEFAULT, ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
		// The default passed here is NextPageAutoLoad.DEFAULT, which is NEXT among its five
		// choices.
		createStringListOption(root, R.string.option_nextpage_autoload, R.string.help_nextpage_autoload, NextPageAutoLoad.values(), NextPageAutoLoad.DEFAULT, ChallengerViewer.PROPERTY_NEXT_PAGE_AUTOLOAD, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
		createStringListOption(root, R.string.option_previouspage_autoload, R.string.help_previouspage_autoload, PreviousPageAutoLoad.values(), PreviousPageAutoLoad.DEFAULT, ChallengerViewer.PROPERTY_PREVIOUS_PAGE_AUTOLOAD, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
		createBooleanOption(root, R.string.option_already_read_overlay_type, R.string.help_already_read_overlay_type, AlreadyReadOverlay.DEFAULT.isActive(), ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
		createStringListOption(root, R.string.option_progressbar_size, R.string.help_progressbar_size, ProgressBarSize.values(), ProgressBarSize.DEFAULT, ChallengerViewer.PROPERTY_PROGRESSBAR_SIZE, OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
		
		// In the book block, only the renderer list is tagged ALL; the text size and night mode
		// entries that follow are tagged BOOKS.
		createStringListOption(root, R.string.option_epub_renderer, R.string.help_option_epub_renderer, EpubRenderer.values(), EpubRenderer.DEFAULT, ChallengerViewer.PROPERTY_BOOK_RENDERER, OptionEnvironment.ALL, OptionAdvanceMode.BASIC);
		createStringListOption(root, R.string.option_epub_text_size, R.string.help_epub_text_size, EpubTextSize.values(), EpubTextSize.DEFAULT, ChallengerViewer.PROPERTY_BOOK_TEXT_SIZE, OptionEnvironment.BOOKS, OptionAdvanceMode.BASIC);
		// The night mode default comes from BookNightMode.DEFAULT.isNightMode().
		createBooleanOption(root, R.string.option_book_night_mode, R.string.help_book_night_mode, BookNightMode.DEFAULT.isNightMode(), ChallengerViewer.PROPERTY_BOOK_NIGHT_MODE, OptionEnvironment.BOOKS, OptionAdvanceMode.BASIC);
		
		return root;
	}
}
