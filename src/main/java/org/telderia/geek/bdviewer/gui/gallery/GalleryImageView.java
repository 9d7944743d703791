/*
 * Paints one gallery thumbnail: the scaled page image, or a light grey box when there is none,
 * then a border and a centered page label inside a semi-transparent rounded box. The adapter fills
 * it through setters for size, border, paint, page numbers and read index, and last the drawable
 * item, whose scaling matrix depends on the size set before it. onDraw reads the reading
 * orientation and the already-read overlay setting on every draw. It greys out pages on the read
 * side of readIndex and numbers pages forward or backward depending on that orientation.
 */
package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.AlreadyReadOverlay;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class GalleryImageView extends View {

   /**
    * Base label text size; setViewSize later scales it relative to a cell 150 px tall.
    */
   private static final int TEXT_HEIGHT = 20;

   // Semi-transparent black
   private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);

   private static final int ROUND_RECTANGLE_MARGIN = 10;

   private static final int ROUND_RECTANGLE_RADIUS = 12;

   private final Matrix matrix = new Matrix();

   private Paint paint;

   /**
    * Paint with a greyscale color filter, used in place of the caller's paint for pages already
    * read.
    */
   private Paint paintRead;
   
   private Paint paintText;

   private final Rect textBounds = new Rect();

   private Paint paintFill;

   private Paint paintRectangleBorder;

   private Paint paintBorder;

   private Paint paintFillEmpty;

   private int height;

   private int width;

   private int index;
   
   private int page;
   
   private int pageCount;
   
   /**
    * Pages shown per cell: 2 labels a pair, 0.5 a half page with an a/b suffix, and any other
    * value a single page number.
    */
   private float pagePerRow;
   
   private DrawableItem item;
   
   private Border border = Border.DEFAULT;

   private final RectF drawingBounds = new RectF();

   private final int textColor;
   
   private int readIndex;

   public GalleryImageView(final Context context) {
      super(context);
      // The theme text color is read before initPaint, which copies it into paintText.
      this.textColor = CoreHelper.getTextColorFromTheme(context);
      initPaint();
   }

   public GalleryImageView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      this.textColor = CoreHelper.getTextColorFromTheme(context);
      initPaint();
   }

   public GalleryImageView(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
      this.textColor = CoreHelper.getTextColorFromTheme(context);
      initPaint();
   }

   private void initPaint() {
      paintText = new Paint();
      paintText.setAntiAlias(true);
      paintText.setTextSize(TEXT_HEIGHT);
      paintText.setTypeface(Typeface.SANS_SERIF);
      paintText.setColor(textColor);
      paintFill = new Paint();
      paintFill.setAntiAlias(true);
      paintFill.setColor(SEMI_TRANSPARENT);
      paintFill.setStyle(Style.FILL);
      paintRectangleBorder = new Paint();
      paintRectangleBorder.setAntiAlias(true);
      paintRectangleBorder.setColor(Color.BLACK);
      paintRectangleBorder.setStyle(Style.STROKE);
      paintRectangleBorder.setStrokeWidth(3);
      paintBorder = new Paint();
      paintBorder.setColor(Color.BLACK);
      paintBorder.setStrokeWidth(Border.DEFAULT.getLineWidth());
      paintBorder.setStyle(Paint.Style.STROKE);
      paintFillEmpty = new Paint();
      paintFillEmpty.setColor(Color.LTGRAY);
      paintFillEmpty.setStyle(Style.FILL);
      paintRead = new Paint();
      paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());
   }

   @Override
   public void onDraw(final Canvas canvas) {
      final String readingOrientationString = CoreHelper
            .getStaticStringParameters(ChallengerViewer.PROPERTY_READING_ORIENTATION, ReadingOrientation.DEFAULT.name());
      ReadingOrientation readingOrientation;
      try {
         // An unknown or malformed stored name falls back to the default orientation, so the draw
         // goes on.
         readingOrientation = ReadingOrientation.valueOf(readingOrientationString);
      } catch (Exception e) {
         readingOrientation = ReadingOrientation.DEFAULT;
      }
      if (item != null) {
         final boolean alreadyReadOverlay = CoreHelper.getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
         // With the overlay on, NORMAL greys pages before readIndex and MANGA greys pages after
         // it; with readIndex 10, page 4 is greyed in NORMAL but page 12 in MANGA.
         if (alreadyReadOverlay && (readingOrientation == ReadingOrientation.NORMAL && this.page < readIndex || readingOrientation == ReadingOrientation.MANGA && this.page > readIndex)) {
            // The page is passed one-based, and the item is drawn at the view's measured size
            // instead of the width and height fields.
            item.draw(canvas, matrix, page + 1, getWidth(), getHeight(), 1f, 0, pagePerRow, ScrollingOrientation.HORIZONTAL, border, paintRead);
         }
         else {
            item.draw(canvas, matrix, page + 1, getWidth(), getHeight(), 1f, 0, pagePerRow, ScrollingOrientation.HORIZONTAL, border, paint);
         }
      }
      else {
         canvas.drawRect(0, 0, width - 1, height - 1, paintFillEmpty);
      }
      // The stroke width is refreshed from the current border on every draw, because setBorder can
      // replace the border after initPaint set the default width.
      paintBorder.setStrokeWidth(border.getLineWidth());
      canvas.drawRect(0, 0, width - 1, height - 1, paintBorder);
      String text;
      if (readingOrientation == ReadingOrientation.NORMAL) {
         if (pagePerRow == 2) {
            // A pair starting at zero-based page 4 reads "5 - 6".
            text = (page + 1) + " - " + (page + 2);
         }
         else {
            if (pagePerRow == 0.5f) {
               // Half pages get the one-based number plus a suffix: an odd index gives "a" and an
               // even index gives "b"; the manga branch below swaps the letters.
               text = new StringBuilder()
                     .append(page + 1)
                     .append(index % 2 == 1 ? "a" : "b")
                     .toString();
            }
            else {
               text = String.valueOf(page + 1);
            }
         }
      }
      else {
         // Manga numbering counts back from the total; with pageCount 20 and page 3 the label is
         // 17, or "17 - 16" for a pair.
         final int effectivePage = pageCount - page;
         if (pagePerRow == 2) {
            text = effectivePage + " - " + (effectivePage - 1);
         }
         else {
            if (pagePerRow == 0.5f) {
               text = new StringBuilder()
                     .append(effectivePage)
                     .append((index % 2 == 1 ? "b" : "a"))
                     .toString();
            }
            else {
               text = String.valueOf(effectivePage);
            }
         }
      }
      paintText.getTextBounds(text, 0, text.length(), textBounds);
      // The text is centered: x leaves equal space on the left and right, and y is the bottom edge
      // of a vertically centered box.
      final int x = (width - textBounds.width()) / 2;
      final int y = (height + textBounds.height()) / 2;
      // The background box reaches ROUND_RECTANGLE_MARGIN px beyond the text bounds on every side.
      drawingBounds.set(x - ROUND_RECTANGLE_MARGIN, y - textBounds.height() - ROUND_RECTANGLE_MARGIN, textBounds.width() + x
            + ROUND_RECTANGLE_MARGIN, y + ROUND_RECTANGLE_MARGIN);
      canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintFill);
      canvas.drawRoundRect(drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, paintRectangleBorder);
      // Subtracting the left and bottom offsets of the bounds turns the box position into a
      // baseline origin, so the glyphs land inside the box.
      canvas.drawText(text, x - textBounds.left, y - textBounds.bottom, paintText);
   }

   /**
    * Setter of the drawable item, scaled to the view size.
    * 
    * @param item
    *           Item value to set.
    */
   public void setDrawableItem(final DrawableItem item) {
      this.item = item;
      if (this.item != null) {
         matrix.reset();
         // Width and height are scaled separately, so the item is stretched to fill the view
         // exactly; setViewSize must already have set the size, or the scale comes out zero.
         final float scaleWidth = (float) width / this.item.getWidth(width, height, ScrollingOrientation.HORIZONTAL);
         final float scaleHeight = (float) height / this.item.getHeight(width, height, ScrollingOrientation.HORIZONTAL);
         matrix.postScale(scaleWidth, scaleHeight);
      }
   }

   public void setPaint(final Paint paint) {
      this.paint = paint;
      if (paint == null) {
         // The greyscale paint copies the caller's bitmap-filtering flag, with filtering off when
         // no paint is given, so read and unread thumbnails are smoothed alike.
         paintRead.setFilterBitmap(false);
      }
      else {
         paintRead.setFilterBitmap(paint.isFilterBitmap());
      }
   }

   public void setViewSize(final int width, final int height) {
      this.width = width;
      this.height = height;
      // The label grows with the cell: a 340 px cell gives 20*340/150 = 45 with integer division.
      paintText.setTextSize(TEXT_HEIGHT * height / 150);
   }

   public void setBorder(final Border border) {
      this.border = border;
   }

   /**
    * @param index
    *           the index to set
    */
   public void setIndex(int index) {
      this.index = index;
   }

   /**
    * @param page
    *           the page to set
    */
   public void setPage(int page) {
      this.page = page;
   }

   /**
    * @param pageCount
    *           the pageCount to set
    */
   public void setPageCount(int pageCount) {
      this.pageCount = pageCount;
   }

   /**
    * @param pagePerRow
    *           the pagePerRow to set
    */
   public void setPagePerRow(float pagePerRow) {
      this.pagePerRow = pagePerRow;
   }

   public void setReadIndex(int readIndex) {
      this.readIndex = readIndex;
   }
}
