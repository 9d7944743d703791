package org.telderia.geek.bdviewer.gui;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import java.io.File;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.SynchronizedDrawableItemArray;
import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.ComicsInfoFormat;
import org.telderia.geek.bdviewer.gui.option.ComicsTitlePosition;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.PageNumberPosition;
import org.telderia.geek.bdviewer.gui.option.ProgressBarSize;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.TitleOnFirstPageOnly;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;

/**
 * Base representation of {@link ChallengerImageView}
 * 
 */
public abstract class AbstractChallengerImageView extends View implements View.OnTouchListener, ChallengerImageListener, LibraryDBListener, ChallengerImageView {

	/**
	 * Black at alpha 96 of 255, about 38% opaque.
	 */
	private static final int SEMI_TRANSPARENT = Color.argb(96, 0, 0, 0);
	/**
	 * Shared by every instance; its color is reset from the theme on each draw.
	 */
	private static final Paint PROGRESS_BAR_PAINT = new Paint();
	
	private Paint paintPageNumberLargeCleanNameText;
	private Paint paintPageNumberSmallCleanNameText;
	private Paint paintPageNumberMediumCleanNameText;
	private Paint paintPageNumberLargePrettyNameText;
	private Paint paintPageNumberSmallPrettyNameText;
	private Paint paintPageNumberMediumPrettyNameText;
	private Paint paintBorder;
	private Paint paintFill;
	private Paint paintFillBlack;
	
	protected boolean showComicsInfo = true;
	protected ComicsInfoFormat comicsInfoFormat = ComicsInfoFormat.DEFAULT;
	protected PageNumberPosition pageNumberPosition = PageNumberPosition.DEFAULT;
	protected ComicsTitlePosition comicsTitlePosition = ComicsTitlePosition.DEFAULT;
	protected boolean comicsTitleOnFirstPageOnly = TitleOnFirstPageOnly.DEFAULT.onlyOnFirstPage();

	/**
	 * Shared scratch bounds for both overlay draw methods, so those methods are not reentrant.
	 */
	private final Rect textBounds = new Rect();
	private final RectF drawingBounds = new RectF();

	protected SynchronizedDrawableItemArray pages = null;
	private SynchronizedDrawableItemArray mini = null;
	
	protected ReadingOrientation readingOrientation = ReadingOrientation.DEFAULT;
	protected FittingType fittingType = FittingType.DEFAULT;
	private ProgressBarSize progressBarSize = ProgressBarSize.DEFAULT;
	/**
	 * Reused on each draw to hold the nine values of the canvas matrix.
	 */
	private final float[] progressBarMatrixValue = new float[9];
	
	protected Paint paint = FILTERED_BITMAP_PAINT;
	
	private boolean isGalleryDisplayed = false;
	
	protected final SharedPreferences preference;
	
	private BalkingThreadService dbThreadService = null;
	private final int textColor;
	
	private final class UpdateCoverTask extends BalkableTask {
		private final String currentFolderPath;
		private final Bitmap cover;
		
		public UpdateCoverTask(String currentFolderPath, Bitmap cover) {
			super();
			this.currentFolderPath = currentFolderPath;
			this.cover = cover;
		}

		@Override
		public void run() {
			// Read once so the null check and the call use the same helper.
			LibraryDBHelper helper = dbHelper;
			if (helper != null) {
				helper.updateComicCover(getContext(), currentFolderPath, cover);
			}
		}

		@Override
		public String getKey() {
			// Tasks are keyed by the comic path the cover belongs to.
			return currentFolderPath;
		}
	}
	
