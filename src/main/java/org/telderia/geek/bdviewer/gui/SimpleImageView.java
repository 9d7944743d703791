package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.action.ActionHelper;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.NextPreviousPageAction;
import org.telderia.geek.bdviewer.gui.action.Switch;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ComicViewDisplay;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.gui.option.ScrollStep;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.option.Velocity;

/**
 * This view is a simple view use to read all comics in a simple way
 * 
 */
public final class SimpleImageView extends AbstractChallengerImageView {

	/** Velocity Thread Service Id */
	private static final String VELOCITY_THREAD_SERVICE_NAME = "Velocity Thread Service"; //$NON-NLS-1$

	/** The thread that manage the decelerating scrolling */
	private BalkingThreadService velocityThreadService = null;

	/**
	 * The action use to go to next - previous page if the user tap on the next or previous comic area
	 */
	private final NextPreviousPageAction nextPreviousPageAction;

	/** The zoom matrix */
	private final float zoomMatrixValues[] = new float[9];

	/**
	 * This is a reused buffer holding the on-screen position of the bitmap's (0,0) after the zoom
	 * transform.
	 */
	private final float[] zoomOrigin = new float[2];

	/**
	 * Create the SimpleImageView.
	 * 
	 * @param context
	 *           the associated context
	 * 
	 */
	public SimpleImageView(Context context, final SharedPreferences sharedPreferences) {
		super(context, ComicViewDisplay.SIMPLE, sharedPreferences);

		final int tapTimeout = CoreHelper.getTapTimeout();
		final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		// Tap areas for next and previous page follow the horizontal layout that
		// getScrollingOrientation reports.
		nextPreviousPageAction = new NextPreviousPageAction(this, tapTimeout, doubleTapTimeout, ScrollingOrientation.HORIZONTAL);

		velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {

		final int action = event.getAction();

		// The action-bar hit test runs only on ACTION_DOWN. Such a touch shows the navigation bar
		// and is consumed, so it is not fed to the page-turn, zoom or press detectors.
		final boolean clickOnActionBar = ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
				&& CoreHelper.onActionBar(event, (Activity) getContext(), viewConfiguration, getViewWidth());

		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && clickOnActionBar) {

			showNavigationBar();

			return true;
		}

		// Until a document is loaded, touches are consumed but no gesture or detector sees them.
		if (!isDocumentLoaded()) {
			return true;
		}

		switch (action & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:

			hideNavigationBar();

			if (velocityTracker == null) {
				/* Retrieve a new VelocityTracker object to watch the velocity of a motion */
				velocityTracker = VelocityTracker.obtain();
			} else {
				/* Reset the velocity tracker */
				velocityTracker.clear();
			}

			/* Add a user's movement to the tracker */
			velocityTracker.addMovement(event);

			/* Cancel previous scroll if running */
			final BalkingThreadService threadElt = velocityThreadService;
			// The field is replaced with a fresh service before the old one is shut down, so a
			// fling pushed later in this gesture by manageVelocity always finds a running
			// executor, while any fling still moving the page is stopped.
			velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
			if (threadElt != null) {
				threadElt.shutdownNow();
			}

			CoreHelper.update(savedMatrix, getViewMatrix());
			start.set(event.getX(), event.getY());
			fingerMode = FINGER_MODE.DRAG;

			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);

			// Pinches with fingers 10 pixels apart or less are ignored. This keeps oldDist, the
			// divisor of the zoom ratio, away from very small values.
			if (oldDist > 10f) {
				CoreHelper.update(savedMatrix, getViewMatrix());
				midPoint(mid, event);
				fingerMode = FINGER_MODE.ZOOM;
			}

			break;

		case MotionEvent.ACTION_POINTER_UP: {
			final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pid = index;

			// The drag restarts from the other of the first two pointers, and savedMatrix is taken
			// again, so lifting one finger of a pinch continues as a drag without a jump.
			start.set(event.getX( ( pid == 0 ) ? 1 : 0 ), event.getY( ( pid == 0 ) ? 1 : 0 ));
			CoreHelper.update(savedMatrix, getViewMatrix());
			fingerMode = FINGER_MODE.DRAG;

		}
			break;
		// A cancelled gesture drops the tracker, so no fling follows it.
		case MotionEvent.ACTION_CANCEL:

			/* Stop scrolling with velocity */
			if (velocityTracker != null) {
				/* Recycle the velocity tracker */
				final VelocityTracker vTracker = velocityTracker;
				velocityTracker = null;
				vTracker.recycle();
			}

			break;

		case MotionEvent.ACTION_UP:
			fingerMode = FINGER_MODE.NONE;
			setInZoom(false);
			float decallageX = 0;
			float decallageY = 0;

			if (moved != null) {
				decallageX = moved.x;
				decallageY = moved.y;
			}
			if (velocityTracker != null) {
				/* Compute the current velocity in pixels per second */
				velocityTracker.computeCurrentVelocity(1000);

				/* Get X & Y velocity */
				float velocityX = velocityTracker.getXVelocity();
				float velocityY = velocityTracker.getYVelocity();

				/* Recycle the velocity tracker */
				final VelocityTracker vTracker = velocityTracker;
				velocityTracker = null;
				vTracker.recycle();

				// The speed threshold uses the velocity before clamping. Clamping is per axis, so
				// a diagonal fling can exceed velocityMax in length.
				final double distance = Math.sqrt(velocityX * velocityX + velocityY * velocityY);

				if (velocity != Velocity.NONE && distance > velocityMin) {
					// For example, velocityX = 5000 with velocityMax = 4000 becomes 4000, and
					// -5000 becomes -4000.
					if (velocityX > velocityMax) {
						velocityX = velocityMax;
					}
					if (velocityX < -velocityMax) {
						velocityX = -velocityMax;
					}
					if (velocityY > velocityMax) {
						velocityY = velocityMax;
					}
					if (velocityY < -velocityMax) {
						velocityY = -velocityMax;
					}

					manageVelocity(decallageX, decallageY, velocityX, velocityY);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (fingerMode == FINGER_MODE.DRAG) {
				final float x = event.getX();
				final float y = event.getY();

				if (ActionHelper.hasMoved(start.x, start.y, x, y)) {
					/* Add a user's movement to the tracker when scrolling */
					if (velocityTracker != null) {
						velocityTracker.addMovement(event);
					}

					moved = scroll(x - start.x, y - start.y, ScrollSource.MANUAL);
				}
			} else if (fingerMode == FINGER_MODE.ZOOM) {
				final float newDist = spacing(event);
				if (newDist > 10f) {
					setInZoom(true);
					final PointF mid2 = new PointF();
					midPoint(mid2, event);
					zoom(newDist, mid2, mid);
				}
			}

		default:
			/* Nothing */
		}

		/* Manage the single tap on the previous / next page */
		if (tapToNextPrevious) {
			nextPreviousPageAction.addMovement(event);
		}

		zoomAction.addMovement(event);
		longPressAction.addMovement(event);
		doublePressAction.addMovement(event);

		ActionRepository.addMovement(event);

		return true;
	}

	/**
	 * Calc the mid point taking care on action bar
	 * 
	 * @param point
	 *           the point to update
	 * @param event
	 *           the associated event
	 */
	private void midPoint(final PointF point, final MotionEvent event) {

		final int pageNumber = getCurrentPage();
		final FittingType fittingType = this.fittingType;

		final int viewWidth = getViewWidth();
		final int viewHeight = getViewHeight();
		final DrawableItem bitmap = getBitmap(pageNumber, true);
		final float currH = getBitmapHeight(bitmap);
		final float currW = getBitmapWidth(bitmap);

		int offsetY = 0;
		int offsetX = 0;

		// A size of -1 means the bitmap size is unknown. In that case no margin is applied.
		if (currH != -1 && currW != -1) {
			switch (fittingType) {
			case FIT_TO_WIDTH: {
				// Vérification si la hauteur de l'image est inférieur à la
				// hauteur de l'écran
				offsetY = (viewHeight - (int) (currH * viewWidth / currW)) / 2;
				if (offsetY >= 0) {
					offsetX = 0;
				} else {
					offsetY = 0;
				}
				break;
			}
			case FIT_TO_HEIGHT:
				// Vérification si la largeur de l'image est inférieur à la
				// largeur de l'écran
				offsetX = (viewWidth - (int) (currW * viewHeight / currH)) / 2;
				if (offsetX >= 0) {
					offsetY = 0;
				} else {
					offsetX = 0;
				}
				break;
			case STRETCH_TO_SCREEN:
			case FIT_TO_SCREEN:

				final float ratio = (float) viewWidth / (float) viewHeight;
				final float currRatio = currW / currH;
				if (currRatio > ratio) {
					// Vérification si la hauteur de l'image est inférieur à la
					// hauteur de l'écran
					offsetY = (viewHeight - (int) (currH * viewWidth / currW)) / 2;
					if (offsetY >= 0) {
						offsetX = 0;
					} else {
						offsetY = 0;
					}

				} else {
					// Vérification si la largeur de l'image est inférieur à la
					// largeur de l'écran
					offsetX = (viewWidth - (int) (currW * viewHeight / currH)) / 2;
					if (offsetX >= 0) {
						offsetY = 0;
					} else {
						offsetX = 0;
					}
				}
				break;
			default:
				break;
			}

		}

		// The letterbox margin is subtracted so the pinch midpoint is measured from the image's
		// drawn corner, not the view's. For example, in FIT_TO_WIDTH with a 1080x1920 view and a
		// 1000x1000 image, the image is drawn 1080 high, so offsetY = (1920 - 1080) / 2 = 420.
		point.set((event.getX(0) + event.getX(1)) / 2 - offsetX, (event.getY(0) + event.getY(1)) / 2 - offsetY);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onImageLoaded(final int pageLoaded) {
		// Loads for pages other than the current one do not trigger a redraw.
		if (getCurrentPage() == pageLoaded) {
			postInvalidate();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#getScrollingOrientation()
	 */
	@Override
	public ScrollingOrientation getScrollingOrientation() {
		return ScrollingOrientation.HORIZONTAL;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopAnimation() {

		/* Stop scrolling with velocity */
		if (velocityTracker != null) {
			/* Recycle the velocity tracker */
			final VelocityTracker vTracker = velocityTracker;
			velocityTracker = null;
			vTracker.recycle();
		}

		/* Cancel previous scroll if running */
		final BalkingThreadService threadElt = velocityThreadService;
		velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
		if (threadElt != null) {
			threadElt.shutdownNow();
		}

		ActionRepository.stop();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(final Canvas canvas) {

		final int pageNumber = getCurrentPage();
		final long delta = deltaBitmap;
		final ScrollingOrientation scrollingOrientation = getScrollingOrientation();
		final FittingType fittingType = this.fittingType;
		final Border border = this.border;
		final int viewWidth = getViewWidth();
		final int viewHeight = getViewHeight();
		int offsetY = 0;

		final DrawableItem bitmap = getBitmap(pageNumber, true);

		final float currH = getBitmapHeight(bitmap);
		final float currW = getBitmapWidth(bitmap);

		if (currH != -1 && currW != -1) {
			switch (fittingType) {
			case FIT_TO_WIDTH:
				// Vérification si la hauteur de l'image est inférieur à la
				// hauteur de l'écran
				offsetY = (viewHeight - (int) (currH * viewWidth / currW)) / 2;
				if (offsetY < 0) {
					offsetY = 0;
				}
				break;
			case FIT_TO_HEIGHT:
				// Vérification si la largeur de l'image est inférieur à la
				// largeur de l'écran
				offsetY = (viewWidth - (int) (currW * viewHeight / currH)) / 2;
				if (offsetY < 0) {
					offsetY = 0;
				}
				break;
			case STRETCH_TO_SCREEN:
			case FIT_TO_SCREEN:
				final float ratio = (float) viewWidth / (float) viewHeight;
				final float currRatio = currW / currH;
				if (currRatio > ratio) {
					// Vérification si la hauteur de l'image est inférieur à la
					// hauteur de l'écran
					offsetY = (viewHeight - (int) (currH * viewWidth / currW)) / 2;
					if (offsetY < 0) {
						offsetY = 0;
					}

				} else {
					// Vérification si la largeur de l'image est inférieur à la
					// largeur de l'écran
					offsetY = (viewWidth - (int) (currW * viewHeight / currH)) / 2;
					if (offsetY < 0) {
						offsetY = 0;
					}
				}
				break;
			default:
				break;
			}
		}

		// drawMatrix is refilled from the view matrix on every frame, so the scale applied inside
		// drawBitmaps does not build up across draws.
		drawBitmaps(canvas, CoreHelper.update(drawMatrix, getViewMatrix()), 0, 0, 0, offsetY, false, pageNumber, scrollingOrientation, delta,
				fittingType, border, viewWidth, viewHeight);
		drawProgressBar(canvas);
		drawComicsTitle(canvas);
		drawPageProgress(canvas);
	}

	/**
	 * Draw bitmaps
	 * 
	 * @param canvas
	 *           the canvas to draw on
	 * @param drawMatrix
	 *           the draw matrix
	 * @param offsetX
	 *           the offset to use in the horizontal direction
	 * @param offsetY
	 *           the offset to use in the vertical direction
	 * @param offsetSwitch
	 *           the offset switch
	 * @param vOffsetY
	 *           vertical offset
	 * @param verticalSide
	 *           true if drawing on vertical side, false otherwise
	 * @param pageNumber
	 *           the page number
	 * @param scrollingOrientation
	 *           the scrolling orientation
	 * @param delta
	 *           the delta
	 * @param fittingType
	 *           the fitting type
	 * @param border
	 *           the border type
	 * @param viewWidth
	 *           the view width
	 * @param viewHeight
	 *           the view height
	 * @return float the offset drawn
	 */
	@Override
	protected float drawBitmaps(final Canvas canvas, final Matrix drawMatrix, final float offsetX, final float offsetY, final int offsetSwitch,
			final float vOffsetY, final boolean verticalSide, final int pageNumber, final ScrollingOrientation scrollingOrientation, final long delta,
			final FittingType fittingType, final Border border, final int viewWidth, final int viewHeight) {

		// Retrieve information
		final int baseIndex = pageNumber + offsetSwitch;
		final DrawableItem bitmap = getBitmap(baseIndex, false);
		final float horizontalFactor = bitmapPerPage.getBitmapDirectory().getBitmapPerPage(baseIndex);

		if (bitmap != null && bitmap.isAvailable()) {

			// Calc global scale
			final float scale = getBitmapScale(viewWidth, viewHeight);

			// Virtual items are drawn with the view matrix unchanged.
			if (!bitmap.isVirtual()) {

				switch (fittingType) {
				case FIT_TO_WIDTH: {
					// Calc scale ratio
					final float scaleRatio = viewWidth / (float) bitmap.getWidth(viewWidth, viewHeight, scrollingOrientation) * scale;
					// Scale
					drawMatrix.preScale(scaleRatio, scaleRatio);
					// Translate in the middle
					drawMatrix.postTranslate(0, vOffsetY + delta);
				}
					break;
				case FIT_TO_HEIGHT: {
					// Calc scale ratio
					final float scaleRatio = viewHeight / (float) bitmap.getHeight(viewWidth, viewHeight, scrollingOrientation) * scale;
					// Scale
					drawMatrix.preScale(scaleRatio, scaleRatio);
					// Translate in the middle
					drawMatrix.postTranslate(vOffsetY + delta, 0);
				}
					break;
				case STRETCH_TO_SCREEN:
				case FIT_TO_SCREEN: {
					final int width = bitmap.getWidth(viewWidth, viewHeight, scrollingOrientation);
					final int height = bitmap.getHeight(viewWidth, viewHeight, scrollingOrientation);
					// Calc scale ratio
					final float ratio = width / (float) height;
					final float screenRatio = viewWidth / (float) viewHeight;
					if (ratio > screenRatio) {
						final float scaleRatio = viewWidth / (float) width * scale;
						// Scale
						drawMatrix.preScale(scaleRatio, scaleRatio);
						// Translate in the middle
						drawMatrix.postTranslate(0, vOffsetY + delta);
					} else {
						final float scaleRatio = viewHeight / (float) height * scale;
						// Scale
						drawMatrix.preScale(scaleRatio, scaleRatio);
						// Translate in the middle
						drawMatrix.postTranslate(vOffsetY + delta, 0);
					}
					break;
				}
				default:
					/* Do nothing */

				}
			}

			// Draw the drawable
			bitmap.draw(canvas, drawMatrix, baseIndex, viewWidth, viewHeight, scale, 0, horizontalFactor, scrollingOrientation, this.border, paint);
			// Test drawable
			if (!bitmap.isAvailable()) {
				// If the item became unavailable while drawing, a reload is started for that
				// index.
				startLoadBitmapTask(baseIndex);
			}

			// Post invalidate
			if (bitmap.inLoading()) {
				// Redraw keeps being requested while the item loads, so its progress shows.
				postInvalidate();
			}
		}

		// This view always reports zero drawn offset.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#checkIndex(int, long)
	 */
	/** {@inheritDoc} */
	@Override
	protected boolean checkIndex(final int index, final long delta) {
		// Do nothing
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#resetDeltaBitmap()
	 */
	/** {@inheritDoc} */
	@Override
	public void resetDeltaBitmap() {
		// Nothing to do
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#getSwitchOffset(org.telderia.geek.bdviewer.gui.action.Switch)
	 */
	/** {@inheritDoc} */
	@Override
	public long getSwitchOffset(final Switch switchType) {
		// No offset to return
		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#setScrollingOrientation(org.telderia.geek.bdviewer.gui.option.ScrollingOrientation)
	 */
	/** {@inheritDoc} */
	@Override
	public int setScrollingOrientation(final ScrollingOrientation orientation) {
		// Nothing to do
		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#getSwitchOffset(org.telderia.geek.bdviewer.gui.action.Switch,
	 *      org.telderia.geek.bdviewer.gui.option.ScrollStep)
	 */
	/** {@inheritDoc} */
	@Override
	public long getSwitchOffset(final Switch switchType, final ScrollStep scrollStep) {
		// No offset to return
		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#getSwitchOffset(org.telderia.geek.bdviewer.gui.action.Switch,
	 *      org.telderia.geek.bdviewer.gui.option.ScrollStep, int)
	 */
	/** {@inheritDoc} */
	@Override
	public long getSwitchOffset(final Switch switchType, final ScrollStep scrollStep, final int offsetStep) {
		// No offset to return
		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#scroll(float, float, ScrollSource)
	 */
	@Override
	public PointF scroll(float decallageX, float decallageY, final ScrollSource source) {
		final int currentPage = getCurrentPage();
		final int viewWidth = getViewWidth();
		final int viewHeight = getViewHeight();
		final DrawableItem bitmap = getBitmap(currentPage, true);
		final int currW = getBitmapWidth(bitmap);
		final int currH = getBitmapHeight(bitmap);
		// Every scroll starts from savedMatrix, the snapshot taken on ACTION_DOWN, so decallageX
		// and decallageY are the total offset since the touch began, not a step since the last
		// event.
		final Matrix m = new Matrix(savedMatrix);
		int availableHeight = viewHeight;
		int availableWidth = viewWidth;

		if (currW != -1 && currH != -1) {
			switch (fittingType) {

			case FIT_TO_WIDTH:
				// The available extent is the image's size on screen at fit scale, capped by the
				// view size. The default case leaves zero room, so scrolling stops at the origin.
				availableHeight = (int) Math.min(currH / (float) currW * viewWidth, viewHeight);
				break;
			case FIT_TO_HEIGHT:
				availableWidth = (int) Math.min(currW / (float) currH * viewHeight, viewWidth);
				break;
			case STRETCH_TO_SCREEN:
			case FIT_TO_SCREEN:

				final float ratio = currW / (float) currH;
				final float screenRatio = viewWidth / (float) viewHeight;
				if (ratio > screenRatio) {
					availableHeight = (int) Math.min(currH / (float) currW * viewWidth, viewHeight);
				} else {
					availableWidth = (int) Math.min(ratio * viewHeight, viewWidth);
				}
				break;
			default:
				availableHeight = 0;
				availableWidth = 0;
			}
		}
		// Own buffers for each call: a fling thread and a new drag may scroll at the same time.
		final float[] scrollMatrixValues = new float[9];
		final float[] scrollOrigin = new float[2];
		m.getValues(scrollMatrixValues);
		scrollOrigin[0] = 0;
		scrollOrigin[1] = 0;
		m.mapPoints(scrollOrigin);

		final int remainingPages = readingOrientation == ReadingOrientation.NORMAL ? getCurrentPage() : ((getPageCount() - getCurrentPage()));
		final int nextPages = readingOrientation == ReadingOrientation.NORMAL ? (getPageCount() - getCurrentPage()) : getCurrentPage();
		if ((source == ScrollSource.MANUAL || source == ScrollSource.ANIMATEDSCROLL)) {
			if (remainingPages < 10) {
				// compareAndSet makes the preload event fire only once while within 10 pages of
				// the start. Velocity scrolls never trigger it.
				if (previousPreloadDone.compareAndSet(false, true)) {
					firePreloadFirstPageEvent();
				}
			}
		}

		if ((source == ScrollSource.MANUAL || source == ScrollSource.ANIMATEDSCROLL)) {
			if (nextPages < 10) {
				if (nextPreloadDone.compareAndSet(false, true)) {
					firePreloadLastPageEvent();
				}
			}
		}

		if (decallageX > 0) {
			// A rightward shift is capped at the gap between the image's left edge and the view's
			// left edge. For example, with scrollOrigin[0] = -300 and decallageX = 500, the shift
			// is cut to 300, so the image's left edge lands at 0.
			decallageX = Math.min(-scrollOrigin[0], decallageX);
		}
		if (decallageX < 0 && currW != -1 && currH != -1) {
			// A leftward shift is capped so the image's right edge, at its current scale, stops at
			// availableWidth rather than moving inside it.
			decallageX = Math.max(-scrollOrigin[0] - getBitmapWidthSizeToScreenSize(currW, currH) * scrollMatrixValues[0] + availableWidth, decallageX);
		}

		if (decallageY > 0) {
			decallageY = Math.min(-scrollOrigin[1], decallageY);
		}
		if (decallageY < 0 && currW != -1 && currH != -1) {
			decallageY = Math.max(-scrollOrigin[1] - getBitmapHeightSizeToScreenSize(currW, currH) * scrollMatrixValues[4] + availableHeight, decallageY);
		}

		// Returning null means nothing moved. The velocity runnable reads this as an edge being
		// reached and stops the fling.
		if (!Thread.currentThread().isInterrupted() && (decallageX != 0 || decallageY != 0)) {
			m.postTranslate(decallageX, decallageY);
			setViewMatrix(m);
			postInvalidate();
			return new PointF(decallageX, decallageY);
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#zoom(float, android.graphics.PointF,
	 *      android.graphics.PointF)
	 */
	@Override
	public void zoom(final float newDist, final PointF newPoint, final PointF oldPoint) {
		final int currentPage = getCurrentPage();
		final int viewWidth = getViewWidth();
		final int viewHeight = getViewHeight();
		final float scale = getBitmapScale(viewWidth, viewHeight);
		final DrawableItem bitmap = getBitmap(currentPage, true);
		final int currW = getBitmapWidth(bitmap);
		final int currH = getBitmapHeight(bitmap);
		zoomMatrix.set(savedMatrix);
		int availableHeight = viewHeight;
		int availableWidth = viewWidth;

		if (currW != -1 && currH != -1) {
			switch (fittingType) {

			case FIT_TO_WIDTH:
				availableHeight = (int) Math.min(currH / (float) currW * viewWidth, viewHeight);
				break;
			case FIT_TO_HEIGHT:
				availableWidth = (int) Math.min(currW / (float) currH * viewHeight, viewWidth);
				break;
			case STRETCH_TO_SCREEN:
			case FIT_TO_SCREEN:

				final float ratio = currW / (float) currH;
				final float screenRatio = viewWidth / (float) viewHeight;
				if (ratio > screenRatio) {
					availableHeight = (int) Math.min(currH / (float) currW * viewWidth, viewHeight);
				} else {
					availableWidth = (int) Math.min(ratio * viewHeight, viewWidth);
				}
				break;
			default:
				availableHeight = 0;
				availableWidth = 0;
			}
		}

		final float[] zoomTempMatrix = new float[9];
		zoomMatrix.getValues(zoomTempMatrix);

		// These are lower bounds for the pinch factor, so the matrix scale times the base scale
		// never drops below 1. For example, with a matrix scale of 2 and scale = 1, the minimum is
		// 0.5, so the result stays at 1 or more.
		final float minZoomW = 1 / (zoomTempMatrix[0] * scale);
		final float minZoomH = 1 / (zoomTempMatrix[4] * scale);

		switch (fittingType) {

		case FIT_TO_WIDTH: {
			final float scaleWidth = Math.max(minZoomW, newDist / oldDist);
			zoomMatrix.postScale(scaleWidth, scaleWidth, newPoint.x, newPoint.y);
		}
			break;
		case FIT_TO_HEIGHT: {
			final float scaleHeight = Math.max(minZoomH, newDist / oldDist);
			zoomMatrix.postScale(scaleHeight, scaleHeight, newPoint.x, newPoint.y);
		}
			break;
		case STRETCH_TO_SCREEN:
		case FIT_TO_SCREEN: {
			if (currW != -1 && currH != -1) {
				final float ratio = currW / (float) currH;
				final float screenRatio = viewWidth / (float) viewHeight;
				if (ratio > screenRatio) {
					final float scaleWidth = Math.max(minZoomW, newDist / oldDist);
					zoomMatrix.postScale(scaleWidth, scaleWidth, newPoint.x, newPoint.y);
				} else {
					final float scaleHeight = Math.max(minZoomH, newDist / oldDist);
					zoomMatrix.postScale(scaleHeight, scaleHeight, newPoint.x, newPoint.y);
				}
			} else {
				final float zoomScale = Math.max(minZoomH, Math.max(minZoomW, newDist / oldDist));
				zoomMatrix.postScale(zoomScale, zoomScale, newPoint.x, newPoint.y);
			}
		}
			break;
		default:
			/* Do nothing */
		}

		// Here x holds the vertical finger shift and y the horizontal one. postTranslate takes
		// them as (y, x), so the image follows the moving midpoint.
		final float x = newPoint.y - oldPoint.y;
		final float y = newPoint.x - oldPoint.x;

		zoomMatrix.postTranslate(y, x);

		zoomMatrix.getValues(zoomMatrixValues);
		zoomOrigin[0] = 0;
		zoomOrigin[1] = 0;
		zoomMatrix.mapPoints(zoomOrigin);

		// A positive origin means a gap at the left or top, so the image is pushed back to 0.
		if (-zoomOrigin[0] < 0) {
			zoomMatrix.postTranslate(-zoomOrigin[0], 0);
		}

		if (-zoomOrigin[1] < 0) {
			zoomMatrix.postTranslate(0, -zoomOrigin[1]);
		}

		if (currW != -1 && currH != -1) {
			final float widthSize = getBitmapWidthSizeToScreenSize((float) currW, (float) currH, viewWidth, viewHeight);
			// If the right or bottom edge has moved inside the available area, the image is
			// shifted back so that edge meets it.
			if (-zoomOrigin[0] - widthSize * zoomMatrixValues[0] + availableWidth > 0) {
				zoomMatrix.postTranslate(-zoomOrigin[0] - widthSize * zoomMatrixValues[0] + availableWidth, 0);
			}

			final float heightSize = getBitmapHeightSizeToScreenSize((float) currW, (float) currH, viewWidth, viewHeight);
			if (-zoomOrigin[1] - heightSize * zoomMatrixValues[4] + availableHeight > 0) {
				zoomMatrix.postTranslate(0, -zoomOrigin[1] - heightSize * zoomMatrixValues[4] + availableHeight);
			}
		}

		setViewMatrix(zoomMatrix);
		fireLayoutChanged();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#manageVelocity(float, float, float, float)
	 */
	@Override
	public void manageVelocity(final float decallageX, final float decallageY, final float velocityX, final float velocityY) {
		/* Test swipe gesture */
		if (isSwipeGestureActivated() && Math.abs(velocityX) > getSwipeVelocityMin() && Math.abs(velocityX) > 2.f * Math.abs(velocityY)) {

			if (velocityX > 0) {
				goToNextPrevious(Switch.PREVIOUS);
			} else {
				goToNextPrevious(Switch.NEXT);
			}
		} else {

			final SimpleImageViewVelocityRunnable runnable = new SimpleImageViewVelocityRunnable(decallageX, decallageY, velocityX, velocityY);

			final BalkingThreadService executor = velocityThreadService;
			// The executor is read once into a local, because pause or a new touch can replace the
			// field from another call.
			if (executor != null) {
				executor.pushTask(runnable);
			}
		}

	}

	/**
	 * A runnable use to simulate the different velocity scrolling
	 * 
	 */
	class SimpleImageViewVelocityRunnable extends BalkableTask {

		/** Scroller used to predict velocity scrolling */
		private Scroller scroller;

		/** X velocity */
		private final float velocityX;

		/** Y velocity */
		private final float velocityY;

		/** Current scroll X */
		private int currentScrollX;

		/** Current scroll Y */
		private int currentScrollY;

		private final float decallageX;
		private final float decallageY;

		/**
		 * Create a new SimpleImageViewVelocityRunnable
		 * 
		 * @param decallageX
		 *           x scroll
		 * @param decallageY
		 *           y scroll
		 * @param velocityX
		 *           x velocity
		 * @param velocityY
		 *           y velocity
		 */
		public SimpleImageViewVelocityRunnable(final float decallageX, final float decallageY, final float velocityX, final float velocityY) {
			this.decallageX = decallageX;
			this.decallageY = decallageY;
			this.velocityX = velocityX;
			this.velocityY = velocityY;
		}

		/**
		 * {@inheritDoc}<br>
		 * Before start, initialise the Scroller matcher to apply the velocity
		 */
		@Override
		public void beforeStart() {
			/* Create new Scroller */
			scroller = new Scroller(SimpleImageView.this.getContext());
			/* Configure the scroller */
			/* fling is concerned than with pull power */
			final float ratio = velocity.getRatio();
			// The user's velocity option scales how far the fling travels.
			final float realVelX = velocityX * ratio;
			final float realVelY = velocityY * ratio;

			// The fling starts from the drag's total offset, and its positions are passed to
			// scroll() as offsets from savedMatrix, so it continues where the finger left off. The
			// bounds are unlimited because scroll() enforces the edges.
			scroller.fling((int) decallageX, (int) decallageY, (int) realVelX, (int) realVelY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
		}

		/**
		 * {@inheritDoc}<br>
		 * While scroll is done, we call the scroll method on the super class on the scroller's position
		 */
		@Override
		public void run() {
			/* While scroller is not terminated */
			while (!Thread.currentThread().isInterrupted() && !scroller.isFinished()) {

				final boolean more = scroller.computeScrollOffset();
				final int scrollX = scroller.getCurrX();
				final int scrollY = scroller.getCurrY();

				/* Do a scroll with the needed movements */
				final int diffX = Math.abs(scrollX - currentScrollX);
				final int diffY = Math.abs(scrollY - currentScrollY);

				currentScrollX = scrollX;
				currentScrollY = scrollY;

				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				// scroll() is called only when the position changed by at least one pixel.
				if (diffX > 0 || diffY > 0) {

					// This runs on the velocity thread and writes the shared moved field that
					// ACTION_UP reads.
					moved = SimpleImageView.this.scroll(scrollX, scrollY, ScrollSource.VELOCITY);

					if (more && moved != null) {
						continue;
					}

					/* Force to finish the scroller because the border is reached */
					scroller.forceFinished(true);
				} else if (more) {
					try {
						// When the scroller has not advanced, a short sleep keeps the loop from
						// spinning.
						Thread.sleep(5);
					} catch (InterruptedException ie) {
						LOG.error("Error while waiting in Simple Image view Velocity Scrolling", ie); //$NON-NLS-1$
						// The interrupt flag is set again so the while condition ends the loop.
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @return a key for the Velocity Task
		 */
		@Override
		public String getKey() {
			// All fling tasks share this key.
			return "Velocity Task"; //$NON-NLS-1$
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#pause()
	 */
	@Override
	public void pause() {
		super.pause();

		/* Cancel previous scroll if running */
		final BalkingThreadService threadElt = velocityThreadService;
		// The executor is replaced rather than only shut down, so a touch after pause can still
		// start a fling.
		velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
		if (threadElt != null) {
			threadElt.shutdownNow();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#resume()
	 */
	@Override
	public void resume() {
		super.resume();

		// A fresh service is created only when none exists or the current one was shut down.
		if (velocityThreadService == null || velocityThreadService.isShutdown()) {
			velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService(VELOCITY_THREAD_SERVICE_NAME);
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.telderia.geek.bdviewer.gui.AbstractChallengerImageView#isVelocityScrolling()
	 */
	@Override
	public boolean isVelocityScrolling() {
		final BalkingThreadService threadElt = velocityThreadService;
		// A fling counts as running only while the current service has a task in progress.
		return threadElt != null && threadElt.isTaskRunning();
	}
}
