/*
 * Shows an EPUB book as text pages and turns them on taps, flings, D-pad and volume keys. setBook
 * stores the book as the current file, reads every spine document into styled text on
 * bookExecutor, then posts to the UI thread, which fills chapters, lays them out into layouts and
 * pages, and picks the start page. The view's size must be known before paginate yields pages, so
 * onSizeChanged finishes a layout that came too early. Each page change writes the position to the
 * preferences and pushes library statistics to dbThreadService. resume creates both thread
 * services and stopAll shuts them down and closes the library helper.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ActionHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.ToggleBookNightMode;
import org.telderia.geek.bdviewer.gui.option.BookBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.BookDoublePressAction;
import org.telderia.geek.bdviewer.gui.option.BookLongPressAction;
import org.telderia.geek.bdviewer.gui.option.BookNightMode;
import org.telderia.geek.bdviewer.gui.option.CacheLocation;
import org.telderia.geek.bdviewer.gui.option.EpubTextSize;
import org.telderia.geek.bdviewer.gui.option.KeepScreenOn;
import org.telderia.geek.bdviewer.gui.option.VolumeButtonAction;
import org.telderia.geek.bdviewer.library.db.Bookmark;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.provider.BookFileManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;
import org.telderia.geek.bdviewer.widget.RecentFiles1Line;
import org.telderia.geek.bdviewer.widget.RecentFiles2Lines;
import org.telderia.geek.bdviewer.widget.RecentFiles3Lines;
import org.telderia.geek.bdviewer.widget.RecentFiles4Lines;

/**
 * The EPUB reading view. The text of each spine document is read with epublib and jsoup, laid out
 * with StaticLayout and cut into pages of the view's size. A position in the book is the spine
 * index and the character offset of the page start, stored as "index position".
 */
public final class BookView extends View implements ChallengerView {

	private static final Logger LOG = LoggerBuilder.getLogger(BookView.class);

	/**
	 * Space on every side of the text, in dp; the constructor turns it into pixels. At density 2
	 * it is 32 px, so a 1080 px wide view lays text out 1016 px wide.
	 */
	private static final float MARGIN_DIP = 16f;
	/**
	 * The first or last page is announced to the page listener this many pages ahead.
	 */
	private static final int PRELOAD_PAGE_LIMIT = 10;
	/**
	 * Scale of the bookmark thumbnail: a 1080 x 1920 view gives a 108 x 192 picture.
	 */
	private static final float THUMBNAIL_RATIO = 0.1f;
	/**
	 * Joins the chapter index and the character offset, giving for example "3 1520".
	 */
	private static final String POSITION_SEPARATOR = " ";
	private static final int DAY_BACKGROUND = Color.WHITE;
	private static final int DAY_TEXT = Color.BLACK;
	private static final int NIGHT_BACKGROUND = Color.BLACK;
	private static final int NIGHT_TEXT = 0xFFB0B0B0;

	private final SharedPreferences preference;
	/**
	 * Every StaticLayout keeps this paint, so the text size must be set before layouts are built,
	 * and the colour set in drawPage reaches all pages.
	 */
	private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;
	private final int margin;

	private PageListener pageListener;
	private OverviewController overviewController;
	private LibraryDBHelper dbHelper;
	/**
	 * Both services are created in resume and set to null by stopAll; while bookExecutor is null
	 * setBook reads on the calling thread.
	 */
	private ExecutorService bookExecutor;
	private BalkingThreadService dbThreadService;

	private Provider provider;
	/**
	 * Volatile because the posted part of setBook compares it with the entry it was started for,
	 * to drop the text of a book that is no longer current.
	 */
	private volatile ProviderEntry entry;
	/**
	 * folder and fileId name the open book: openFromPreference compares them with the stored keys,
	 * and they build the library path.
	 */
	private String folder;
	private String fileId;

	/**
	 * The text of each spine document; the layouts and pages are rebuilt from it for each size.
	 */
	private volatile List<CharSequence> chapters;
	/**
	 * Holds one entry per chapter at the chapter's index, null for a blank chapter. No page ever
	 * points at a null entry, because blank chapters get no pages.
	 */
	private final List<StaticLayout> layouts = new ArrayList<StaticLayout>();
	/**
	 * Each page is { spine index, first line, line after the last }.
	 */
	private final List<int[]> pages = new ArrayList<int[]>();
	/**
	 * Index into pages; it may be out of range while pages is empty, so each reader checks the
	 * range first.
	 */
	private int pageIndex;
	/**
	 * The place to show once the pages of the opened book can be laid out.
	 */
	private int pendingChapter;
	private int pendingPosition;

	private boolean nightMode = BookNightMode.DEFAULT.isNightMode();
	private EpubTextSize textSize = EpubTextSize.DEFAULT;
	private BookLongPressAction longPressAction = BookLongPressAction.DEFAULT;
	private BookDoublePressAction doublePressAction = BookDoublePressAction.DEFAULT;
	private BookBackKeyAction backKeyAction = BookBackKeyAction.DEFAULT;
	private VolumeButtonAction volumeButtonAction = VolumeButtonAction.DEFAULT;

