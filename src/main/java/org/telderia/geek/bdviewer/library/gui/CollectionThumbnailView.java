/*
 * Draws a library grid tile for a collection. The tile shows a cover bitmap scaled to fit and
 * centred, or a grey box when there is none. The cover is greyed when the tile is marked read and
 * the already-read overlay preference is on. A count badge can appear near the top right and a
 * shortened title strip at the bottom. Callers call setViewSize before setImageBitmap, because the
 * fit matrix is computed from the stored width and height at that moment. They set the name,
 * counts and read flag, then call setInitialized(true); until then onDraw paints only a
 * transparent rectangle. Display mode and text style are read from static parameters on every
 * draw, and the chosen pair of Paints is resized each time.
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
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.AlreadyReadOverlay;
import org.telderia.geek.bdviewer.gui.option.LibraryGridItemDisplay;
import org.telderia.geek.bdviewer.gui.option.LibraryText;

public final class CollectionThumbnailView extends AppCompatImageView {

    /**
     * Black at alpha 96 of 255, used to fill the rounded boxes behind pretty-style text.
     */
    private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);
    /**
     * Corner radius of the rounded boxes; only the pretty styles draw rounded boxes.
     */
    private static final int ROUND_RECTANGLE_RADIUS = 12;
    /**
     * Padding between the text and its box edge for pretty styles; the clean styles use the
     * smaller value on the next line.
     */
    private static final int ROUND_RECTANGLE_MARGIN_PRETTY = 20;
    private static final int ROUND_RECTANGLE_MARGIN_CLEAN = 10;
    /**
     * Each text paint is given this size and then has it overwritten immediately, so it never
     * reaches the screen.
     */
    private static final int TEXT_HEIGHT = 24;

    /**
     * Scale and centring transform built by setImageBitmap and applied to the cover in onDraw.
     */
    private final Matrix matrix = new Matrix();

    /**
     * Theme text colour read once at construction and given to every text paint.
     */
    private final int textColor;

    /**
     * When true, and the already-read overlay preference is on, the cover is drawn through
     * paintRead's greyscale filter.
     */
    private boolean read;

    /**
     * Until this is true, onDraw draws nothing visible. It is volatile so a write from any thread
     * is seen by the next draw.
     */
    private volatile boolean initialized;

    private String name;
    private int comicCount;
    private int readComicCount;

    /**
     * Kept beside the ImageView's own drawable because onDraw draws the cover itself with the fit
     * matrix.
     */
    private Bitmap bitmap;

    private Paint paintFill;
    private Paint paintFillBlack;
    private Paint paintBorder;

    private Paint paintFillBackground;
    private Paint paintFillEmpty;
    /**
     * Holds null when bitmap filtering is turned off in preferences; drawBitmap then uses default
     * drawing.
     */
    private Paint paintBitmap;

    /**
     * Carries the greyscale colour filter used for covers of read collections.
     */
    private Paint paintRead;

    // Pretty text
    private Paint paintSmallPrettyNameText;
    private Paint paintMediumPrettyNameText;
    private Paint paintLargePrettyNameText;

    private Paint paintSmallPrettyCountText;
    private Paint paintMediumPrettyCountText;
    private Paint paintLargePrettyCountText;

    // Clean text
    private Paint paintSmallCleanNameText;
    private Paint paintMediumCleanNameText;
    private Paint paintLargeCleanNameText;

    private Paint paintSmallCleanCountText;
    private Paint paintMediumCleanCountText;
    private Paint paintLargeCleanCountText;

    /**
     * The text measurement rectangle and the box rectangle are reused on every draw so onDraw
     * allocates no rectangles.
     */
    private final Rect textBounds = new Rect();
    private final RectF drawingBounds = new RectF();

    /**
     * The blank margins left and right, or above and below, the fitted cover. They also frame the
     * border drawn in title modes.
     */
    private float deltaX;
    private float deltaY;

    /**
     * Set only by setViewSize, not by layout, and 0 until it is called. Every size and position in
     * this class derives from these two values.
     */
    private int width;
    private int height;

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#View(android.content.Context)
     */
    public CollectionThumbnailView(final Context context) {
        super(context);
        this.textColor = CoreHelper.getTextColorFromTheme(context);
        this.initPaint();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public CollectionThumbnailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.textColor = CoreHelper.getTextColorFromTheme(context);
        this.initPaint();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet, int)
     */
    public CollectionThumbnailView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.textColor = CoreHelper.getTextColorFromTheme(context);
        this.initPaint();
    }

    /**
     * Runs from the constructors, before any layout, so getWidth and getHeight are 0 and every
     * scaled text size below comes out as 0. onDraw sets the real sizes before any text is drawn.
     */
    private void initPaint() {
        final int textSizeSmall = Math.min(this.getHeight(), this.getWidth());

        this.paintSmallPrettyNameText = new Paint();
        this.paintSmallPrettyNameText.setAntiAlias(true);
        this.paintSmallPrettyNameText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintSmallPrettyNameText.setTextSize(LibraryText.SMALL.getFontSize() * textSizeSmall / 1000);
        this.paintSmallPrettyNameText.setTypeface(Typeface.SANS_SERIF);
        this.paintSmallPrettyNameText.setColor(this.textColor);

        this.paintMediumPrettyNameText = new Paint();
        this.paintMediumPrettyNameText.setAntiAlias(true);
        this.paintMediumPrettyNameText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintMediumPrettyNameText.setTextSize(LibraryText.MEDIUM.getFontSize() * textSizeSmall / 1000);
        this.paintMediumPrettyNameText.setTypeface(Typeface.SANS_SERIF);
        this.paintMediumPrettyNameText.setColor(this.textColor);

        this.paintLargePrettyNameText = new Paint();
        this.paintLargePrettyNameText.setAntiAlias(true);
        this.paintLargePrettyNameText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintLargePrettyNameText.setTextSize(LibraryText.LARGE.getFontSize() * textSizeSmall / 1000);
        this.paintLargePrettyNameText.setTypeface(Typeface.SANS_SERIF);
        this.paintLargePrettyNameText.setColor(this.textColor);

        // The clean paints are set up exactly like the pretty ones. The two styles differ only in
        // the boxes onDraw draws behind the text.
        this.paintSmallCleanNameText = new Paint();
        this.paintSmallCleanNameText.setAntiAlias(true);
        this.paintSmallCleanNameText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintSmallCleanNameText.setTextSize(LibraryText.SMALL.getFontSize() * textSizeSmall / 1000);
        this.paintSmallCleanNameText.setTypeface(Typeface.SANS_SERIF);
        this.paintSmallCleanNameText.setColor(this.textColor);

        this.paintMediumCleanNameText = new Paint();
        this.paintMediumCleanNameText.setAntiAlias(true);
        this.paintMediumCleanNameText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintMediumCleanNameText.setTextSize(LibraryText.MEDIUM.getFontSize() * textSizeSmall / 1000);
        this.paintMediumCleanNameText.setTypeface(Typeface.SANS_SERIF);
        this.paintMediumCleanNameText.setColor(this.textColor);

        this.paintLargeCleanNameText = new Paint();
        this.paintLargeCleanNameText.setAntiAlias(true);
        this.paintLargeCleanNameText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintLargeCleanNameText.setTextSize(LibraryText.LARGE.getFontSize() * textSizeSmall / 1000);
        this.paintLargeCleanNameText.setTypeface(Typeface.SANS_SERIF);
        this.paintLargeCleanNameText.setColor(this.textColor);

        this.paintSmallPrettyCountText = new Paint();
        this.paintSmallPrettyCountText.setAntiAlias(true);
        this.paintSmallPrettyCountText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintSmallPrettyCountText.setTextSize(LibraryText.SMALL.getFontSize() * textSizeSmall / 1000);
        this.paintSmallPrettyCountText.setTypeface(Typeface.SANS_SERIF);
        this.paintSmallPrettyCountText.setColor(this.textColor);

        this.paintMediumPrettyCountText = new Paint();
        this.paintMediumPrettyCountText.setAntiAlias(true);
        this.paintMediumPrettyCountText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintMediumPrettyCountText.setTextSize(LibraryText.MEDIUM.getFontSize() * textSizeSmall / 1000);
        this.paintMediumPrettyCountText.setTypeface(Typeface.SANS_SERIF);
        this.paintMediumPrettyCountText.setColor(this.textColor);

        this.paintLargePrettyCountText = new Paint();
        this.paintLargePrettyCountText.setAntiAlias(true);
        this.paintLargePrettyCountText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintLargePrettyCountText.setTextSize(LibraryText.LARGE.getFontSize() * textSizeSmall / 1000);
        this.paintLargePrettyCountText.setTypeface(Typeface.SANS_SERIF);
        this.paintLargePrettyCountText.setColor(this.textColor);

        this.paintSmallCleanCountText = new Paint();
        this.paintSmallCleanCountText.setAntiAlias(true);
        this.paintSmallCleanCountText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintSmallCleanCountText.setTextSize(LibraryText.SMALL.getFontSize() * textSizeSmall / 1000);
        this.paintSmallCleanCountText.setTypeface(Typeface.SANS_SERIF);
        this.paintSmallCleanCountText.setColor(this.textColor);

        this.paintMediumCleanCountText = new Paint();
        this.paintMediumCleanCountText.setAntiAlias(true);
        this.paintMediumCleanCountText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintMediumCleanCountText.setTextSize(LibraryText.MEDIUM.getFontSize() * textSizeSmall / 1000);
        this.paintMediumCleanCountText.setTypeface(Typeface.SANS_SERIF);
        this.paintMediumCleanCountText.setColor(this.textColor);

        this.paintLargeCleanCountText = new Paint();
        this.paintLargeCleanCountText.setAntiAlias(true);
        this.paintLargeCleanCountText.setTextSize(CollectionThumbnailView.TEXT_HEIGHT);
        this.paintLargeCleanCountText.setTextSize(LibraryText.LARGE.getFontSize() * textSizeSmall / 1000);
        this.paintLargeCleanCountText.setTypeface(Typeface.SANS_SERIF);
        this.paintLargeCleanCountText.setColor(this.textColor);

        // Semi-transparent fill for pretty-style boxes; the clean styles fill with the opaque
        // black paint that follows.
        this.paintFill = new Paint();
        this.paintFill.setAntiAlias(true);
        this.paintFill.setColor(CollectionThumbnailView.SEMI_TRANSPARENT);
        this.paintFill.setStyle(Paint.Style.FILL);

        this.paintFillBlack = new Paint();
        this.paintFillBlack.setAntiAlias(true);
        this.paintFillBlack.setColor(Color.BLACK);
        this.paintFillBlack.setStyle(Paint.Style.FILL);

        this.paintBorder = new Paint();
        this.paintBorder.setAntiAlias(true);
        this.paintBorder.setColor(Color.BLACK);
        this.paintBorder.setStyle(Paint.Style.STROKE);
        // A 3-pixel stroke, used for the pretty badge outline and for the frame around the cover
        // in title modes.
        this.paintBorder.setStrokeWidth(3);

        this.paintFillBackground = new Paint();
        this.paintFillBackground.setColor(Color.LTGRAY);
        this.paintFillBackground.setStyle(Paint.Style.FILL);

        this.paintFillEmpty = new Paint();
        this.paintFillEmpty.setColor(Color.TRANSPARENT);
        this.paintFillEmpty.setStyle(Paint.Style.FILL);

        this.paintRead = new Paint();
        this.paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());

        final SharedPreferences sharedPreferences = Preference.getPreference(this.getContext());
        // Bitmap filtering is on unless the stored preference says otherwise, and the choice
        // applies to both normal and read covers.
        final boolean filterBitmap = sharedPreferences.getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, true);
        if (filterBitmap) {
            this.paintBitmap = new Paint();
            this.paintBitmap.setFilterBitmap(true);
            this.paintRead.setFilterBitmap(true);
        } else {
            this.paintBitmap = null;
            this.paintRead.setFilterBitmap(false);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
     */
    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        if (bitmap != null) {
            // Cleared first so the scale and translate for a new bitmap don't stack on the
            // previous one.
            this.matrix.reset();
            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();

            // The smaller ratio is applied to both axes so the whole cover fits, and the spare
            // space is split evenly. Example: a 200x300 view with a 100x100 bitmap gives ratios 2
            // and 3, so the scale is 2 and deltaY = (300 - 200) / 2 = 50.
            final float widthRatio = (float) this.width / (float) bitmapWidth;
            final float heightRatio = (float) this.height / (float) bitmapHeight;
            if (widthRatio < heightRatio) {
                this.matrix.postScale(widthRatio, widthRatio);
                this.deltaX = 0;
                this.deltaY = (this.height - widthRatio * bitmapHeight) / 2;
                this.matrix.postTranslate(0, this.deltaY);
            } else {
                this.matrix.postScale(heightRatio, heightRatio);
                this.deltaX = (this.width - heightRatio * bitmapWidth) / 2;
                this.deltaY = 0;
                this.matrix.postTranslate(this.deltaX, 0);
            }
        } else {
            // With no bitmap the offsets are zero, so the title frame covers the whole tile.
            this.deltaX = 0;
            this.deltaY = 0;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(final Canvas canvas) {
        if (this.initialized) {
            if (this.bitmap != null) {
                // Read on every draw, so changing the preference affects tiles at their next
                // redraw.
                final boolean alreadyReadOverlay = CoreHelper.getStaticBooleanParameters(
                        ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE,
                        AlreadyReadOverlay.DEFAULT.isActive());
                if (this.read && alreadyReadOverlay) {
                    canvas.drawBitmap(this.bitmap, this.matrix, this.paintRead);
                } else {
                    canvas.drawBitmap(this.bitmap, this.matrix, this.paintBitmap);
                }
            } else {
                // With no cover, a light grey rectangle fills the tile as a placeholder.
                canvas.drawRect(0, 0, this.width - 1, this.height - 1, this.paintFillBackground);
            }
            final String value = CoreHelper.getStaticStringParameters(
                    ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE,
                    LibraryGridItemDisplay.DEFAULT.name());
            LibraryGridItemDisplay displayMode;
            // An unknown or missing stored name makes valueOf throw, and the default mode is used
            // instead; the text style below is handled the same way.
            try {
                displayMode = LibraryGridItemDisplay.valueOf(value);
            } catch (final Exception e) {
                displayMode = LibraryGridItemDisplay.DEFAULT;
            }
            final String textMode = CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE,
                    LibraryText.DEFAULT.name());
            LibraryText text;
            try {
                text = LibraryText.valueOf(textMode);
            } catch (final Exception e) {
                text = LibraryText.DEFAULT;
            }
            Paint paintTextName = null;
            Paint paintTextCount = null;
            // Picks the name and count paints matching the stored text style; each style has its
            // own pair.
            switch (text) {
                case SMALL:
                    paintTextName = this.paintSmallPrettyNameText;
                    paintTextCount = this.paintSmallPrettyCountText;
                    break;
                case MEDIUM:
                    paintTextName = this.paintMediumPrettyNameText;
                    paintTextCount = this.paintMediumPrettyCountText;
                    break;
                case LARGE:
                    paintTextName = this.paintLargePrettyNameText;
                    paintTextCount = this.paintLargePrettyCountText;
                    break;
                case SMALL_CLEAN:
                    paintTextName = this.paintSmallCleanNameText;
                    paintTextCount = this.paintSmallCleanCountText;
                    break;
                case MEDIUM_CLEAN:
                    paintTextName = this.paintMediumCleanNameText;
                    paintTextCount = this.paintMediumCleanCountText;
                    break;
                case LARGE_CLEAN:
                    paintTextName = this.paintLargeCleanNameText;
                    paintTextCount = this.paintLargeCleanCountText;
                    break;
                default:
                    break;
            }

            // Sizes follow the tile width, and the count is three times larger than the name.
            // Example: font size 12 on a 300-pixel tile gives name text 12 and count text 36.
            paintTextName.setTextSize(text.getFontSize() * this.width / 300);
            paintTextCount.setTextSize(text.getFontSize() * this.width / 100);

            // The badge appears only in the four modes that include a count.
            if ((displayMode == LibraryGridItemDisplay.COUNT)
                    || (displayMode == LibraryGridItemDisplay.TITLE_AND_COUNT)
                    || (displayMode == LibraryGridItemDisplay.READ_COUNT)
                    || (displayMode == LibraryGridItemDisplay.TITLE_AND_READ_COUNT)) {

                final String countText;
                if ((displayMode == LibraryGridItemDisplay.COUNT)
                        || (displayMode == LibraryGridItemDisplay.TITLE_AND_COUNT)) {
                    // COUNT modes show the total alone, for example "10"; READ_COUNT modes show
                    // read over total, for example "3/10".
                    countText = String.valueOf(this.comicCount);
                } else {
                    countText = String.valueOf(this.readComicCount) + "/" + String.valueOf(this.comicCount);
                }
                paintTextCount.getTextBounds(countText, 0, countText.length(), this.textBounds);

                // The badge text ends at four fifths of the width, and its bottom sits at a tenth
                // of the height plus the text height. Example: width 200 with text 40 wide gives
                // textX = 160 - 40 = 120.
                final int textX = this.width * 4 / 5 - this.textBounds.width();
                final int textY = this.height / 10 + this.textBounds.height();
                // Clean style draws a square black box with a 10-pixel margin. Pretty style draws
                // a semi-transparent rounded box with a black outline and a 20-pixel margin.
                if (text.isClean()) {
                    this.drawingBounds.set(textX - CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_CLEAN, textY
                            - this.textBounds.height() - CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_CLEAN, textX
                            + this.textBounds.width() + CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_CLEAN, textY
                            + CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_CLEAN);
                    canvas.drawRect(this.drawingBounds, this.paintFillBlack);
                    // Subtracting the bounds' left and bottom lines the measured glyph box up
                    // exactly with textX and textY inside the badge.
                    canvas.drawText(countText, textX - this.textBounds.left, textY - this.textBounds.bottom, paintTextCount);
                } else {
                    this.drawingBounds.set(textX - CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_PRETTY, textY
                            - this.textBounds.height() - CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_PRETTY, textX
                            + this.textBounds.width() + CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_PRETTY, textY
                            + CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_PRETTY);
                    canvas.drawRoundRect(this.drawingBounds, CollectionThumbnailView.ROUND_RECTANGLE_RADIUS,
                            CollectionThumbnailView.ROUND_RECTANGLE_RADIUS, this.paintFill);
                    canvas.drawRoundRect(this.drawingBounds, CollectionThumbnailView.ROUND_RECTANGLE_RADIUS,
                            CollectionThumbnailView.ROUND_RECTANGLE_RADIUS, this.paintBorder);
                    canvas.drawText(countText, textX - this.textBounds.left, textY - this.textBounds.bottom, paintTextCount);
                }
            }

            // The bottom title strip is drawn only in the three modes that include the title, and
            // only when a name is set.
            if ((displayMode == LibraryGridItemDisplay.TITLE)
                    || (displayMode == LibraryGridItemDisplay.TITLE_AND_COUNT)
                    || (displayMode == LibraryGridItemDisplay.TITLE_AND_READ_COUNT)) {
                if (this.name != null) {
                    // The frame follows the fitted cover through deltaX and deltaY rather than the
                    // whole tile.
                    canvas.drawRect(this.deltaX, this.deltaY, this.width - this.deltaX - 1, this.height - this.deltaY - 1,
                            this.paintBorder);

                    String textToDraw = this.name;
                    final int textLength = textToDraw != null ? textToDraw.length() : 0;

                    paintTextName.getTextBounds(textToDraw, 0, textLength, this.textBounds);

                    // Maximum width available for the title
                    final int maxTextWidth = this.width - 42;
                    if (this.textBounds.width() > maxTextWidth) {
                        // First cuts the title roughly in proportion to the overflow, then drops
                        // one more character. Example: a 40-character title measuring 300 pixels
                        // with 158 allowed gives 40 * 158 / 300 = 21, then 20 characters.
                        int goodLength = textLength * maxTextWidth / this.textBounds.width();
                        if (goodLength > 0) {
                            goodLength = goodLength - 1;
                            textToDraw = textToDraw.substring(0, goodLength);
                        }

                        // Then removes two characters at a time, measuring each time with "..."
                        // appended, until the result fits or nothing is left. The first pass
                        // always removes two characters.
                        do {
                            textToDraw = textToDraw.substring(0, Math.max(0, textToDraw.length() - 2));
                            final String editedText = textToDraw + "...";
                            final int editedTextLength = editedText != null ? editedText.length() : 0;
                            paintTextName.getTextBounds(editedText, 0, editedTextLength, this.textBounds);
                        } while (this.textBounds.width() > maxTextWidth && !textToDraw.isEmpty());

                        // textBounds still holds the measurement of this final text with "...", so
                        // the centring below uses its true width.
                        textToDraw = textToDraw + "...";
                    }

                    // Centres the title horizontally using its measured width.
                    final int xStart = (this.width - this.textBounds.width()) / 2;
                    if (text.isClean()) {
                        // The strip is the text height plus twice the margin. Its bottom sits one
                        // margin above the tile edge, and the text sits one margin inside the
                        // strip at both top and bottom.
                        this.drawingBounds.set(xStart - CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_CLEAN,
                                this.height - 1 - this.textBounds.height() - 3 * CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_CLEAN,
                                xStart + this.textBounds.width() + CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_CLEAN,
                                this.height - CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_CLEAN - 1);
                        canvas.drawRect(this.drawingBounds, this.paintFillBlack);
                        canvas.drawText(textToDraw, xStart - this.textBounds.left,
                                this.height - 2 * CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_CLEAN - 1 - this.textBounds.bottom,
                                paintTextName);
                    } else {
                        this.drawingBounds.set(xStart - CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_PRETTY,
                                this.height - 1 - this.textBounds.height() - 3 * CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_PRETTY,
                                xStart + this.textBounds.width() + CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_PRETTY,
                                this.height - CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_PRETTY - 1);
                        canvas.drawRoundRect(this.drawingBounds,
                                CollectionThumbnailView.ROUND_RECTANGLE_RADIUS, CollectionThumbnailView.ROUND_RECTANGLE_RADIUS,
                                this.paintFill);
                        canvas.drawRoundRect(this.drawingBounds,
                                CollectionThumbnailView.ROUND_RECTANGLE_RADIUS, CollectionThumbnailView.ROUND_RECTANGLE_RADIUS,
                                this.paintBorder);
                        canvas.drawText(textToDraw, xStart - this.textBounds.left,
                                this.height - 2 * CollectionThumbnailView.ROUND_RECTANGLE_MARGIN_PRETTY - 1 - this.textBounds.bottom,
                                paintTextName);
                    }
                }
            }
        } else {
            // Before initialisation the tile is painted with a fully transparent fill, so nothing
            // shows.
            canvas.drawRect(0, 0, this.width - 1, this.height - 1, this.paintFillEmpty);
        }
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param comicCount
     *            the comicCount to set
     */
    public void setComicCount(final int comicCount) {
        // setComicCount and setReadComicCount only store their values; the count badge text is
        // built from them in onDraw.
        this.comicCount = comicCount;
    }

    /**
     * @param initialized
     *            the initialized to set
     */
    public void setInitialized(final boolean initialized) {
        // Only stores the flag; nothing here asks the view to redraw.
        this.initialized = initialized;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @param read
     *            the read to set
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * @param readComicCount
     *            the readComicCount to set
     */
    public void setReadComicCount(final int readComicCount) {
        this.readComicCount = readComicCount;
    }

    /**
     * @param width
     *            the width to set
     * @param height
     *            the height to set
     */
    public void setViewSize(final int width, final int height) {
        // Only stores the size, and the fit matrix is not rebuilt. A bitmap set earlier keeps the
        // scale computed from the old size until setImageBitmap is called again.
        this.width = width;
        this.height = height;
    }
}
