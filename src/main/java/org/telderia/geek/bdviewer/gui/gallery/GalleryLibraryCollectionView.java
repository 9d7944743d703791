package org.telderia.geek.bdviewer.gui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.gui.option.AlreadyReadOverlay;
import org.telderia.geek.bdviewer.gui.option.Border;

/**
 * View displayed in the page gallery.
 * 
 */
public final class GalleryLibraryCollectionView extends AppCompatImageView {

    /**
     * TEXT_HEIGHT is the base text size for a 300-pixel-tall view. setViewSize scales it by
     * height/300. It is also the horizontal padding taken from the width available to the name.
     */
    private static final int TEXT_HEIGHT = 20;
    /**
     * Black at alpha 96 of 255, about 38% opaque, so the cover stays visible behind the name
     * label.
     */
    private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);
    private static final int ROUND_RECTANGLE_RADIUS = 12;
    private static final int ROUND_RECTANGLE_MARGIN = 10;

    private final int textColor;
    private int height;
    private int width;
    private Paint paint;
    private Paint paintRead;
    private Matrix matrix;
    private Bitmap item;
    private Paint paintText;
    private Paint paintFill;
    private Paint paintRectangleBorder;
    private Paint paintBorder;
    private Paint paintFillEmpty;
    private String name;
    private final Rect textBounds = new Rect();
    private final RectF drawingBounds = new RectF();
    private boolean read;
    private Border border = Border.DEFAULT;

    public GalleryLibraryCollectionView(Context context) {
        super(context);
        this.textColor = CoreHelper.getTextColorFromTheme(context);
        initPaint();
    }

    public GalleryLibraryCollectionView(Context context, AttributeSet set) {
        super(context, set);
        this.textColor = CoreHelper.getTextColorFromTheme(context);
        initPaint();
    }

    public GalleryLibraryCollectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.textColor = CoreHelper.getTextColorFromTheme(context);
        initPaint();
    }

    /**
     * Every paint is built once here, so onDraw allocates none. Later only paintBorder's stroke
     * width and paintText's size change.
     */
    private void initPaint() {
        this.paintText = new Paint();
        this.paintText.setAntiAlias(true);
        this.paintText.setTextSize(TEXT_HEIGHT);
        this.paintText.setTypeface(Typeface.SANS_SERIF);
        this.paintText.setColor(this.textColor);

        this.paintFill = new Paint();
        this.paintFill.setAntiAlias(true);
        this.paintFill.setColor(SEMI_TRANSPARENT);
        this.paintFill.setStyle(Style.FILL);

        this.paintRectangleBorder = new Paint();
        this.paintRectangleBorder.setAntiAlias(true);
        this.paintRectangleBorder.setColor(Color.BLACK);
        this.paintRectangleBorder.setStyle(Style.STROKE);
        this.paintRectangleBorder.setStrokeWidth(3);

        this.paintBorder = new Paint();
        this.paintBorder.setColor(Color.BLACK);
        this.paintBorder.setStrokeWidth(Border.DEFAULT.getLineWidth());
        this.paintBorder.setStyle(Style.STROKE);

        this.paintFillEmpty = new Paint();
        this.paintFillEmpty.setColor(Color.LTGRAY);
        this.paintFillEmpty.setStyle(Style.FILL);

        // Used instead of the caller's paint when the collection is read and the overlay option is
        // on. setPaint keeps its bitmap filtering in step with that paint.
        this.paintRead = new Paint();
        this.paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.item != null) {
            // The preference is read on every draw, so a change shows on the next redraw without
            // rebuilding the views.
            boolean overlay = CoreHelper.getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
            if ((this.read) && (overlay)) {
                canvas.drawBitmap(this.item, this.matrix, this.paintRead);
            } else {
                canvas.drawBitmap(this.item, this.matrix, this.paint);
            }
        } else {
            // Dessine un cadre vide
            canvas.drawRect(0, 0, this.width - 1, this.height - 1, this.paintFillEmpty);
        }

        // Dessine le nom de la collection si necessaire
        String name = this.name;
        // The frame and the label are drawn only when a name is set; a null name leaves the bare
        // image.
        if (name != null) {
            // The stroke width is reapplied on each draw because setBorder only stores the border.
            this.paintBorder.setStrokeWidth(this.border.getLineWidth());
            canvas.drawRect(0, 0, this.width - 1, this.height - 1, this.paintBorder);
            int nameLength = 0;
            if (name != null) {
                nameLength = name.length();
            }
            this.paintText.getTextBounds(name, 0, nameLength, this.textBounds);
            // Example: width 200 and border width 2 give 200 - 20 - 4 = 176 pixels for the name.
            int maxWidth = this.width - TEXT_HEIGHT - (2 * this.border.getLineWidth());

            // Si la largeur du titre est supérieur à la taille disponible on
            // va le tronquer
            if (this.textBounds.width() > maxWidth) {
                // First guess assumes equal-width characters: 40 characters measuring 300 pixels
                // with 150 available give 20.
                int length = nameLength * maxWidth / this.textBounds.width();
                if (length > 0) {
                    name = name.substring(0, length - 1);
                }
                // Then two characters go per pass, measuring with "..." appended, until it fits or
                // one or no character is left. textBounds ends holding the measure of the shortened
                // text, which the centring below uses.
                do {
                    name = name.substring(0, Math.max(0, name.length() - 2));
                    nameLength = 0;
                    String tmpName = name + "...";
                    if (tmpName != null) {
                        nameLength = tmpName.length();
                    }
                    this.paintText.getTextBounds(tmpName, 0, nameLength, this.textBounds);
                } while ((this.textBounds.width() > maxWidth) && (name.length() > 1));
                name += "...";
            }
            // The label box runs from 30 pixels plus the text height above the bottom edge down to
            // 11 pixels above it. It is widened by ROUND_RECTANGLE_MARGIN on each side of the
            // centred text.
            int startX = (this.width - this.textBounds.width()) / 2;
            this.drawingBounds.set(startX - ROUND_RECTANGLE_MARGIN,
                    this.height - 1 - this.textBounds.height() - 30,
                    this.textBounds.width() + startX + ROUND_RECTANGLE_MARGIN,
                    this.height - 11);

            // Fond du text
            canvas.drawRoundRect(this.drawingBounds, ROUND_RECTANGLE_RADIUS,
                    ROUND_RECTANGLE_RADIUS, this.paintFill);

            // Cadre du text
            canvas.drawRoundRect(this.drawingBounds, ROUND_RECTANGLE_RADIUS,
                    ROUND_RECTANGLE_RADIUS, this.paintRectangleBorder);

            // Traçage du texte
            canvas.drawText(name, startX - this.textBounds.left, this.height - 21
                    - this.textBounds.bottom, this.paintText);
        }
    }

    /**
     * Set the bitmap to draw on the canvas.
     * 
     * @param item
     *            the bitmap
     */
    public void setBitmapItem(Bitmap item) {
        Bitmap oldItem = this.item;
        // The new bitmap is stored before the old one is released, so onDraw never sees a recycled
        // bitmap.
        this.item = item;

        if (this.item != null) {
            // Each axis is scaled on its own to fill the view exactly, without keeping the aspect
            // ratio. Example: 100x150 into 120x180 gives 1.2 on both axes. setViewSize must come
            // first, or the scale is 0.
            float scaleX = this.width / (float) this.item.getWidth();
            float scaleY = this.height / (float) this.item.getHeight();

            this.matrix = new Matrix();

            // Cree la matrice de transformation pour adapter l'image
            this.matrix.postScale(scaleX, scaleY);
        }

        // libere l'ancienne image
        if (oldItem != null) {
            // The view owns the bitmap it is given. The previous one goes back to ImageCache, so
            // callers must not use it after replacing it.
            ImageCache.getInstance().recycleBitmap(oldItem);
        }
    }

    /**
     * Set the paint used to draw the image.
     * 
     * @param paint
     *            the paint to set
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
        if (this.paint == null) {
            // A null paint turns filtering off for greyed covers as well.
            this.paintRead.setFilterBitmap(false);
        } else {
            this.paintRead.setFilterBitmap(this.paint.isFilterBitmap());
        }
    }

    /**
     * Set the view size.
     * 
     * @param width
     *            the width of the view
     * @param height
     *            the height of the view
     */
    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Integer arithmetic: height 180 gives 20 * 180 / 300 = 12.
        this.paintText.setTextSize(TEXT_HEIGHT * height / 300);
    }

    /**
     * Set the read status of the page linked to this view.
     * 
     * @param read
     *            true if the page has been already read
     */
    public void setAlreadyRead(boolean read) {
        this.read = read;
    }

    /**
     * Set the border style for this view.
     * 
     * @param border
     *            the border to set
     */
    public void setBorder(Border border) {
        this.border = border;
    }

    /**
     * Set the name to display in this view.
     * 
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

}