	/**
	 * Each flag lets its end or near-end event reach the page listener once per opened book;
	 * setBook clears all four when the text arrives.
	 */
	private final AtomicBoolean nextActionDone = new AtomicBoolean();
	private final AtomicBoolean previousActionDone = new AtomicBoolean();
	private final AtomicBoolean nextPreloadDone = new AtomicBoolean();
	private final AtomicBoolean previousPreloadDone = new AtomicBoolean();

	public BookView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.preference = Preference.getPreference(context);
		this.margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DIP,
				getResources().getDisplayMetrics());
		this.gestureDetector = new GestureDetector(context, new BookGestureListener());
		setFocusable(true);
		// The helper is opened here and closed in stopAll, which sets it to null; after that the
		// library lookups give -1 or null.
		this.dbHelper = LibraryDBHelper.getInstance();
		this.dbHelper.open();
		// Read at once so gestures and keys have their options before any preference call arrives.
		loadBookOptions(this.preference);
	}

	public void setPageListener(final PageListener pageListener) {
		this.pageListener = pageListener;
	}

	public void setOverviewController(final OverviewController overviewController) {
		this.overviewController = overviewController;
	}

	/**
	 * Switches between the dark and the light page and keeps the choice in the preferences.
	 */
	public void toggleNightMode() {
		// Only the flag and the stored preference change; the pages need no new layout, only a
		// redraw.
		nightMode = !nightMode;
		final SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(ChallengerViewer.PROPERTY_BOOK_NIGHT_MODE, nightMode);
		editor.apply();
		postInvalidate();
	}

	// ---------------------------------------------------------------- options

	/**
	 * Reads the book options. Unknown stored names fall back to the defaults. Returns true when
	 * the text size changed, which needs new pages.
	 */
	private boolean loadBookOptions(final SharedPreferences preferences) {
		nightMode = preferences.getBoolean(ChallengerViewer.PROPERTY_BOOK_NIGHT_MODE,
				BookNightMode.DEFAULT.isNightMode());
		// Kept in a local so it can be compared with the old size before textSize is overwritten.
		EpubTextSize size;
		try {
			size = EpubTextSize.valueOf(preferences.getString(ChallengerViewer.PROPERTY_BOOK_TEXT_SIZE,
					EpubTextSize.DEFAULT.name()));
		} catch (final Exception e) {
			size = EpubTextSize.DEFAULT;
		}
		try {
			longPressAction = BookLongPressAction.valueOf(preferences.getString(
					ChallengerViewer.PROPERTY_BOOK_ACTION_LONG_PRESS, BookLongPressAction.DEFAULT.name()));
		} catch (final Exception e) {
			longPressAction = BookLongPressAction.DEFAULT;
		}
		try {
			doublePressAction = BookDoublePressAction.valueOf(preferences.getString(
					ChallengerViewer.PROPERTY_BOOK_ACTION_DOUBLE_PRESS, BookDoublePressAction.DEFAULT.name()));
		} catch (final Exception e) {
			doublePressAction = BookDoublePressAction.DEFAULT;
		}
		try {
			backKeyAction = BookBackKeyAction.valueOf(preferences.getString(
					ChallengerViewer.PROPERTY_BOOK_ACTION_BACK_KEY, BookBackKeyAction.DEFAULT.name()));
		} catch (final Exception e) {
			backKeyAction = BookBackKeyAction.DEFAULT;
		}
		try {
			volumeButtonAction = VolumeButtonAction.valueOf(preferences.getString(
					ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, VolumeButtonAction.DEFAULT.name()));
		} catch (final Exception e) {
			volumeButtonAction = VolumeButtonAction.DEFAULT;
		}
		// Enum constants are compared by identity; a size read back unchanged gives false and no
		// new layout.
		final boolean changed = size != textSize;
		textSize = size;
		return changed;
	}

	@Override
	public void applyOption(final SharedPreferences preferences, final boolean bitmapUpdate, final int colorMode) {
		final boolean textSizeChanged = loadBookOptions(preferences);
		// Only the option fields are set on the calling thread; the screen flag is posted to the
		// view's thread, as are the layout and redraw below.
		post(() -> setKeepScreenOn(preferences.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE,
				KeepScreenOn.DEFAULT.isActive())));
		// Bit 1 asks for the stored file to be opened, as for the image views.
		if (bitmapUpdate && (colorMode & 1) == 1) {
			// With bitmapUpdate and colorMode 3 the stored book is opened; with colorMode 2 bit 1
			// is clear and the text-size check decides.
			openFromPreference(preferences);
		} else if (textSizeChanged) {
			post(this::repaginate);
		} else {
			postInvalidate();
		}
	}

	@Override
	public void loadPreferenceInMainThreadBefore(final SharedPreferences preferences, final boolean bitmapUpdate,
			final WindowManager windowManager) {
		setKeepScreenOn(preferences.getBoolean(ChallengerViewer.PROPERTY_KEEP_SCREEN_ON_ACTIVE,
				KeepScreenOn.DEFAULT.isActive()));
	}

	@Override
	public void loadPreferenceInMainThreadAfter(final SharedPreferences preferences, final boolean bitmapUpdate,
			final WindowManager windowManager) {
		// Nothing to do
	}

	/**
	 * On a cold start the stored book is opened again at its stored position.
	 */
	@Override
	public void loadPreference(final SharedPreferences preferences, final boolean bitmapUpdate,
			final boolean customThemeUpdate, final WindowManager windowManager) {
		// Only customThemeUpdate leads to reopening the stored book; bitmapUpdate is not read
		// here.
		if (loadBookOptions(preferences)) {
			post(this::repaginate);
		}
		if (customThemeUpdate) {
			openFromPreference(preferences);
		}
	}

	@Override
	public int setCacheLocation(final CacheLocation cache) {
		// The book view keeps no file cache.
		return 0;
	}

	@Override
	public boolean isFileCacheActive() {
		return false;
	}

	@Override
	public void setLibraryAutoRefresh(final boolean autoRefresh) {
		// The book view does not refresh the library.
	}

	// ---------------------------------------------------------------- opening

	@Override
	public void open(final Provider provider, final ProviderEntry entry, final String path,
			final SharedPreferences preferences, final boolean entryChanged, final WindowManager windowManager) {
		// entryChanged is handed on as bitmapUpdate; the book starts at chapter 0, offset 0,
		// unless the library left a position for setBook.
		loadPreferenceInMainThreadBefore(preferences, entryChanged, windowManager);
		loadBookOptions(preferences);
		setBook(provider, entry, 0, 0);
	}

	/**
	 * Opens the book named by the current-file preferences (temporary ones first), at the stored
	 * position. Nothing happens when the book is already open or can not be found.
	 */
	private void openFromPreference(final SharedPreferences preferences) {
		// The temporary keys win over the lasting ones, for the folder, the file id and the
		// provider alike.
		String folderName = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER, null);
		if (folderName == null) {
			folderName = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
		}
		String bookId = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null);
		if (bookId == null) {
			bookId = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
		}
		// The early return needs chapters to be set, so a request made while the same book is
		// still being read, or after clear, reads it again.
		if (folderName == null || bookId == null
				|| (chapters != null && folderName.equals(folder) && bookId.equals(fileId))) {
			return;
		}
		String providerName = preferences.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP, null);
		if (providerName == null) {
			providerName = preferences.getString(ChallengerViewer.PROPERTY_PROVIDER, Provider.Type.DEFAULT.name());
		}
		Provider.Type type;
		try {
			type = Provider.Type.valueOf(providerName);
		} catch (final Exception e) {
			// An unknown stored provider name falls back to the default provider type.
			type = Provider.Type.DEFAULT;
		}
		final Provider bookProvider = ProviderFactory.getProvider(type);
		// The provider gets its properties from the same preferences before the file is looked up.
		bookProvider.init(getContext(), PropertyProviderFactory.getProvider(preferences));
		final ProviderEntry bookEntry = bookProvider.getFile(folderName, bookId, this);
		// A missing entry, a folder, or a file BookFileManager does not support is ignored without
		// a message.
		if (bookEntry != null && bookEntry.isFile() && BookFileManager.isSupported(bookEntry)) {
			// Both values are stored as strings by onPageChanged; a missing or unreadable one
			// gives 0, the start of the book.
			setBook(bookProvider, bookEntry, parseInt(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_INDEX,
					null)), parseInt(preferences.getString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, null)));
		}
	}

	/**
	 * null gives 0, "12" gives 12 and "abc" gives 0.
	 */
	private static int parseInt(final String value) {
		try {
			return value != null ? Integer.parseInt(value) : 0;
		} catch (final NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Stores the book as the current file, then reads it in the background and shows it at the
	 * given position. A position handed over by the library wins and is used once.
	 */
	private void setBook(final Provider bookProvider, final ProviderEntry bookEntry, final int index,
			final int position) {
		// The fields are set first, so entry always names the latest request when the posted check
		// runs.
		this.provider = bookProvider;
		this.entry = bookEntry;
		this.folder = bookEntry.getParent();
		this.fileId = bookEntry.getId();

		int startIndex = index;
		int startPosition = position;
		final SharedPreferences.Editor editor = preference.edit();
		// A place left by the library overrides the index and position arguments and is removed,
		// so it is used for one opening only.
		if (preference.contains(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX)) {
			startIndex = preference.getInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX, 0);
			startPosition = preference.getInt(ChallengerViewer.PROPERTY_LIBRARY_BOOK_POSITION, 0);
			editor.remove(ChallengerViewer.PROPERTY_LIBRARY_BOOK_INDEX);
			editor.remove(ChallengerViewer.PROPERTY_LIBRARY_BOOK_POSITION);
		}
		// The archive name is removed so the current-file keys name the book itself;
		// isBoundaryEventAllowed then falls back to the file id. The ".backup" keys get the same
		// values.
		editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, folder);
		editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, fileId);
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME);
		editor.putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER + ".backup", folder);
		editor.putString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID + ".backup", fileId);
		editor.remove(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + ".backup");
		// The provider type written here is the provider key used by every library lookup in this
		// class.
		editor.putString(ChallengerViewer.PROPERTY_PROVIDER, bookProvider.getType().name());
		editor.apply();

		final int chapterToShow = startIndex;
		final int positionToShow = startPosition;
		// The reading runs on bookExecutor; the UI work is posted back, since layouts, pages and
		// pageIndex are only touched on the UI thread.
		final Runnable task = () -> {
			final List<CharSequence> texts = readChapters(bookEntry);
			post(() -> {
				if (bookEntry != entry) {
					// Another book was opened meanwhile.
					return;
				}
				// The pending place is kept because paginate yields no pages while the view has no
				// size; onSizeChanged then uses it, and findPage meanwhile returns 0.
				chapters = texts;
				pendingChapter = chapterToShow;
				pendingPosition = positionToShow;
				paginate();
				pageIndex = findPage(chapterToShow, positionToShow);
				// Cleared so the new book can raise each end and near-end event once.
				nextActionDone.set(false);
				previousActionDone.set(false);
				nextPreloadDone.set(false);
				previousPreloadDone.set(false);
				invalidate();
				// Stores the start position at once, before any page is turned.
				onPageChanged();
			});
			// Runs on the reading thread for each read, after the UI part has been posted, so the
			// recent entry may be written before the text shows.
			onBookOpened();
		};
		// Before resume and after stopAll there is no executor; the book is then read on the
		// calling thread, but the UI part is still posted.
		final ExecutorService executor = bookExecutor;
		if (executor != null && !executor.isShutdown()) {
			executor.submit(task);
		} else {
			task.run();
		}
	}

	/**
	 * Leaves the home view and records the book as a recent file, as the image views do.
	 */
	private void onBookOpened() {
		if (pageListener != null) {
			// false leaves the home view; setDefaultPage sends true.
			pageListener.onDefaultPage(false);
		}
		final LibraryDBHelper helper = dbHelper;
		if (helper != null) {
			// getRecent is null for a book that is not in the library, and then neither the
			// database nor the widgets are touched.
			final Recent recent = getRecent();
			if (recent != null) {
				helper.insertRecent(recent);
				final Context context = getContext();
				// Each of the four recent-file widget classes with placed widgets gets an update
				// broadcast, so they redraw with the new recent entry.
				for (final Class<?> widgetClass : new Class<?>[] { RecentFiles1Line.class, RecentFiles2Lines.class,
						RecentFiles3Lines.class, RecentFiles4Lines.class }) {
					final int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
							new ComponentName(context, widgetClass));
					if (ids != null && ids.length > 0) {
						final Intent intent = new Intent(context, widgetClass);
						intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
						context.sendBroadcast(intent);
					}
				}
			}
		}
	}

	/**
	 * @return the text of each spine document, in spine order; empty when the book can not be read
	 */
	private static List<CharSequence> readChapters(final ProviderEntry bookEntry) {
		final List<CharSequence> result = new ArrayList<CharSequence>();
		final Book book = BookFileManager.getBook(bookEntry);
		if (book != null) {
			for (final SpineReference reference : book.getSpine().getSpineReferences()) {
				final Resource resource = reference.getResource();
				// A spine entry without a resource, or one that fails to read, still adds an empty
				// text, so list indexes stay equal to spine indexes.
				CharSequence text = "";
				if (resource != null) {
					try {
						final String encoding = resource.getInputEncoding() != null ? resource.getInputEncoding()
								: "UTF-8";
						// An unknown encoding name throws UnsupportedEncodingException, an
						// IOException, and is caught below like a read failure.
						text = toText(new String(resource.getData(), encoding));
					} catch (final IOException e) {
						LOG.error("Unable to read book part: " + resource.getHref(), e);
					}
				}
				result.add(text);
			}
		}
		return result;
	}

	/**
	 * The body text of an HTML document: one paragraph a line, headings in bold.
	 */
	private static CharSequence toText(final String html) {
		// "<h1>Title</h1><p> Hello</p>" gives "Title\nHello" with "Title" bold: each block's tail
		// adds a newline and the space at the line start is dropped.
		final SpannableStringBuilder text = new SpannableStringBuilder();
		final org.jsoup.nodes.Document document = Jsoup.parse(html);
		NodeTraversor.traverse(new NodeVisitor() {
			// A stack, so a heading inside a heading closes its own span first.
			private final List<Integer> headingStarts = new ArrayList<Integer>();

			@Override
			public void head(final Node node, final int depth) {
				if (node instanceof TextNode) {
					String value = ((TextNode) node).text();
					// Whitespace is stripped only at the start of a line, so spaces between inline
					// elements are kept.
					if (text.length() == 0 || text.charAt(text.length() - 1) == '\n') {
						value = value.replaceFirst("^\\s+", "");
					}
					text.append(value);
				} else if (node instanceof Element) {
					final Element element = (Element) node;
					if ("br".equals(element.normalName())) {
						text.append('\n');
					} else if (isHeading(element)) {
						headingStarts.add(text.length());
					}
				}
			}

			@Override
			public void tail(final Node node, final int depth) {
				if (node instanceof Element) {
					final Element element = (Element) node;
					if (isHeading(element) && !headingStarts.isEmpty()) {
						final int start = headingStarts.remove(headingStarts.size() - 1);
						// An empty heading leaves start equal to the length and gets no span.
						if (start < text.length()) {
							text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					if (element.isBlock() && text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
						text.append('\n');
					}
				}
			}
		}, document.body());
		// Trailing newlines are cut so a chapter does not end with a blank line that could make a
		// page of its own.
		while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
			text.delete(text.length() - 1, text.length());
		}
		return text;
	}

	private static boolean isHeading(final Element element) {
		final String name = element.normalName();
		// Matches h1 to h6 and any other "h" plus digit; "hr" fails because 'r' is not a digit.
		return name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1));
	}

	// ---------------------------------------------------------------- pages

	/**
	 * Lays the chapters out for the current size and text size. Needs the UI thread.
	 */
	private void paginate() {
		// Cleared first, so a call that returns early leaves no pages of an older size or book.
		layouts.clear();
		pages.clear();
		final List<CharSequence> texts = chapters;
		final int width = getWidth() - 2 * margin;
		final int height = getHeight() - 2 * margin;
		// Before the first layout the view's size is 0, so nothing is laid out until
		// onSizeChanged.
		if (texts == null || width <= 0 || height <= 0) {
			return;
		}
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize.getFontSize(),
				getResources().getDisplayMetrics()));
		for (int chapter = 0; chapter < texts.size(); chapter++) {
			final CharSequence text = texts.get(chapter);
			// A blank chapter gets a null layout and no page, keeping the layout index equal to
			// the chapter index.
			if (text.toString().trim().length() == 0) {
				layouts.add(null);
				continue;
			}
			final StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width).build();
			layouts.add(layout);
			int first = 0;
			final int lineCount = layout.getLineCount();
			while (first < lineCount) {
				final int top = layout.getLineTop(first);
				int last = first + 1;
				// A line that is taller than the page still gets a page of its own.
				while (last < lineCount && layout.getLineBottom(last) - top <= height) {
					last++;
				}
				pages.add(new int[] { chapter, first, last });
				first = last;
			}
		}
	}

	/**
	 * Lays the pages out again and stays at the same place in the book.
	 */
	private void repaginate() {
		// Read before paginate, which clears pages, or the place would be lost.
		final int chapter = getCurrentChapter();
		final int position = getCurrentPosition();
		paginate();
		pageIndex = findPage(chapter, position);
		invalidate();
	}

	/**
	 * @return the page that shows the given character of the given chapter, or the next page
	 *         after it; 0 when there is none
	 */
	private int findPage(final int chapter, final int position) {
		// Takes the last page of the chapter that starts at or before the offset: pages starting
		// at 0, 800 and 1600 give the second one for 1000. A blank chapter gives the first page of
		// the next chapter.
		int result = -1;
		for (int i = 0; i < pages.size(); i++) {
			final int[] page = pages.get(i);
			if (page[0] > chapter) {
				if (result == -1) {
					result = i;
				}
				break;
			}
			// The first page of the chapter is taken whatever its offset, so a position before it
			// still lands in the chapter.
			if (page[0] == chapter && (result == -1 || layouts.get(chapter).getLineStart(page[1]) <= position)) {
				result = i;
			}
		}
		return result == -1 ? 0 : result;
	}

	private int getCurrentChapter() {
		return pageIndex >= 0 && pageIndex < pages.size() ? pages.get(pageIndex)[0] : 0;
	}

	private int getCurrentPosition() {
		if (pageIndex >= 0 && pageIndex < pages.size()) {
			final int[] page = pages.get(pageIndex);
			// The page's chapter always has a layout, since only laid-out chapters get pages.
			return layouts.get(page[0]).getLineStart(page[1]);
		}
		return 0;
	}

	private String getCurrentPositionString() {
		return getCurrentChapter() + POSITION_SEPARATOR + getCurrentPosition();
	}

	/**
	 * Shows the next page, or tells the page listener once that the end is reached.
	 */
	public void nextPage() {
		if (pageIndex + 1 < pages.size()) {
			pageIndex++;
			onPageTurned();
		} else if (!pages.isEmpty() && nextActionDone.compareAndSet(false, true)) {
			if (isBoundaryEventAllowed()) {
				pageListener.onLastPage(getCurrentComicId(), preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
			}
		}
	}

	/**
	 * Shows the previous page, or tells the page listener once that the start is reached.
	 */
	public void previousPage() {
		if (pageIndex > 0) {
			pageIndex--;
			onPageTurned();
		} else if (!pages.isEmpty() && previousActionDone.compareAndSet(false, true)) {
			if (isBoundaryEventAllowed()) {
				pageListener.onFirstPage(getCurrentComicId(), preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
			}
		}
	}

	/**
	 * A page turned by the user closes the overview, is stored, and announces a near end or start
	 * as the image views do when scrolled.
	 */
	private void onPageTurned() {
		invalidate();
		if (overviewController != null) {
			overviewController.hideOverview();
		}
		onPageChanged();
		// With 100 pages, reaching page index 91 gives 100 - 91 = 9 < 10 and announces the end
		// once; page index 9 announces the start once.
		if (pageIndex < PRELOAD_PAGE_LIMIT && previousPreloadDone.compareAndSet(false, true)
				&& isBoundaryEventAllowed()) {
			pageListener.onPrepareFirstPage(getCurrentComicId(), preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
		}
		if (pages.size() - pageIndex < PRELOAD_PAGE_LIMIT && nextPreloadDone.compareAndSet(false, true)
				&& isBoundaryEventAllowed()) {
			pageListener.onPrepareLastPage(getCurrentComicId(), preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
		}
	}

	/**
	 * Stores the position and updates the library statistics.
	 */
	private void onPageChanged() {
		// Nothing is stored while no pages are laid out or no book is open, as after
		// setDefaultPage.
		if (pages.isEmpty() || provider == null) {
			return;
		}
		final String position = getCurrentPositionString();
		final SharedPreferences.Editor editor = preference.edit();
		// Stored as strings, which openFromPreference reads back through parseInt.
		editor.putString(ChallengerViewer.PROPERTY_CURRENT_BOOK_INDEX, String.valueOf(getCurrentChapter()));
		editor.putString(ChallengerViewer.PROPERTY_CURRENT_BOOK_POSITION, String.valueOf(getCurrentPosition()));
		editor.apply();

		final LibraryDBHelper helper = dbHelper;
		final BalkingThreadService service = dbThreadService;
		if (helper != null && service != null && !service.isShutdown() && folder != null) {
			// The statistics get the 1-based page number, whether this is the last page, and the
			// page count.
			service.pushTask(new UpdateComicStatsTask(helper, getContext(), provider.getDbPath(folder, fileId), position,
					pageIndex + 1, pageIndex == pages.size() - 1, pages.size()));
		}
	}

	/**
	 * The same rule as the image views: a non-hierarchical provider needs a stored file, any other
	 * must not be reading a temporary file.
	 */
	private boolean isBoundaryEventAllowed() {
		if (pageListener == null) {
			return false;
		}
		// The archive name is tried first, then the file id; setBook removes the archive name, so
		// for a book the file id decides.
		if (provider != null && !provider.isHierarchical()) {
			String fileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
			if (fileName == null) {
				fileName = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null);
			}
			return fileName != null;
		}
		return preference.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID, null) == null;
	}

	// ---------------------------------------------------------------- drawing and input

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first size after an opening has no pages to keep a place from, so the pending place
		// is used; later sizes keep the current place through repaginate.
		if (pages.isEmpty()) {
			paginate();
			pageIndex = findPage(pendingChapter, pendingPosition);
			invalidate();
			onPageChanged();
		} else {
			repaginate();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		drawPage(canvas);
	}

	private void drawPage(final Canvas canvas) {
		// The background is painted even when no page is laid out.
		canvas.drawColor(nightMode ? NIGHT_BACKGROUND : DAY_BACKGROUND);
		if (pageIndex >= 0 && pageIndex < pages.size()) {
			final int[] page = pages.get(pageIndex);
			final StaticLayout layout = layouts.get(page[0]);
			final int top = layout.getLineTop(page[1]);
			final int bottom = layout.getLineBottom(page[2] - 1);
			textPaint.setColor(nightMode ? NIGHT_TEXT : DAY_TEXT);
			canvas.save();
			// The page's first line is moved to the top margin: with top 480 and margin 32 the
			// canvas moves up 448, and the clip hides the lines of the pages around it.
			canvas.translate(margin, margin - top);
			canvas.clipRect(0, top, layout.getWidth(), bottom);
			layout.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	/**
	 * A tap on the left third goes back, on the right third forward; a horizontal fling turns the
	 * page too. Long and double presses run the actions chosen in the options.
	 */
	private final class BookGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(final MotionEvent e) {
			// Taking the down event keeps the rest of the gesture coming, without which taps and
			// flings would not be seen.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			// With a 900 px width a tap below 300 goes back, above 600 goes forward, and the
			// middle third does nothing.
			if (e.getX() < getWidth() / 3f) {
				previousPage();
			} else if (e.getX() > getWidth() * 2 / 3f) {
				nextPage();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			startAction(doublePressAction.getId());
			return true;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
			startAction(longPressAction.getId());
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
				final float velocityY) {
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				// A negative horizontal speed is a fling to the left, which turns forward.
				if (velocityX < 0) {
					nextPage();
				} else {
					previousPage();
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * An id with no registered action is ignored.
	 */
	private static void startAction(final Action.ID id) {
		final Action action = ActionRepository.getAction(id);
		if (action != null) {
			action.start();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Volume keys are taken on the way down when they turn pages, so the volume does
				// not change; the page turns on the key up.
				return volumeButtonAction != VolumeButtonAction.NO_ACTION || super.onKeyDown(keyCode, event);
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Taken on the way down and acted on at key up, so each press turns one page.
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				previousPage();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				nextPage();
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (volumeButtonAction != VolumeButtonAction.NO_ACTION) {
					// With VOL_UP_PAGE_UP, volume up goes back; the other choice reverses it.
					if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) == (volumeButtonAction == VolumeButtonAction.VOL_UP_PAGE_UP)) {
						previousPage();
					} else {
						nextPage();
					}
					return true;
				}
				return super.onKeyUp(keyCode, event);
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	// ---------------------------------------------------------------- ChallengerView

	@Override
	public void refreshActions() {
		// Registers the night-mode toggle for this view in the shared action list.
		ActionRepository.addAction(new ToggleBookNightMode(this));
	}

	@Override
	public Action getBackKeyAction() {
		return ActionRepository.getAction(backKeyAction.getId());
	}

	@Override
	public void setDefaultPage() {
		// Forgets the book and its layout, then tells the listener it is back on the home view.
		provider = null;
		entry = null;
		folder = null;
		fileId = null;
		chapters = null;
		layouts.clear();
		pages.clear();
		pageIndex = 0;
		postInvalidate();
		if (pageListener != null) {
			pageListener.onDefaultPage(true);
		}
	}

	@Override
	public boolean isDocumentLoaded() {
		return !pages.isEmpty();
	}

	@Override
	public long getCurrentComicId() {
		// -1 when no book is open, the helper is closed, or the book is not in the library.
		final String path = getComicPath();
		if (path != null && dbHelper != null) {
			final Comic comic = dbHelper.findComic(path, preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
			if (comic != null) {
				return comic.getComicId();
			}
		}
		return -1;
	}

	@Override
	public long getCurrentCollectionId() {
		final String path = getComicPath();
		if (path != null && dbHelper != null) {
			final Collection collection = dbHelper.getCollectionFromComicPath(path,
					preference.getString(ChallengerViewer.PROPERTY_PROVIDER, null));
			if (collection != null && collection.getCollectionIds() != null) {
				for (final Long id : collection.getCollectionIds()) {
					// The first id that is neither null nor -1 is taken.
					if (id != null && id != -1) {
						return id;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * The library path of the book, built as the image views build the path of an archive.
	 */
	private String getComicPath() {
		if (provider == null || fileId == null) {
			return null;
		}
		if (!provider.isHierarchical() || folder == null) {
			return fileId;
		}
		// Folder "/books" and id "a.epub" give "/books/a.epub"; folder "/books/" gives the same
		// path without a doubled separator.
		return folder + (folder.endsWith(File.separator) ? "" : File.separator) + fileId;
	}

	@Override
	public long getNextIssueId(final long collectionId, final String uri) {
		return dbHelper != null ? dbHelper.getNextComic(collectionId) : -1;
	}

	@Override
	public long getPreviousIssueId(final long collectionId, final String uri) {
		return dbHelper != null ? dbHelper.getPreviousComic(collectionId) : -1;
	}

	@Override
	public Recent getRecent() {
		final long comicId = getCurrentComicId();
		if (comicId != -1 && dbHelper != null) {
			final Comic comic = dbHelper.findComic(comicId);
			if (comic != null) {
				return new Recent(comic.getLibraryId(), comic.getCollectionId(), comicId);
			}
		}
		return null;
	}

	/**
	 * The bookmark keeps the page number as its name and "index position" as its page, with a
	 * small picture of the page.
	 */
	@Override
	public Bookmark getCurrentBookmark() {
		final long comicId = getCurrentComicId();
		if (comicId == -1 || pages.isEmpty()) {
			return null;
		}
		final Comic comic = dbHelper.findComic(comicId);
		if (comic == null) {
			return null;
		}
		byte[] thumbnail = null;
		if (getWidth() > 0 && getHeight() > 0) {
			// The page is drawn again on a canvas scaled to a tenth and stored as a JPEG of
			// quality 25; the bitmap is recycled once compressed.
			final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (getWidth() * THUMBNAIL_RATIO)),
					Math.max(1, (int) (getHeight() * THUMBNAIL_RATIO)), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			canvas.scale(THUMBNAIL_RATIO, THUMBNAIL_RATIO);
			drawPage(canvas);
			final ByteArrayOutputStream stream = new ByteArrayOutputStream(10000);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 25, stream);
			bitmap.recycle();
			thumbnail = stream.toByteArray();
		}
		return new Bookmark(comic.getLibraryId(), comic.getCollectionId(), comicId, String.valueOf(pageIndex + 1),
				getCurrentPositionString(), thumbnail);
	}

	@Override
	public File getSharedCoverFile() {
		return new File(getContext().getCacheDir(), ActionHelper.SHARED_COVER_FILE_NAME);
	}

	/**
	 * Shares the book cover, read by BookFileManager.
	 */
	@Override
	public void shareCover() {
		// entry is read once into a local, since another book may be opened meanwhile.
		final ProviderEntry bookEntry = entry;
		final Bitmap cover = bookEntry != null ? BookFileManager.getCover(bookEntry) : null;
		if (cover == null) {
			return;
		}
		final File coverFile = getSharedCoverFile();
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(coverFile);
			cover.compress(Bitmap.CompressFormat.JPEG, 25, outputStream);
			final Intent shareIntent = ActionHelper.createShareComicsCoverIntent(getContext(), coverFile,
					BookFileManager.getNameWithoutExtension(bookEntry.getName()));
			if (shareIntent != null) {
				((Activity) getContext()).startActivityForResult(shareIntent, 7);
			}
		} catch (final Throwable err) {
			LOG.error("Unable to share cover of " + bookEntry.getName(), err);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (final IOException err) {
					LOG.error("Unable to close cover file : " + coverFile.getAbsolutePath(), err);
				}
			}
			// The cover bitmap is recycled whatever happened, once the file is closed.
			cover.recycle();
		}
	}

	@Override
	public Dialog getUpdateColorDialog(final Activity activity, final LayoutInflater layoutInflater,
			final SharedPreferences preferences) {
		// Text pages have no colour adjustment.
		return null;
	}

	@Override
	public int getMenuResourceId() {
		return R.menu.menu;
	}

	/**
	 * Hides what a text page has no use for (overview, colours) and shows the bookmark entries
	 * when the book is in the library.
	 */
	@Override
	public void prepareOptionsMenu(final Menu menu) {
		if (menu == null) {
			return;
		}
		// Both entries are hidden for text pages.
		for (final int id : new int[] { R.id.goto_option, R.id.color }) {
			final MenuItem item = menu.findItem(id);
			if (item != null) {
				item.setVisible(false);
			}
		}
		final long id = getCurrentComicId();
		final MenuItem bookmark = menu.findItem(R.id.bookmark);
		if (bookmark != null) {
			// "bookmark" shows only when the book already has a bookmark; "add_bookmark" shows for
			// any book in the library.
			bookmark.setVisible(id != -1 && dbHelper != null && dbHelper.hasBookmark(id));
		}
		final MenuItem addBookmark = menu.findItem(R.id.add_bookmark);
		if (addBookmark != null) {
			addBookmark.setVisible(id != -1);
		}
	}

	@Override
	public void updateConfiguration(final Configuration configuration) {
		// The pages follow the new size in onSizeChanged.
	}

	@Override
	public View getGalleryView() {
		// The book view has no overview.
		return null;
	}

	@Override
	public void prepareShowGallery() {
	}

	@Override
	public void prepareHideGallery() {
	}

	@Override
	public View getView() {
		return this;
	}

	// ---------------------------------------------------------------- life cycle

	@Override
	public void start() {
		resume();
	}

	@Override
	public void restart() {
		resume();
	}

	@Override
	public void resume() {
		// Recreated after stopAll, so the view can read books again when it comes back.
		if (bookExecutor == null || bookExecutor.isShutdown()) {
			bookExecutor = ThreadHelper.createLowPrioritySingleThreadExecutorService("Book Loading Executor");
		}
		if (dbThreadService == null || dbThreadService.isShutdown()) {
			dbThreadService = ThreadHelper.createLowPriorityBalkingThreadService("Book DB Thread Service");
		}
	}

	@Override
	public void stop() {
		pause();
	}

	@Override
	public void pause() {
		// A book being read is still shown when the view comes back, so nothing is stopped here.
	}

	@Override
	public void stopAll() {
		// The fields are set to null before the shutdown, so a later setBook reads inline and
		// onPageChanged skips the statistics; shutdownNow interrupts a read in progress.
		final ExecutorService executor = bookExecutor;
		bookExecutor = null;
		if (executor != null) {
			executor.shutdownNow();
		}
		final BalkingThreadService service = dbThreadService;
		dbThreadService = null;
		if (service != null) {
			service.shutdownNow();
		}
		if (dbHelper != null) {
			try {
				dbHelper.close();
			} catch (final Throwable t) {
				LOG.error("Error while closing db helper.", t);
			}
			dbHelper = null;
		}
	}

	@Override
	public void clear() {
		// Unlike setDefaultPage, the provider, folder and file id are kept; with entry null, a
		// read still running drops its text in the posted check.
		entry = null;
		chapters = null;
		layouts.clear();
		pages.clear();
	}
}
