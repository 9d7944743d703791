/*
 * Draws one cell of the library grid: a cover bitmap scaled to fit and centred, greyed out when
 * the book is read, plus an optional read-count badge, bookmark star and title banner. The owner
 * sets the size with setViewSize before setImageBitmap, because the scale matrix and the image
 * offsets are computed from width and height at that moment. The owner also sets name, read state
 * and bookmark, and calls setInitialized(true). On every draw, onDraw reads the display mode and
 * text type from CoreHelper's static parameters and picks one of twelve paints prepared in
 * initPaint. Until the view is initialized, onDraw paints only a transparent rectangle.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.DrawHelper;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.AlreadyReadOverlay;
import org.telderia.geek.bdviewer.gui.option.LibraryGridItemDisplay;
import org.telderia.geek.bdviewer.gui.option.LibraryText;

public final class ComicThumbnailView extends AppCompatImageView {

	private static final String EMPTY = "";
	private static final char POINT = '.';
	private static final int ROUND_RECTANGLE_RADIUS = 12;
	private static final int ROUND_RECTANGLE_MARGIN_PRETTY = 20;
	private static final int ROUND_RECTANGLE_MARGIN_CLEAN = 10;
	private static final int TEXT_HEIGHT = 24;
	private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);
	/**
	 * Maps bitmap pixels into the view; rebuilt by setImageBitmap and reused by every onDraw.
	 */
	private final Matrix matrix = new Matrix();
	/**
	 * Scratch rectangles reused on each draw: textBounds holds the last measured text and
	 * drawingBounds the badge or banner box.
	 */
	private final Rect textBounds = new Rect();
	private final RectF drawingBounds = new RectF();
	/**
	 * Colour taken from the theme, used for all text paints and the bookmark star.
	 */
	private final int textColor;
	private Bitmap bitmap;
	private boolean read, bookmark;
	private String name, pagePercentDescription;
	private Paint paintSmallPrettyNameText, paintSmallPrettyCountText, paintMediumPrettyNameText, paintMediumPrettyCountText, paintLargePrettyNameText, paintLargePrettyCountText;
	private Paint paintSmallCleanNameText, paintSmallCleanCountText, paintMediumCleanNameText, paintMediumCleanCountText, paintLargeCleanNameText, paintLargeCleanCountText;
	private Paint paintFill, paintBorder, paintFillBackground, paintRead, paintBitmap, paintFillEmpty, paintFillBlack;
	/**
	 * Cell size given through setViewSize, not taken from layout; all drawing coordinates derive
	 * from these.
	 */
	private int width, height;
	/**
	 * Offset of the scaled image inside the cell, so one of them is always zero; also used to
	 * frame the image with the border.
	 */
	private float deltaX, deltaY;
    /**
     * Written by setInitialized and read in onDraw; volatile so a write from another thread is
     * seen by the drawing thread.
     */
    private volatile boolean initialized;
	
	public ComicThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// textColor must be set before initPaint, which copies it into every text paint; the other
		// constructors keep the same order.
		textColor = CoreHelper.getTextColorFromTheme(context);
		initPaint();
	}

	public ComicThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textColor = CoreHelper.getTextColorFromTheme(context);
		initPaint();
	}

	public ComicThumbnailView(Context context) {
		super(context);
		textColor = CoreHelper.getTextColorFromTheme(context);
		initPaint();
	}

	/**
	 * Builds every paint once per view. Text sizes here use the current view size, but onDraw sets
	 * the size of the chosen name and count paints from width again before drawing any text.
	 */
	private void initPaint() {
		final int smallestDimension = Math.min(getHeight(), getWidth());
		paintSmallPrettyNameText = new Paint();
		paintSmallPrettyNameText.setAntiAlias(true);
		paintSmallPrettyNameText.setTextSize(TEXT_HEIGHT);
		paintSmallPrettyNameText.setTextSize(LibraryText.SMALL.getFontSize() * smallestDimension / 1000);
		paintSmallPrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintSmallPrettyNameText.setColor(textColor);
		paintMediumPrettyNameText = new Paint();
		paintMediumPrettyNameText.setAntiAlias(true);
		paintMediumPrettyNameText.setTextSize(TEXT_HEIGHT);
		paintMediumPrettyNameText.setTextSize(LibraryText.MEDIUM.getFontSize() * smallestDimension / 1000);
		paintMediumPrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintMediumPrettyNameText.setColor(textColor);
		paintLargePrettyNameText = new Paint();
		paintLargePrettyNameText.setAntiAlias(true);
		paintLargePrettyNameText.setTextSize(TEXT_HEIGHT);
		paintLargePrettyNameText.setTextSize(LibraryText.LARGE.getFontSize() * smallestDimension / 1000);
		paintLargePrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintLargePrettyNameText.setColor(textColor);
		paintSmallCleanNameText = new Paint();
		paintSmallCleanNameText.setAntiAlias(true);
		paintSmallCleanNameText.setTextSize(TEXT_HEIGHT);
		paintSmallCleanNameText.setTextSize(LibraryText.SMALL.getFontSize() * smallestDimension / 1000);
		paintSmallCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintSmallCleanNameText.setColor(textColor);
		paintMediumCleanNameText = new Paint();
		paintMediumCleanNameText.setAntiAlias(true);
		paintMediumCleanNameText.setTextSize(TEXT_HEIGHT);
		paintMediumCleanNameText.setTextSize(LibraryText.MEDIUM.getFontSize() * smallestDimension / 1000);
		paintMediumCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintMediumCleanNameText.setColor(textColor);
		paintLargeCleanNameText = new Paint();
		paintLargeCleanNameText.setAntiAlias(true);
		paintLargeCleanNameText.setTextSize(TEXT_HEIGHT);
		paintLargeCleanNameText.setTextSize(LibraryText.LARGE.getFontSize() * smallestDimension / 1000);
		paintLargeCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintLargeCleanNameText.setColor(textColor);
		paintSmallPrettyCountText = new Paint();
		paintSmallPrettyCountText.setAntiAlias(true);
		paintSmallPrettyCountText.setTextSize(TEXT_HEIGHT);
		paintSmallPrettyCountText.setTextSize(LibraryText.SMALL.getFontSize() * smallestDimension / 1000);
		paintSmallPrettyCountText.setTypeface(Typeface.SANS_SERIF);
		paintSmallPrettyCountText.setColor(textColor);
		paintMediumPrettyCountText = new Paint();
		paintMediumPrettyCountText.setAntiAlias(true);
		paintMediumPrettyCountText.setTextSize(TEXT_HEIGHT);
		paintMediumPrettyCountText.setTextSize(LibraryText.MEDIUM.getFontSize() * smallestDimension / 1000);
		paintMediumPrettyCountText.setTypeface(Typeface.SANS_SERIF);
		paintMediumPrettyCountText.setColor(textColor);
		paintLargePrettyCountText = new Paint();
		paintLargePrettyCountText.setAntiAlias(true);
		paintLargePrettyCountText.setTextSize(TEXT_HEIGHT);
		paintLargePrettyCountText.setTextSize(LibraryText.LARGE.getFontSize() * smallestDimension / 1000);
		paintLargePrettyCountText.setTypeface(Typeface.SANS_SERIF);
		paintLargePrettyCountText.setColor(textColor);
		paintSmallCleanCountText = new Paint();
		paintSmallCleanCountText.setAntiAlias(true);
		paintSmallCleanCountText.setTextSize(TEXT_HEIGHT);
		paintSmallCleanCountText.setTextSize(LibraryText.SMALL.getFontSize() * smallestDimension / 1000);
		paintSmallCleanCountText.setTypeface(Typeface.SANS_SERIF);
		paintSmallCleanCountText.setColor(textColor);
		paintMediumCleanCountText = new Paint();
		paintMediumCleanCountText.setAntiAlias(true);
		paintMediumCleanCountText.setTextSize(TEXT_HEIGHT);
		paintMediumCleanCountText.setTextSize(LibraryText.MEDIUM.getFontSize()* smallestDimension / 1000);
		paintMediumCleanCountText.setTypeface(Typeface.SANS_SERIF);
		paintMediumCleanCountText.setColor(textColor);
		paintLargeCleanCountText = new Paint();
		paintLargeCleanCountText.setAntiAlias(true);
		paintLargeCleanCountText.setTextSize(TEXT_HEIGHT);
		paintLargeCleanCountText.setTextSize(LibraryText.LARGE.getFontSize() * smallestDimension / 1000);
		paintLargeCleanCountText.setTypeface(Typeface.SANS_SERIF);
		paintLargeCleanCountText.setColor(textColor);
		paintFill = new Paint();
		paintFill.setAntiAlias(true);
		paintFill.setColor(SEMI_TRANSPARENT);
		paintFill.setStyle(Paint.Style.FILL);
		paintFillBlack = new Paint();
		paintFillBlack.setAntiAlias(true);
		paintFillBlack.setColor(Color.BLACK);
		paintFillBlack.setStyle(Paint.Style.FILL);
		paintBorder = new Paint();
		paintBorder.setAntiAlias(true);
		paintBorder.setColor(Color.BLACK);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(3);
		paintFillBackground = new Paint();
		paintFillBackground.setColor(Color.LTGRAY);
		paintFillBackground.setStyle(Paint.Style.FILL);
		paintFillEmpty = new Paint();
		paintFillEmpty.setColor(Color.TRANSPARENT);
		paintFillEmpty.setStyle(Paint.Style.FILL);
		// Paint used for read books: a greyscale colour filter from CoreHelper.
		paintRead = new Paint();
		paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());
		// The bitmap filtering preference is read only here, so changing it affects views created
		// afterwards, not existing ones.
		final SharedPreferences sharedPref = Preference.getPreference(getContext());
		if (sharedPref.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, true)) {
			paintBitmap = new Paint();
			paintBitmap.setFilterBitmap(true);
			paintRead.setFilterBitmap(true);
		} else {
			// A null paint is accepted by Canvas.drawBitmap and draws without smoothing.
			paintBitmap = null;
			paintRead.setFilterBitmap(false);
		}
	}

	@Override
	public void setImageBitmap(final Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		this.bitmap = bitmap;
		if (bitmap != null) {
			matrix.reset();
			final int imageWidth = bitmap.getWidth();
			final int imageHeight = bitmap.getHeight();
			final float scaleWidth = width / (float) imageWidth;
			final float scaleHeight = height / (float) imageHeight;
			// Using the smaller scale guarantees both dimensions fit; scaling by the larger one
			// would crop the image.
			if (scaleWidth < scaleHeight) {
				matrix.postScale(scaleWidth, scaleWidth);
				deltaX = 0;
				deltaY = (height - scaleWidth * imageHeight) / 2;
				matrix.postTranslate(deltaX, deltaY);
			} else {
				matrix.postScale(scaleHeight, scaleHeight);
				deltaX = (width - scaleHeight * imageWidth) / 2;
				deltaY = 0;
				matrix.postTranslate(deltaX, deltaY);
			}
		} else {
			// With no bitmap, the offsets reset so the title border covers the whole cell.
			deltaX = 0;
			deltaY = 0;
		}
	}

	@Override
	public void onDraw(final Canvas canvas) {
		if (initialized) {
			if (bitmap != null) {
				// Greyscale is applied only when the book is marked read and the already-read
				// overlay option is on.
				final boolean alreadyReadOverlayActive = CoreHelper.getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
				if (read && alreadyReadOverlayActive) {
					canvas.drawBitmap(bitmap, matrix, paintRead);
				} else {
					canvas.drawBitmap(bitmap, matrix, paintBitmap);
				}
			} else {
				// Placeholder background when no cover has been set.
				canvas.drawRect(0, 0, width - 1, height - 1, paintFillBackground);
			}
			final String displayModeStr = CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE, LibraryGridItemDisplay.DEFAULT.name());
			LibraryGridItemDisplay displayMode;
			// An unknown or null stored name makes valueOf throw, so the catch falls back to
			// DEFAULT instead of failing the draw; the text type below does the same.
			try {
				displayMode = LibraryGridItemDisplay.valueOf(displayModeStr);
			} catch (final Exception e) {
				displayMode = LibraryGridItemDisplay.DEFAULT;
			}
			final String textTypeStr = CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE, LibraryText.DEFAULT.name());
			LibraryText textType;
			try {
				textType = LibraryText.valueOf(textTypeStr);
			} catch (final Exception e) {
				textType = LibraryText.DEFAULT;
			}
			Paint paintNameText = null;
			Paint paintCountText = null;
			switch (textType) {
				case SMALL:
					paintNameText = paintSmallPrettyNameText;
					paintCountText = paintSmallPrettyCountText;
					break;
				case MEDIUM:
					paintNameText = paintMediumPrettyNameText;
					paintCountText = paintMediumPrettyCountText;
					break;
				case LARGE:
					paintNameText = paintLargePrettyNameText;
					paintCountText = paintLargePrettyCountText;
					break;
				case SMALL_CLEAN:
					paintNameText = paintSmallCleanNameText;
					paintCountText = paintSmallCleanCountText;
					break;
				case MEDIUM_CLEAN:
					paintNameText = paintMediumCleanNameText;
					paintCountText = paintMediumCleanCountText;
					break;
				case LARGE_CLEAN:
					paintNameText = paintLargeCleanNameText;
					paintCountText = paintLargeCleanCountText;
					break;
				default:
					// Nothing to do
					break;
			}
			// Both sizes scale with the cell width, and the count text is three times the name
			// text for the same type. Example: at width 300 the name size equals the type's font
			// size.
			paintNameText.setTextSize(textType.getFontSize() * width / 300);
			paintCountText.setTextSize(textType.getFontSize() * width / 100);
			// Draw read count
			if ((displayMode == LibraryGridItemDisplay.READ_COUNT) || (displayMode == LibraryGridItemDisplay.TITLE_AND_READ_COUNT)) {
				if (pagePercentDescription != null) {
					final String readCountText = pagePercentDescription;
					paintCountText.getTextBounds(readCountText, 0, readCountText.length(), textBounds);
					// The badge text's right edge sits at four fifths of the width and its top at
					// a tenth of the height. Example: width 300, text 60 wide gives x 180, so it
					// ends at 240.
					final int x = width * 4 / 5 - textBounds.width();
					final int y = height / 10 + textBounds.height();
					if (textType.isClean()) {
						// Draw rectangle
						drawingBounds.set(x - ROUND_RECTANGLE_MARGIN_CLEAN, y - textBounds.height() - ROUND_RECTANGLE_MARGIN_CLEAN, x + textBounds.width() + ROUND_RECTANGLE_MARGIN_CLEAN, y + ROUND_RECTANGLE_MARGIN_CLEAN);
						canvas.drawRect(drawingBounds, paintFillBlack);
						// Draw read count text
						canvas.drawText(readCountText, x - textBounds.left, y - textBounds.bottom, paintCountText);
					} else {
						// Draw rectangle
						drawingBounds.set(x - ROUND_RECTANGLE_MARGIN_PRETTY, y - textBounds.height() - ROUND_RECTANGLE_MARGIN_PRETTY, x + textBounds.width() + ROUND_RECTANGLE_MARGIN_PRETTY, y
								+ ROUND_RECTANGLE_MARGIN_PRETTY);
						canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintFill);
						canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintBorder);
						// Draw read count text
						canvas.drawText(readCountText, x - textBounds.left, y - textBounds.bottom, paintCountText);
					}
				}
			}
			// Draw book title
			if ((displayMode == LibraryGridItemDisplay.TITLE) || (displayMode == LibraryGridItemDisplay.TITLE_AND_COUNT) || (displayMode == LibraryGridItemDisplay.TITLE_AND_READ_COUNT)) {
				// The star is drawn only in the title modes, even when the badge alone is shown.
				if (bookmark) {
					DrawHelper.drawStar(canvas, width / 8, width / 6, width / 8, height / 8, textColor, SEMI_TRANSPARENT);
				}
				if (name != null) {
					// Frames the scaled image area using deltaX and deltaY, so the border follows
					// the letterboxing.
					canvas.drawRect(deltaX, deltaY, width - deltaX - 1, height - deltaY - 1, paintBorder);
					String bookName = name;
					int textSize;
					if (bookName != null) {
						textSize = bookName.length();
					} else {
						textSize = 0;
					}
					paintNameText.getTextBounds(bookName, 0, textSize, textBounds);
					// 42 pixels of the width are kept free for the banner margins.
					final int availableWidth = width - 42;
					if (textBounds.width() > availableWidth) {
						String fileExtension = EMPTY;
						// First estimate of how many characters fit, assuming equal character
						// widths. Example: 20 characters measuring 400 pixels with 258 available
						// give 20 * 258 / 400 = 12.
						int textLength = bookName.length() * availableWidth / textBounds.width();
						if (textLength > 0) {
							// The last three characters are set aside as the extension so they
							// stay visible after the ellipsis; the estimate shrinks by the same
							// amount.
							if (bookName.length() > 3) {
								fileExtension = fileExtension + bookName.substring(bookName.length() - 3);
								bookName = bookName.substring(0, bookName.length() - 3);
								textLength = textLength - 3;
							}
							final int lastBookNamePos = bookName.length() - 1;
							// If what remains ends with a point, its last four characters, the
							// point and three before it, are moved to the front of the kept
							// extension.
							if ((bookName.charAt(lastBookNamePos) == POINT) && (bookName.length() > 4)) {
								fileExtension = bookName.substring(lastBookNamePos - 3) + fileExtension;
								bookName = bookName.substring(0, bookName.length() - 4);
								textLength = textLength - 4;
							}
							// Cuts the name to one character fewer than the estimate, only when
							// that would actually shorten it.
							if ((textLength > 0) && (textLength < bookName.length())) {
								bookName = bookName.substring(0, textLength - 1);
							}
						}
						// Refines the estimate by measurement: two characters come off per pass,
						// never below one, and the text with the ellipsis and extension is
						// re-measured. The loop runs at least once and stops when the text fits or
						// a single character remains.
						do {
							if (bookName.length() > 1) {
								bookName = bookName.substring(0, Math.max(1, bookName.length() - 2));
							}
							String s = bookName + "..." + fileExtension;
							paintNameText.getTextBounds(s, 0, s != null ? s.length() : 0, textBounds);
						} while ((textBounds.width() > availableWidth) && (bookName.length() > 1));
						// textBounds already holds the measurement of this final string from the
						// last loop pass, so the centring below uses it.
						bookName += "...";
						bookName += fileExtension;
					}
					// Draw name text
					final int x = (width - textBounds.width()) / 2;
					if (textType.isClean()) {
						// Draw rectangle
						drawingBounds.set(x - ROUND_RECTANGLE_MARGIN_CLEAN, height - 1 - textBounds.height() - 3 * ROUND_RECTANGLE_MARGIN_CLEAN, x + textBounds.width() + ROUND_RECTANGLE_MARGIN_CLEAN, height
								- ROUND_RECTANGLE_MARGIN_CLEAN - 1);
						canvas.drawRect(drawingBounds, paintFillBlack);
						// Draw name text
						canvas.drawText(bookName, x - textBounds.left, height - 2 * ROUND_RECTANGLE_MARGIN_CLEAN - 1 - textBounds.bottom, paintNameText);
					} else {
						// Draw rectangle
						drawingBounds.set(x - ROUND_RECTANGLE_MARGIN_PRETTY, height - 1 - textBounds.height() - 3 * ROUND_RECTANGLE_MARGIN_PRETTY, x + textBounds.width() + ROUND_RECTANGLE_MARGIN_PRETTY, height
								- ROUND_RECTANGLE_MARGIN_PRETTY - 1);
						canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintFill);
						canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintBorder);
						// Draw name text
						canvas.drawText(bookName, x - textBounds.left, height - 2 * ROUND_RECTANGLE_MARGIN_PRETTY - 1 - textBounds.bottom, paintNameText);
					}
				}
			}
		} else {
			// Draw empty item indicator
			canvas.drawRect(0, 0, width - 1, height - 1, paintFillEmpty);
		}
	}

	public String getName() {
		return name;
	}
	
	public void setBookmark(final boolean bookmark) {
		this.bookmark = bookmark;
	}
	
	/**
	 * Until this is set to true, onDraw draws nothing visible.
	 */
	public void setInitialized(final boolean initialized) {
		this.initialized = initialized;
	}
	
	public void setName(final String name) {
		this.name = name;
	}

	public void setPagePercentDescription(final String pageDescription) {
		this.pagePercentDescription = pageDescription;
	}

	/**
	 * Only affects drawing when the already-read overlay option is active.
	 */
	public void setRead(final boolean read) {
		this.read = read;
	}

	/**
	 * Does not rebuild the image matrix; setImageBitmap must be called again for a new size to
	 * reach the cover.
	 */
	public void setViewSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}
}
