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
public final class GalleryLibraryComicView extends AppCompatImageView {

	/**
	 * An empty suffix means nothing of the name's end is kept.
	 */
	private static final String EMPTY = "";
	private static final char POINT = '.';
	private static final int TEXT_HEIGHT = 20;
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

	public GalleryLibraryComicView(Context context) {
		super(context);
		this.textColor = CoreHelper.getTextColorFromTheme(context);
		initPaint();
	}

	public GalleryLibraryComicView(Context context, AttributeSet set) {
		super(context, set);
		this.textColor = CoreHelper.getTextColorFromTheme(context);
		initPaint();
	}

	public GalleryLibraryComicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.textColor = CoreHelper.getTextColorFromTheme(context);
		initPaint();
	}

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

		this.paintRead = new Paint();
		this.paintRead.setColorFilter(CoreHelper.getGreyScaleColorFilter());
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Without a bitmap, a light grey box keeps the slot visible. When the item is read and the
		// overlay preference is on, the greyscale paint is used.
		if (this.item != null) {
			boolean overlay = CoreHelper.getStaticBooleanParameters(ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
			if ((this.read) && (overlay)) {
				canvas.drawBitmap(this.item, this.matrix, this.paintRead);
			} else {
				canvas.drawBitmap(this.item, this.matrix, this.paint);
			}
		} else {
			// Dessine un cadre vide
			canvas.drawRect(0, 0, this.width - 1, this.height - 1, paintFillEmpty);
		}

		// Dessine le nom si necessaire
		String name = this.name;
		if (name != null) {
			// Reapplied on each draw because setBorder only stores the border.
			this.paintBorder.setStrokeWidth(this.border.getLineWidth());
			canvas.drawRect(0, 0, this.width - 1, this.height - 1, paintBorder);
			int nameLength = 0;
			if (name != null) {
				nameLength = name.length();
			}
			this.paintText.getTextBounds(name, 0, nameLength, this.textBounds);
			int maxWidth = this.width - TEXT_HEIGHT - (2 * this.border.getLineWidth());

			// Si la largeur du titre est supérieur à la taille disponible on
			// va le tronquer
			if (this.textBounds.width() > maxWidth) {
				// First guess assumes equal-width characters, e.g. 40 characters measuring 300
				// pixels with 150 available give 20.
				int length = nameLength * maxWidth / this.textBounds.width();
				String extension = EMPTY;
				if (length > 0) {
					// On garde l'extension
					int comicNameLength = nameLength;
					// Names over three characters keep their last three as a suffix. If what
					// remains ends with '.', four more join it. Example: "Tome 12.cbz" keeps "
					// 12.cbz" and shortens "Tome". The estimate shrinks by the same counts.
					if (comicNameLength > 3) {
						extension = name.substring(comicNameLength - 3);
						name = name.substring(0, comicNameLength - 3);
						length -= 3;
					}
					comicNameLength = name.length();
					if ((name.charAt(comicNameLength - 1) == POINT) && (comicNameLength > 4)) {
						extension = name.substring(comicNameLength - 4) + extension;
						name = name.substring(0, comicNameLength - 4);
						length -= 4;
					}
					// The estimate cuts the name only when it is shorter than what remains.
					if ((length > 0) && (length < name.length())) {
						name = name.substring(0, length - 1);
					}
				}
				// Two characters go per pass while more than two remain, measuring name, "..." and
				// suffix together. It stops once this fits or two or fewer characters are left. textBounds
				// then holds the width used for centring.
				do {
					if (name.length() > 2) {
						name = name.substring(0, name.length() - 2);
					}
					nameLength = 0;
					String tmpName = name + "..." + extension;
					if (tmpName != null) {
						nameLength = tmpName.length();
					}
					this.paintText.getTextBounds(tmpName, 0, nameLength, this.textBounds);
				} while ((this.textBounds.width() > maxWidth) && (name.length() > 2));
				name += ("..." + extension);
			}
			int startX = (this.width - this.textBounds.width()) / 2;
			// The label box runs from 30 pixels plus the text height above the bottom edge down to
			// 11 pixels above it, with ROUND_RECTANGLE_MARGIN on each side.
			this.drawingBounds.set(startX - ROUND_RECTANGLE_MARGIN, this.height - 1 - this.textBounds.height() - 30, this.textBounds.width() + startX + ROUND_RECTANGLE_MARGIN, this.height - 11);

			// Fond du text
			canvas.drawRoundRect(this.drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, this.paintFill);

			// Cadre du text
			canvas.drawRoundRect(this.drawingBounds, ROUND_RECTANGLE_RADIUS, ROUND_RECTANGLE_RADIUS, this.paintRectangleBorder);

			// Traçage du texte
			canvas.drawText(name, startX, this.height - 21 - this.textBounds.bottom, this.paintText);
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
			// Each axis is scaled on its own to fill the view exactly. setViewSize must come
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
			// A null paint turns filtering off for greyed covers too.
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
		// Integer arithmetic: height 544 gives 20 * 544 / 300 = 36.
		this.paintText.setTextSize(TEXT_HEIGHT * height / 300);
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

	/**
	 * Set the read status of the page linked to this view.
	 * 
	 * @param read
	 *            true if the page has been already read
	 */
	public void setRead(boolean read) {
		// Only takes effect while the already-read overlay preference is on.
		this.read = read;
	}
}
