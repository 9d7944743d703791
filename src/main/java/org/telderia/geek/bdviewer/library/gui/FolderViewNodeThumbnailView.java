/*
 * Draws one library grid cell: a bitmap scaled to fit and centred inside a size the caller
 * supplies, or a light grey block when no bitmap is set. Over it go optional overlays: a count or
 * progress badge near the top right, a bookmark star, and a shortened title in a box at the
 * bottom. Callers must call setViewSize before setImageBitmap, because the fit matrix is built
 * from those dimensions. They must also set the initialized flag; until then only a transparent
 * fill is drawn. Display mode, text style and the read overlay are read through CoreHelper on
 * every draw, so changes show on the next redraw.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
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

public final class FolderViewNodeThumbnailView extends AppCompatImageView {

  /**
   * Black at alpha 96 of 255, about 38% opaque. It fills the pretty-style boxes and is the second
   * colour passed to the bookmark star.
   */
  private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);

  private static final int TEXT_HEIGHT = 24;

  /**
   * Gap in pixels between text and the edge of its box in clean styles. The title box uses it once
   * below the box, once between box and text, and once above the text.
   */
  private static final int ROUND_RECTANGLE_MARGIN_CLEAN = 10;

  /**
   * Same gap as the clean margin, but for pretty styles, which draw larger rounded boxes.
   */
  private static final int ROUND_RECTANGLE_MARGIN_PRETTY = 20;

  private static final int ROUND_RECTANGLE_RADIUS = 12;

  /**
   * Maps bitmap pixels into the view with one uniform scale plus a centring translation;
   * setImageBitmap rebuilds it.
   */
  private final Matrix matrix = new Matrix();

  /**
   * Bounds of the last measured string, reused on each draw. The title code depends on it holding
   * the bounds of the exact string it draws.
   */
  private final Rect textBounds = new Rect();

  private final RectF drawingBounds = new RectF();

  /**
   * Theme text colour, read once in each constructor; every text paint and the bookmark star use
   * it.
   */
  private final int textColor;

  /**
   * One paint per text style and role. onDraw sets the size of the chosen pair before each use, so
   * the sizes given in initPaint never reach the screen.
   */
  private Paint paintSmallPrettyNameText;

  private Paint paintMediumPrettyNameText;

  private Paint paintLargePrettyNameText;

  private Paint paintSmallCleanNameText;

  private Paint paintMediumCleanNameText;

  private Paint paintLargeCleanNameText;

  private Paint paintSmallPrettyCountText;

  private Paint paintMediumPrettyCountText;

  private Paint paintLargePrettyCountText;

  private Paint paintSmallCleanCountText;

  private Paint paintMediumCleanCountText;

  private Paint paintLargeCleanCountText;

  /**
   * Fill for pretty-style badge and title boxes.
   */
  private Paint paintFill;

  /**
   * Opaque fill for clean-style badge and title boxes.
   */
  private Paint paintFillBlack;

  /**
   * 3 px black outline, drawn over pretty boxes and as the frame around the image when a title is
   * shown.
   */
  private Paint paintBorder;

  private Paint paintFillBackground;

  /**
   * Null when bitmap filtering is turned off; Canvas.drawBitmap accepts a null paint.
   */
  private Paint paintBitmap;

  /**
   * Greyscale paint used for items marked read when the read overlay preference is on.
   */
  private Paint paintRead;

  private Paint paintFillEmpty;

  private Bitmap bitmap;

  private String name;

  private FolderViewNodeType type;

  /**
   * Blank margin on the left and right of the fitted image; deltaY is the same for top and bottom.
   * At least one of the two is always zero.
   */
  private float deltaX;

  private float deltaY;

  private boolean bookmark;

  private int comicCount;

  private int readComicCount;

  private boolean read;

  /**
   * Volatile, so a value written by setInitialized from any thread is visible to the next onDraw.
   */
  private volatile boolean initialized;

  /**
   * Size given by setViewSize, not the measured view size; every scale and layout step uses these.
   */
  private int width;

  private int height;

  /**
   * Badge text for non-folder items in read-count modes; when it is null, no badge is drawn.
   */
  private String pagePercentDescription;

  /**
   * Builds every Paint for the view. Name and count sizes here are the style's font size times the
   * smaller view side divided by 1000.
   */
  private void initPaint() {

    final int min = Math.min(getHeight(), getWidth());

    paintSmallPrettyNameText = new Paint();
    paintSmallPrettyNameText.setAntiAlias(true);
    paintSmallPrettyNameText.setTextSize(TEXT_HEIGHT);
    paintSmallPrettyNameText.setTextSize(LibraryText.SMALL.getFontSize() * min / 1000);
    paintSmallPrettyNameText.setTypeface(Typeface.SANS_SERIF);
    paintSmallPrettyNameText.setColor(textColor);

    paintMediumPrettyNameText = new Paint();
    paintMediumPrettyNameText.setAntiAlias(true);
    paintMediumPrettyNameText.setTextSize(TEXT_HEIGHT);
    paintMediumPrettyNameText.setTextSize(LibraryText.MEDIUM.getFontSize() * min / 1000);
    paintMediumPrettyNameText.setTypeface(Typeface.SANS_SERIF);
    paintMediumPrettyNameText.setColor(textColor);

    paintLargePrettyNameText = new Paint();
    paintLargePrettyNameText.setAntiAlias(true);
    paintLargePrettyNameText.setTextSize(TEXT_HEIGHT);
    paintLargePrettyNameText.setTextSize(LibraryText.LARGE.getFontSize() * min / 1000);
    paintLargePrettyNameText.setTypeface(Typeface.SANS_SERIF);
    paintLargePrettyNameText.setColor(textColor);

    paintSmallCleanNameText = new Paint();
    paintSmallCleanNameText.setAntiAlias(true);
    paintSmallCleanNameText.setTextSize(TEXT_HEIGHT);
    paintSmallCleanNameText.setTextSize(LibraryText.SMALL.getFontSize() * min / 1000);
    paintSmallCleanNameText.setTypeface(Typeface.SANS_SERIF);
    paintSmallCleanNameText.setColor(textColor);

    paintMediumCleanNameText = new Paint();
    paintMediumCleanNameText.setAntiAlias(true);
    paintMediumCleanNameText.setTextSize(TEXT_HEIGHT);
    paintMediumCleanNameText.setTextSize(LibraryText.MEDIUM.getFontSize() * min / 1000);
    paintMediumCleanNameText.setTypeface(Typeface.SANS_SERIF);
    paintMediumCleanNameText.setColor(textColor);

    paintLargeCleanNameText = new Paint();
    paintLargeCleanNameText.setAntiAlias(true);
    paintLargeCleanNameText.setTextSize(TEXT_HEIGHT);
    paintLargeCleanNameText.setTextSize(LibraryText.LARGE.getFontSize() * min / 1000);
    paintLargeCleanNameText.setTypeface(Typeface.SANS_SERIF);
    paintLargeCleanNameText.setColor(textColor);

    paintSmallPrettyCountText = new Paint();
    paintSmallPrettyCountText.setAntiAlias(true);
    paintSmallPrettyCountText.setTextSize(TEXT_HEIGHT);
    paintSmallPrettyCountText.setTextSize(LibraryText.SMALL.getFontSize() * min / 1000);
    paintSmallPrettyCountText.setTypeface(Typeface.SANS_SERIF);
    paintSmallPrettyCountText.setColor(textColor);

    paintMediumPrettyCountText = new Paint();
    paintMediumPrettyCountText.setAntiAlias(true);
    paintMediumPrettyCountText.setTextSize(TEXT_HEIGHT);
    paintMediumPrettyCountText.setTextSize(LibraryText.MEDIUM.getFontSize() * min / 1000);
    paintMediumPrettyCountText.setTypeface(Typeface.SANS_SERIF);
    paintMediumPrettyCountText.setColor(textColor);

    paintLargePrettyCountText = new Paint();
    paintLargePrettyCountText.setAntiAlias(true);
    paintLargePrettyCountText.setTextSize(TEXT_HEIGHT);
    paintLargePrettyCountText.setTextSize(LibraryText.LARGE.getFontSize() * min / 1000);
    paintLargePrettyCountText.setTypeface(Typeface.SANS_SERIF);
    paintLargePrettyCountText.setColor(textColor);

    paintSmallCleanCountText = new Paint();
    paintSmallCleanCountText.setAntiAlias(true);
    paintSmallCleanCountText.setTextSize(TEXT_HEIGHT);
    paintSmallCleanCountText.setTextSize(LibraryText.SMALL.getFontSize() * min / 1000);
    paintSmallCleanCountText.setTypeface(Typeface.SANS_SERIF);
    paintSmallCleanCountText.setColor(textColor);

    paintMediumCleanCountText = new Paint();
    paintMediumCleanCountText.setAntiAlias(true);
    paintMediumCleanCountText.setTextSize(TEXT_HEIGHT);
    paintMediumCleanCountText.setTextSize(LibraryText.MEDIUM.getFontSize() * min / 1000);
    paintMediumCleanCountText.setTypeface(Typeface.SANS_SERIF);
    paintMediumCleanCountText.setColor(textColor);

    paintLargeCleanCountText = new Paint();
    paintLargeCleanCountText.setAntiAlias(true);
    paintLargeCleanCountText.setTextSize(TEXT_HEIGHT);
    paintLargeCleanCountText.setTextSize(LibraryText.LARGE.getFontSize() * min / 1000);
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
    paintBorder.setStrokeWidth(3.0f);

    paintFillBackground = new Paint();
    paintFillBackground.setColor(Color.LTGRAY);
    paintFillBackground.setStyle(Paint.Style.FILL);

    paintFillEmpty = new Paint();
    paintFillEmpty.setColor(Color.TRANSPARENT);
    paintFillEmpty.setStyle(Paint.Style.FILL);

    // The greyscale filter is always set; only bitmap filtering depends on the preference below.
    paintRead = new Paint();
    paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());

    // The preference defaults to on. When off, normal images draw with a null paint and read
    // images draw without bitmap filtering.
    final boolean filterActive = Preference
        .getPreference(getContext())
        .getBoolean(ChallengerViewer.PROPERTY_FILTER_ACTIVE, true);
    if (filterActive) {
      paintBitmap = new Paint();
      paintBitmap.setFilterBitmap(true);
      paintRead.setFilterBitmap(true);
    } else {
      paintBitmap = null;
      paintRead.setFilterBitmap(false);
    }

  }

  /**
   * Each constructor reads the theme text colour before calling initPaint, because the text paints
   * copy that colour.
   */
  public FolderViewNodeThumbnailView(final Context context) {
    super(context);
    textColor = CoreHelper.getTextColorFromTheme(context);
    initPaint();
  }

  public FolderViewNodeThumbnailView(final Context context, final AttributeSet attributeSet) {
    super(context, attributeSet);
    textColor = CoreHelper.getTextColorFromTheme(context);
    initPaint();
  }

  public FolderViewNodeThumbnailView(final Context context, final AttributeSet attributeSet,
      final int defStyle) {
    super(context, attributeSet, defStyle);
    textColor = CoreHelper.getTextColorFromTheme(context);
    initPaint();
  }

  /**
   * Keeps the bitmap and builds a fit-centre matrix: the smaller of the width and height ratios is
   * used for both axes, so the whole bitmap fits. Example: a 300x400 view and a 600x600 bitmap
   * give sx 0.5 and sy about 0.667. The scale is 0.5, the image becomes 300x300, and deltaY =
   * (400-300)/2 = 50.
   */
  @Override
  public void setImageBitmap(final Bitmap bitmap) {
    super.setImageBitmap(bitmap);
    this.bitmap = bitmap;
    if (bitmap != null) {
      matrix.reset();

      final int bw = bitmap.getWidth();
      final int bh = bitmap.getHeight();

      final float sx = width / (float) bw;
      final float sy = height / (float) bh;
      if (sx < sy) {
        matrix.postScale(sx, sx);
        deltaX = 0;
        deltaY = (height - sx * bh) / 2.0f;
        matrix.postTranslate(0, deltaY);
      } else {
        matrix.postScale(sy, sy);
        deltaX = (width - sy * bw) / 2.0f;
        deltaY = 0;
        matrix.postTranslate(deltaX, 0);
      }

    } else {
      // With no bitmap there is no margin, so the title frame covers the whole view.
      deltaX = 0;
      deltaY = 0;
    }
  }

  /**
   * Does not call super.onDraw, so ImageView's own drawable is never painted; the whole cell is
   * drawn from the fields here.
   */
  @Override
  public void onDraw(final Canvas canvas) {

    if (this.initialized) {

      if (this.bitmap != null) {
        final boolean alreadyReadOverlayActive = CoreHelper.getStaticBooleanParameters(
            ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE,
            AlreadyReadOverlay.DEFAULT.isActive());
        // Read items are drawn in greyscale only when both the item's flag and the global overlay
        // setting are on.
        if (this.read && alreadyReadOverlayActive) {
          canvas.drawBitmap(this.bitmap, this.matrix, paintRead);
        }

        else {
          canvas.drawBitmap(this.bitmap, this.matrix, paintBitmap);
        }
      } else {
        // Placeholder shown while there is no bitmap.
        canvas.drawRect(0, 0, width - 1, this.height - 1, paintFillBackground);
      }

      String displayStyle = CoreHelper.getStaticStringParameters(
          ChallengerViewer.PROPERTY_LIBRARY_GRID_ITEM_DISPLAY_MODE,
          LibraryGridItemDisplay.DEFAULT.name());
      LibraryGridItemDisplay libraryGridItemDisplay;
      // A stored name that matches no constant makes valueOf throw; the catch falls back to
      // DEFAULT. The text style below is parsed the same way.
      try {
        libraryGridItemDisplay = LibraryGridItemDisplay.valueOf(displayStyle);
      } catch (final Exception e) {
        libraryGridItemDisplay = LibraryGridItemDisplay.DEFAULT;
      }

      String textType = CoreHelper.getStaticStringParameters(ChallengerViewer.PROPERTY_LIBRARY_TEXT_TYPE,
          LibraryText.DEFAULT.name());
      LibraryText libraryText;
      try {
        libraryText = LibraryText.valueOf(textType);
      } catch (final Exception e) {
        libraryText = LibraryText.DEFAULT;
      }
      Paint textPaint;
      Paint textNamePaint;
      // Picks the title paint and count paint for the chosen style. Plain and clean variants
      // differ only in the box drawn behind the text.
      switch (libraryText) {
        case SMALL: {
          textNamePaint = paintSmallPrettyNameText;
          textPaint = paintSmallPrettyCountText;
          break;
        }
        case MEDIUM: {
          textNamePaint = paintMediumPrettyNameText;
          textPaint = paintMediumPrettyCountText;
          break;
        }
        case LARGE: {
          textNamePaint = paintLargePrettyNameText;
          textPaint = paintLargePrettyCountText;
          break;
        }
        case SMALL_CLEAN: {
          textNamePaint = paintSmallCleanNameText;
          textPaint = paintSmallCleanCountText;
          break;
        }
        case MEDIUM_CLEAN: {
          textNamePaint = paintMediumCleanNameText;
          textPaint = paintMediumCleanCountText;
          break;
        }
        case LARGE_CLEAN: {
          textNamePaint = paintLargeCleanNameText;
          textPaint = paintLargeCleanCountText;
          break;
        }
        default: {
          textNamePaint = null;
          textPaint = null;
          break;
        }
      }

      // Both sizes scale with the view width, and the count text is three times the title text.
      // With width 300, the title size equals the style's font size and the count size is three
      // times it.
      textNamePaint.setTextSize(libraryText.getFontSize() * width / 300);
      textPaint.setTextSize(libraryText.getFontSize() * width / 100);

      // Folders get a badge in every count and read-count mode.
      if (this.type == FolderViewNodeType.FOLDER &&
          (libraryGridItemDisplay == LibraryGridItemDisplay.COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_COUNT ||
              libraryGridItemDisplay == LibraryGridItemDisplay.READ_COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_READ_COUNT)) {
        final String clText;
        if (libraryGridItemDisplay == LibraryGridItemDisplay.COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_COUNT) {
          clText = String.valueOf(this.comicCount);
        } else {
          // Read-count modes show progress as read over total, e.g. "3/12"; the plain count modes
          // show only the total.
          clText = this.readComicCount + "/" + this.comicCount;
        }
        textPaint.getTextBounds(clText, 0, clText.length(), textBounds);

        // Puts the right edge of the text at 80% of the width and its bottom one tenth of the
        // height plus the text height down. Example: width 300 and text 40 px wide give x = 200,
        // right edge 240.
        final int x = 4 * width / 5 - textBounds.width();
        final int y = this.height / 10 + textBounds.height();

        if (libraryText.isClean()) {
          drawingBounds.set(x - ROUND_RECTANGLE_MARGIN_CLEAN,
              y - textBounds.height() - ROUND_RECTANGLE_MARGIN_CLEAN,
              textBounds.width() + x + ROUND_RECTANGLE_MARGIN_CLEAN, y + ROUND_RECTANGLE_MARGIN_CLEAN);
          canvas.drawRect(drawingBounds, paintFillBlack);
          // Subtracting the bounds' left and bottom moves the baseline so the glyphs sit exactly
          // in the x..x+width, y-height..y box that was measured.
          canvas.drawText(clText, x - textBounds.left, y - textBounds.bottom, textPaint);
        } else {
          drawingBounds.set(x - ROUND_RECTANGLE_MARGIN_PRETTY,
              y - textBounds.height() - ROUND_RECTANGLE_MARGIN_PRETTY,
              textBounds.width() + x + ROUND_RECTANGLE_MARGIN_PRETTY, y + ROUND_RECTANGLE_MARGIN_PRETTY);
          // Fill first, then outline, so the border stays visible on top.
          canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintFill);
          canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintBorder);
          canvas.drawText(clText, x - textBounds.left, y - textBounds.bottom, textPaint);
        }
      } else if (this.type != FolderViewNodeType.FOLDER &&
          (libraryGridItemDisplay == LibraryGridItemDisplay.READ_COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_READ_COUNT)) {
        if (this.pagePercentDescription != null) {
          textPaint.getTextBounds(this.pagePercentDescription, 0, this.pagePercentDescription.length(), textBounds);

          final int x = 4 * width / 5 - textBounds.width();
          final int y = this.height / 10 + textBounds.height();

          if (libraryText.isClean()) {
            drawingBounds.set(x - ROUND_RECTANGLE_MARGIN_CLEAN,
                y - textBounds.height() - ROUND_RECTANGLE_MARGIN_CLEAN,
                textBounds.width() + x + ROUND_RECTANGLE_MARGIN_CLEAN, y + ROUND_RECTANGLE_MARGIN_CLEAN);
            canvas.drawRect(drawingBounds, paintFillBlack);
            canvas.drawText(this.pagePercentDescription, x - textBounds.left, y - textBounds.bottom, textPaint);
          } else {
            drawingBounds.set(x - ROUND_RECTANGLE_MARGIN_PRETTY,
                y - textBounds.height() - ROUND_RECTANGLE_MARGIN_PRETTY,
                textBounds.width() + x + ROUND_RECTANGLE_MARGIN_PRETTY, y + ROUND_RECTANGLE_MARGIN_PRETTY);
            canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintFill);
            canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintBorder);
            canvas.drawText(this.pagePercentDescription, x - textBounds.left, y - textBounds.bottom, textPaint);
          }
        }
      }

      // The title modes draw the bookmark star and the framed, shortened title.
      if (libraryGridItemDisplay == LibraryGridItemDisplay.TITLE ||
          libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_COUNT || libraryGridItemDisplay == LibraryGridItemDisplay.TITLE_AND_READ_COUNT) {
        if (this.bookmark) {
          DrawHelper.drawStar(canvas, this.width / 8, this.width / 6, this.width / 8, this.height / 8, textColor, SEMI_TRANSPARENT);
        }
        String title = this.name;
        if (title != null) {
          // The frame follows the fitted image by insetting by deltaX and deltaY, not the full
          // view.
          canvas.drawRect(deltaX, deltaY, this.width - deltaX - 1, this.height - deltaY - 1, paintBorder);
          int titleLength = title != null ? title.length() : 0;
          textNamePaint.getTextBounds(title, 0, titleLength, textBounds);

          // Shorten the title and append an ellipsis until it fits the available width.
          final int max = this.width - 42;
          if (textBounds.width() > max) {
            // First guess: keep the share of characters that would fit if all characters were the
            // same width. Example: width 300 gives max 258. A 30-character title measuring 516 px
            // gives 30*258/516 = 15, and the substring keeps 14.
            int length = titleLength * max / textBounds.width();
            if (length > 0) {
              title = title.substring(0, length - 1);
            }

            // Each pass drops two more characters, adds "..." and measures again. It stops once
            // the result fits or the title is empty, so at least two characters are always
            // removed.
            do {
              title = title.substring(0, Math.max(0, title.length() - 2));
              final String tt = title + "...";
              titleLength = tt != null ? tt.length() : 0;
              textNamePaint.getTextBounds(tt, 0, titleLength, textBounds);
            } while (textBounds.width() > max && title.length() > 0);

            title = title + "...";
          }

          // Centres horizontally using textBounds, which now holds the bounds of the string being
          // drawn, with or without the ellipsis.
          final int x = (this.width - textBounds.width()) / 2;
          if (libraryText.isClean()) {
            // The box runs from 3 margins plus the text height above the bottom edge down to 1
            // margin above it. The text bottom sits 2 margins up, leaving one margin above and
            // below the text.
            drawingBounds.set(x - ROUND_RECTANGLE_MARGIN_CLEAN,
                this.height - 1 - textBounds.height() - 3 * ROUND_RECTANGLE_MARGIN_CLEAN,
                textBounds.width() + x + ROUND_RECTANGLE_MARGIN_CLEAN, this.height - 1 - ROUND_RECTANGLE_MARGIN_CLEAN);
            canvas.drawRect(drawingBounds, paintFillBlack);
            canvas.drawText(title, x - textBounds.left, this.height - 1 - 2 * ROUND_RECTANGLE_MARGIN_CLEAN - textBounds.bottom, textNamePaint);
          } else {
            drawingBounds.set(
                x - ROUND_RECTANGLE_MARGIN_PRETTY,
                this.height - 1 - textBounds.height() - 3 * ROUND_RECTANGLE_MARGIN_PRETTY,
                textBounds.width() + x + ROUND_RECTANGLE_MARGIN_PRETTY, this.height - 1 - ROUND_RECTANGLE_MARGIN_PRETTY);
            canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintFill);
            canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintBorder);
            canvas.drawText(title, x - textBounds.left, this.height - 1 - 2 * ROUND_RECTANGLE_MARGIN_PRETTY - textBounds.bottom, textNamePaint);
          }
        }
      }
    } else {
      // Fully transparent, so an uninitialized cell shows only what lies behind it.
      canvas.drawRect(0, 0, width - 1, this.height - 1, paintFillEmpty);
    }
  }

  public String getName() {
    return name;
  }

  public void setBookmark(final boolean bookmark) {
    this.bookmark = bookmark;
  }

  public void setComicCount(final int comicCount) {
    this.comicCount = comicCount;
  }

  /**
   * FOLDER items show comic counts in the badge; every other type shows the page percent text
   * instead.
   */
  public void setFolderType(final FolderViewNodeType folderType) {
    this.type = folderType;
  }

  /**
   * Gates all drawing in onDraw; call invalidate afterwards for the change to show.
   */
  public void setInitialized(final boolean initialized) {
    this.initialized = initialized;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setPagePercentDescription(final String pagePercentDescription) {
    this.pagePercentDescription = pagePercentDescription;
  }

  public void setRead(final boolean read) {
    this.read = read;
  }

  public void setReadComicCount(final int readComicCount) {
    this.readComicCount = readComicCount;
  }

  /**
   * Must be called before setImageBitmap, because the fit matrix is computed from these values
   * when the bitmap is set.
   */
  public void setViewSize(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

}