	/**
	 * Convenient method to add a new bitmap to current {@link #pages} list
	 * @param bitmap to set
	 * @return the {@link DrawableItem} kept at this position, or the given one if it was not stored
	 */
	protected DrawableItem setImageBitmap(DrawableItem bitmap, final int pageNumber) {
		// Read the field once so the null check and the set use the same array even if it is
		// replaced meanwhile.
		final SynchronizedDrawableItemArray pages = this.pages;
		
		if (bitmap != null && bitmap.isAvailable() && pages != null) {
			DrawableItem previous = pages.set(bitmap, pageNumber);
			// The loaded event fires only when the given item is the one stored, so an item that
			// was already present does not notify twice.
			if (bitmap == previous) {
				// Notify that this page has been loaded
				fireImageLoaded(pageNumber);
			}
			// From here on, bitmap is the item that the array keeps at this position. That may be
			// an earlier item rather than the one passed in, and the cover and return value use
			// it.
			bitmap = previous;
		}
		
		// Update cover data
		if (((readingOrientation == ReadingOrientation.NORMAL && isFirstPage())
				|| (readingOrientation != ReadingOrientation.NORMAL && isLastPage()))
				&& bitmap != null
				&& bitmap.isCacheable()
				&& isDocumentLoaded()) {
			Bitmap cover = bitmap.getBitmapToCache();
			if (cover != null && !cover.isRecycled()) {
				String currentComicFile = preference.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null);
				String currentFolderPath = preference.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, null);
				// With an archive name the key becomes folder plus file, e.g. "/comics" and
				// "a.cbz" give "/comics/a.cbz". A folder already ending with the separator does
				// not get a second one.
				if (currentComicFile != null) {
					StringBuilder file = new StringBuilder();
					file.append(currentFolderPath);
					if (!currentFolderPath.endsWith(File.separator)) {
						file.append(File.separator);
					}
					file.append(currentComicFile);
					currentFolderPath = file.toString();
				}
				// Update data using thread
				BalkableTask task = new UpdateCoverTask(currentFolderPath, cover);
				final BalkingThreadService dbThreadService = this.dbThreadService;
				// Without a running service the cover update is dropped; nothing retries it.
				if (dbThreadService != null && !dbThreadService.isShutdown()) {
					dbThreadService.pushTask(task);
				}
			}
		}
		return bitmap;
	}

	
	@Override
	public DrawableItem getBitmap(final int position, final boolean doreadMissingBitmap) {
		final SynchronizedDrawableItemArray pages = this.pages;
		DrawableItem result = null;
		
		// Try to read bitmap
		if (pages != null) { 
			result = pages.get(position);
		}
		
		// If not available, read mini
		boolean isMiniRead = result != null && !result.isAvailable();
		// With no mini array the page-array entry is returned as is, even if unusable.
		if ((result == null || isMiniRead) && mini != null) {
			result = getMini(position);
			
			if (result != null && result.isAvailable()) {
				// A usable mini is shown for now, and a full load starts only when the slot had an
				// unusable item. An empty slot with a usable mini starts no load.
				if (isMiniRead && doreadMissingBitmap) {
					startLoadBitmapTask(position);
				}
				
			} else {
				// No usable mini: read the image in current thread if asked to
				if (doreadMissingBitmap) {
					DrawableItem bitmap = null;
					
					// Synchronous read on the calling thread, tried at most 5 times. If all fail,
					// null goes to setImageBitmap, which stores nothing.
					for (int index = 0; index < 5; index++) {
						bitmap = readBitmap(position, false);
						if (bitmap != null) {
							break;
						}
					}
					result = setImageBitmap(bitmap, position);
					
				} else {
					// Without synchronous reading the result may be null or an unusable mini until
					// the background load completes.
					startLoadBitmapTask(position);
				}
			}
		}
		
		return result;
	}
		

	private void initPaint() {
		// Text sizes scale with the shorter view side in thousandths. A 1080-pixel side with font
		// size 30 gives about 32. The paints must be rebuilt when the view size changes.
		int textSize = Math.min(getViewHeight(), getViewWidth());
		
		paintPageNumberSmallPrettyNameText = new Paint();
		paintPageNumberSmallPrettyNameText.setAntiAlias(true);
		paintPageNumberSmallPrettyNameText.setTextSize(textSize * ComicsInfoFormat.SMALL.getFontSize() / 1000);
		paintPageNumberSmallPrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberSmallPrettyNameText.setColor(textColor);

		paintPageNumberMediumPrettyNameText = new Paint();
		paintPageNumberMediumPrettyNameText.setAntiAlias(true);
		paintPageNumberMediumPrettyNameText.setTextSize(textSize * ComicsInfoFormat.MEDIUM.getFontSize() / 1000);
		paintPageNumberMediumPrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberMediumPrettyNameText.setColor(textColor);

		paintPageNumberLargePrettyNameText = new Paint();
		paintPageNumberLargePrettyNameText.setAntiAlias(true);
		paintPageNumberLargePrettyNameText.setTextSize(textSize * ComicsInfoFormat.LARGE.getFontSize() / 1000);
		paintPageNumberLargePrettyNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberLargePrettyNameText.setColor(textColor);

		paintPageNumberSmallCleanNameText = new Paint();
		paintPageNumberSmallCleanNameText.setAntiAlias(true);
		paintPageNumberSmallCleanNameText.setTextSize(textSize * ComicsInfoFormat.SMALL.getFontSize() / 1000);
		paintPageNumberSmallCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberSmallCleanNameText.setColor(textColor);

		paintPageNumberMediumCleanNameText = new Paint();
		paintPageNumberMediumCleanNameText.setAntiAlias(true);
		paintPageNumberMediumCleanNameText.setTextSize(textSize * ComicsInfoFormat.MEDIUM.getFontSize() / 1000);
		paintPageNumberMediumCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberMediumCleanNameText.setColor(textColor);

		paintPageNumberLargeCleanNameText = new Paint();
		paintPageNumberLargeCleanNameText.setAntiAlias(true);
		paintPageNumberLargeCleanNameText.setTextSize(textSize * ComicsInfoFormat.LARGE.getFontSize() / 1000);
		paintPageNumberLargeCleanNameText.setTypeface(Typeface.SANS_SERIF);
		paintPageNumberLargeCleanNameText.setColor(textColor);
		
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
		paintBorder.setStrokeWidth(3f);
	}

	
	/**
	 * Utility method to draw the comics title in UI
	 * @param canvas to draw
	 */
	protected void drawComicsTitle(final Canvas canvas) {
		// A font size of zero or less disables the overlay, like NONE or a hidden info setting.
		if (!showComicsInfo
				|| !isDocumentLoaded()
				|| comicsInfoFormat.getFontSize() <= 0
				|| isGalleryDisplayed
				|| comicsTitlePosition == ComicsTitlePosition.NONE
				|| (comicsTitleOnFirstPageOnly &&
						!isFirstPage())) {
			return;
		}

		Paint currentPaint = null;
		switch (comicsInfoFormat) {
		case SMALL:
		case SMALL_BORDERLESS:
			currentPaint = paintPageNumberSmallPrettyNameText;
			break;
		case MEDIUM:
		case MEDIUM_BORDERLESS:
			currentPaint = paintPageNumberMediumPrettyNameText;
			break;
		case LARGE:
		case LARGE_BORDERLESS:
			currentPaint = paintPageNumberLargePrettyNameText;
			break;

		case SMALL_CLEAN:
			currentPaint = paintPageNumberSmallCleanNameText;
			break;
		case MEDIUM_CLEAN:
			currentPaint = paintPageNumberMediumCleanNameText;
			break;
		case LARGE_CLEAN:
			currentPaint = paintPageNumberLargeCleanNameText;
			break;

		default:
			break;
		}

		final int screenWidth = getViewWidth();
		final int screenHeight = getViewHeight();

		String message = getCurrentComicTitle();
		if (message == null) {
			message = "";
		}

		// Compute text size
		final int textLenght = message.length();
		if (currentPaint != null) {
			currentPaint.getTextBounds(message, 0, textLenght, textBounds);
		}
		
		final boolean isClean = comicsInfoFormat.isClean();
		final boolean isBorderless = comicsInfoFormat.isBorderless(); 

		// Compute X position
		final int textWidth = textBounds.width();
		int x;
		switch (comicsTitlePosition) {
		case TOP_CENTER:
		case BOTTOM_CENTER:
			x = (screenWidth - textWidth) / 2;
			break;
		case TOP_LEFT:
		case BOTTOM_LEFT:
			if (isClean) {
				// Clean text sits 10 px from the edge, others 40 px. The clean box grows 10 px
				// around the text and so touches the edge; the rounded box grows 20 px and leaves
				// a 20 px gap.
				x = 10;
			} else {
				x = 40;
			}
			break;
		case TOP_RIGHT:
		case BOTTOM_RIGHT:
			if (isClean) {
				x = screenWidth - textWidth - 10;
			} else {
				x = screenWidth - textWidth - 40;
			}
			break;
		default:
			// Nothing to do
			x = 0;
			break;
		}

		// Compute Y position
		final int textHeight = textBounds.height();
		int y = 0;
		switch (comicsTitlePosition) {
		case TOP_CENTER:
		case TOP_LEFT:
		case TOP_RIGHT:
			if (isClean) {
				y = 10;
			} else {
				y = 40;
			}
			break;

		case BOTTOM_CENTER:
		case BOTTOM_LEFT:
		case BOTTOM_RIGHT:
			if (isClean) {
				y = screenHeight - 10 - textHeight;
			} else {
				y = screenHeight - 40 - textHeight;
			}
			break;
			
		default:
			// Nothing to do
			break;
		}

		// Draw text
		if (isClean) {
			if (!isBorderless) {
				drawingBounds.set(x - 10, y - 10, x + textWidth + 10, y + textHeight + 10);
				canvas.drawRect(drawingBounds, paintFillBlack);
			}
		} else {
			if (!isBorderless) {
				drawingBounds.set(x - 20, y - 20, x + textWidth + 20, y + textHeight + 20);
				canvas.drawRoundRect(drawingBounds, 12.0f, 12.0f, paintFill);
				canvas.drawRoundRect(drawingBounds, 12.0f, 12.0f, paintBorder);
			}
		}
		// drawText takes the baseline, so shifting by the bounds' left and bottom puts the text's
		// measured box exactly at (x, y) to (x + textWidth, y + textHeight).
		canvas.drawText(message, x - textBounds.left, y + textHeight - textBounds.bottom, currentPaint);
	}
	
	
	/**
	 * Utility method to draw the current page number in UI
	 * @param canvas to draw
	 */
	protected void drawPageProgress(final Canvas canvas) {
		if (!showComicsInfo
				|| !isDocumentLoaded()
				|| comicsInfoFormat.getFontSize() <= 0
				|| isGalleryDisplayed
				|| pageNumberPosition == PageNumberPosition.NONE) {
			return;
		}

		Paint currentPaint = null;
		switch (comicsInfoFormat) {
		case SMALL:
		case SMALL_BORDERLESS:
			currentPaint = paintPageNumberSmallPrettyNameText;
			break;
		case MEDIUM:
		case MEDIUM_BORDERLESS:
			currentPaint = paintPageNumberMediumPrettyNameText;
			break;
		case LARGE:
		case LARGE_BORDERLESS:
			currentPaint = paintPageNumberLargePrettyNameText;
			break;

		case SMALL_CLEAN:
			currentPaint = paintPageNumberSmallCleanNameText;
			break;
		case MEDIUM_CLEAN:
			currentPaint = paintPageNumberMediumCleanNameText;
			break;
		case LARGE_CLEAN:
			currentPaint = paintPageNumberLargeCleanNameText;
			break;

		default:
			break;
		}

		final int screenWidth = getViewWidth();
		final int screenHeight = getViewHeight();

		int currentPage = getCurrentPage();
		final int pageCount = getPageCount();
		if (getReadingOrientation() == ReadingOrientation.NORMAL) {
			currentPage = currentPage + 1;
		} else {
			// currentPage is zero-based. With 10 pages in reversed orientation, index 9 shows "1 /
			// 10" and index 0 shows "10 / 10".
			currentPage = pageCount - currentPage;
		}
		
		String message = currentPage + " / " + pageCount;

		// Compute text size
		final int textLenght = message.length();
		if (currentPaint != null) {
			currentPaint.getTextBounds(message, 0, textLenght, textBounds);
		}
		
		final boolean isClean = comicsInfoFormat.isClean();
		final boolean isBorderless = comicsInfoFormat.isBorderless(); 

		// Compute X position
		final int textWidth = textBounds.width();
		int x;
		switch (pageNumberPosition) {
		case TOP_CENTER:
		case BOTTOM_CENTER:
			x = (screenWidth - textWidth) / 2;
			break;
		case TOP_LEFT:
		case BOTTOM_LEFT:
			if (isClean) {
				x = 10;
			} else {
				x = 40;
			}
			break;
		case TOP_RIGHT:
		case BOTTOM_RIGHT:
			if (isClean) {
				x = screenWidth - textWidth - 10;
			} else {
				x = screenWidth - textWidth - 40;
			}
			break;
		default:
			// Nothing to do
			x = 0;
			break;
		}

		// Compute Y position
		final int textHeight = textBounds.height();
		int y = 0;
		switch (pageNumberPosition) {
		case TOP_CENTER:
		case TOP_LEFT:
		case TOP_RIGHT:
			if (isClean) {
				y = 10;
			} else {
				y = 40;
			}
			break;

		case BOTTOM_CENTER:
		case BOTTOM_LEFT:
		case BOTTOM_RIGHT:
			if (isClean) {
				y = screenHeight - 10 - textHeight;
			} else {
				y = screenHeight - 40 - textHeight;
			}
			break;
			
		default:
			// Nothing to do
			break;
		}

		// Draw text
		if (isClean) {
			if (!isBorderless) {
				drawingBounds.set(x - 10, y - 10, x + textWidth + 10, y + textHeight + 10);
				canvas.drawRect(drawingBounds, paintFillBlack);
			}
		} else {
			if (!isBorderless) {
				drawingBounds.set(x - 20, y - 20, x + textWidth + 20, y + textHeight + 20);
				canvas.drawRoundRect(drawingBounds, 12.0f, 12.0f, paintFill);
				canvas.drawRoundRect(drawingBounds, 12.0f, 12.0f, paintBorder);
			}
		}
		canvas.drawText(message, x - textBounds.left, y + textHeight - textBounds.bottom, currentPaint);
	}
	
	
	/**
	 * Method to draw the progression of bitmap load task
	 * @param canvas where to draw the bar
	 */
	protected void drawProgressBar(final Canvas canvas) {
		int size = 0;
		if (mini != null) {
			size = mini.getSize();
		}
		
		// Nothing is drawn without minis or once every mini is loaded.
		if (size > 0) {
			// Get current tasks progression
			int current = 0;
			if (mini != null) {
				current = mini.getNonNullItemCount();
			}
			
			if (current != size) {
				// Get transformation matrix
				canvas.getMatrix().getValues(progressBarMatrixValue);
				
				// Update progress bar paint
				PROGRESS_BAR_PAINT.setColor(CoreHelper.getTextColorFromTheme(getContext(), 111));
				
				// Compute current size
				int viewHeight = canvas.getHeight();
				// The bar is progressBarSize tall along the bottom edge (the size is truncated to
				// int), scaled by the canvas matrix.
				float yPos = progressBarMatrixValue[Matrix.MSCALE_Y] * (viewHeight - (int)this.progressBarSize.getSize());
				// The width is proportional to loaded minis. With 25 of 100 loaded on a 1000 px
				// canvas at scale 1, the bar ends at x = 250.
				float xEnd = canvas.getWidth() * current * progressBarMatrixValue[Matrix.MSCALE_X] / ((float)size);
				float yEnd = progressBarMatrixValue[Matrix.MSCALE_Y] * viewHeight;
				
				// Draw current progression
				canvas.drawRect(0, yPos, xEnd, yEnd, PROGRESS_BAR_PAINT);
			}
		}
	}
	
	
	/**
	 * @param bitmapWidth
	 * @param bitmapHeight
	 * @return the height size of bitmap on the screen 
	 */
	protected float getBitmapHeightSizeToScreenSize(float bitmapWidth, float bitmapHeight) {
		return getBitmapHeightSizeToScreenSize(bitmapWidth, bitmapHeight, getViewWidth(), getViewHeight());
	}

	
	/**
	 * @param bitmapWidth
	 * @param bitmapHeight
	 * @param viewWidth
	 * @param viewHeight
	 * @return the height size of bitmap on the screen 
	 */
	protected float getBitmapHeightSizeToScreenSize(float bitmapWidth, float bitmapHeight, int viewWidth, int viewHeight) {
		// A bitmap relatively wider than the view is width-bound. For 800x1200 on 1080x1920, 0.667
		// > 0.5625, so height is scale*1200*1080/800 = scale*1620.
		double bitmapRatio = bitmapWidth / bitmapHeight;
		double viewRatio = viewWidth/((float)viewHeight);

		switch (fittingType) {
		case FIT_TO_WIDTH:
			// Fitting is done with the width, compute the height on the screen
			float scaleWidth = getBitmapScale(viewWidth, viewHeight);
			return scaleWidth * bitmapHeight * viewWidth / (float)bitmapWidth;
		case FIT_TO_HEIGHT:
			// Fitting is done with the height, compute the height on the screen
			float scale = getBitmapScale(viewWidth, viewHeight);
			return scale * viewHeight;
		case STRETCH_TO_SCREEN:
		case FIT_TO_SCREEN:
			if (bitmapRatio > viewRatio) {
				// Fitting is done with the width, compute the height
				float scaleHeightWidth = getBitmapScale(viewWidth, viewHeight);
				return scaleHeightWidth * bitmapHeight * viewWidth / (float)bitmapWidth;
			} else {
				// Fitting is done with the height, compute the height
				float scaleHeight = getBitmapScale(viewWidth, viewHeight);
				return scaleHeight * viewHeight;
			}
		}
		
		// Fitting types not listed here give 0.
		return 0;
	}
	
	
	/**
	 * @param bitmapWidth
	 * @param bitmapHeight
	 * @return the width size of bitmap on the screen 
	 */
	protected float getBitmapWidthSizeToScreenSize(float bitmapWidth, float bitmapHeight) {
		return getBitmapWidthSizeToScreenSize(bitmapWidth, bitmapHeight, getViewWidth(), getViewHeight());
	}

	
	/**
	 * @param bitmapWidth
	 * @param bitmapHeight
	 * @param viewWidth
	 * @param viewHeight
	 * @return the width size of bitmap on the screen 
	 */
	protected float getBitmapWidthSizeToScreenSize(float bitmapWidth, float bitmapHeight, int viewWidth, int viewHeight) {
		// Same width-or-height decision as the height computation. A zero height yields an
		// infinite or NaN ratio, not an exception.
		double bitmapRatio = bitmapWidth / bitmapHeight;
		double viewRatio = viewWidth/((float)viewHeight);

		switch (fittingType) {
		case FIT_TO_WIDTH:
			// Fitting is done with the width
			float scaleWidth = getBitmapScale(viewWidth, viewHeight);
			return viewWidth * scaleWidth;
			
		case FIT_TO_HEIGHT:
			// Fitting is done with the height, compute the width
			float scaleHeight = getBitmapScale(viewWidth, viewHeight);
			return bitmapWidth * scaleHeight * viewHeight / (float)bitmapHeight;
			
		case STRETCH_TO_SCREEN:
		case FIT_TO_SCREEN:
			if (bitmapRatio > viewRatio) {
				// Fitting is done with the width
				float screenScaleWidth = getBitmapScale(viewWidth, viewHeight);
				return viewWidth * screenScaleWidth;
			} else {
				// Fitting is done with the height, compute the width
				float screenScaleHeight = getBitmapScale(viewWidth, viewHeight);
				return bitmapWidth * screenScaleHeight * viewHeight / (float)bitmapHeight;
			}
		}
		
		// Fitting types not listed here give 0.
		return 0;
	}
	
	
	@Override
	public boolean isCurrentImageCourte() {
		return isImageCourte(getCurrentPage());
	}
	

	@Override
	public boolean isImageCourte(int position) {
		// A fresh buffer per call holds the current view matrix.
		float[] mu = new float[9];
		getViewMatrix().getValues(mu);
		return isImageCourte(position, mu);
	}
	
	
	public boolean isImageCourte(int position, float[] values) {
		// Passing true may read the page synchronously on the calling thread when neither page nor
		// mini is usable.
		final DrawableItem bitmap = getBitmap(position, true);
		return isImageCourte(bitmap, values);
	}
}
