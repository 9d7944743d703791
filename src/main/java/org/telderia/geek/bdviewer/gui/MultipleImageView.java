/*
 * Renders every page of a document as one continuous strip along a vertical or horizontal axis and
 * moves it with drags, pinches and flings. The view matrix plus the long deltaBitmap give the
 * current page's leading edge; onDraw lays out the neighbouring pages from that edge, drawBitmaps
 * fits and draws each one, and a ComputeCurrentIndexTask passes the frame's page index and offset
 * to updateIndex. Touch handling copies the view matrix into savedMatrix when a gesture starts,
 * and scroll and zoom rebuild the view matrix from that copy, so their arguments are totals since
 * the gesture began. Scroll clamps the strip at its first and last pages and raises a first-page
 * or last-page event, which is swapped when the reading orientation is not NORMAL and guarded by a
 * compareAndSet flag. Flings run MultipleImageViewVelocityRunnable on a balking thread service,
 * and whenever this class shuts a service down it first stores a fresh one in the field.
 */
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
import android.widget.Scroller;

import java.util.concurrent.ExecutorService;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;
import org.telderia.geek.bdviewer.gui.action.ActionHelper;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.action.AnimatedScrollerAction;
import org.telderia.geek.bdviewer.gui.action.AutoScrollerAction;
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
 * Multi-page display mode (ComicViewDisplay.MULTI): pages follow each other along
 * scrollingOrientation, and only the current page's position is stored, as the view matrix
 * translation plus deltaBitmap. Every other page's position is derived at draw time by adding the
 * scaled lengths of the pages in between.
 */
public final class MultipleImageView extends AbstractChallengerImageView {

	// constantes
	private static final String VELOCITY_THREAD_SERVICE_NAME = "Velocity Thread Service";
	/**
	 * Thread names passed to ThreadHelper; the same names are reused each time a service is
	 * swapped for a fresh one in onTouch, stopAnimation, pause or resume.
	 */
	private static final String COMPUTE_INDEX_THREAD_SERVICE_NAME = "Compute Current Index Service";

	/**
	 * onImageLoaded repaints only when the loaded page is within one page of the current one. With
	 * current page 5, pages 4, 5 and 6 trigger a repaint, but page 7 does not, since |5 - 7| = 2
	 * is not below 2.
	 */
	private static final int LIMIT_PAGE_OFFSET_TO_REFRESH = 2;

	/**
	 * Compared with testRemaining in scroll, which is the view end minus the last page's trailing
	 * edge. The next-volume event fires once that edge is less than 10 px past the view end: a
	 * trailing edge at 805 in an 800 px view gives -5, which is above -10.
	 */
	private static final int MINIMUM_DELTA_TO_GO_NEXT_VOLUME = -10;
	/**
	 * Compared with testRemaining on the first pages, which is minus the first page's leading
	 * edge. The previous-volume event fires once that edge is less than 5 px before 0: an edge at
	 * -3 gives 3, which is below 5.
	 */
	private static final int MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME = 5;

	// cache
	private final float[] switchOffsetMatrixValues = new float[9];

	/**
	 * Scratch arrays reused by zoom on every call: the matrix values after scaling, and two mapped
	 * points, with the leading corner in [0],[1] and the far corner in [2],[3].
	 */
	private final float[] zoomMatrixValues = new float[9];
	private final float[] zoomOriginAndExtrem = new float[4];

	/**
	 * Axis of the strip. VERTICAL makes page lengths, offsets and clamps use Y and heights; any
	 * other value uses X and widths. It is changed through setScrollingOrientation, which also
	 * persists it.
	 */
	private ScrollingOrientation scrollingOrientation = ScrollingOrientation.DEFAULT;

	/**
	 * Runs flings. It is replaced by a new instance before the old one is shut down, so
	 * manageVelocity and isVelocityScrolling read the new instance rather than a shut-down one.
	 */
	private BalkingThreadService velocityThreadService = null;
	/**
	 * Runs the ComputeCurrentIndexTask instances submitted by onDraw; it is swapped the same way
	 * as the velocity service.
	 */
	private ExecutorService computeIndexThreadService = null;

	/**
	 * Both services are created here, so onDraw and manageVelocity can use them before any resume.
	 */
	public MultipleImageView(final Context context, final SharedPreferences preference) {
		super(context, ComicViewDisplay.MULTI, preference);
		this.velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService
				(VELOCITY_THREAD_SERVICE_NAME);
		this.computeIndexThreadService =
				ThreadHelper.createLowPrioritySingleThreadExecutorService(COMPUTE_INDEX_THREAD_SERVICE_NAME);
	}

	/**
	 * Moves the strip by (decallageX, decallageY) measured from savedMatrix, not from the current
	 * view matrix, and clamps the move at the strip ends and on the cross axis. Returns the offset
	 * applied, or null when nothing moved or when a volume event was fired instead. Only MANUAL
	 * and ANIMATEDSCROLL sources may fire preload or volume events; other sources, such as
	 * VELOCITY, are only clamped.
	 */
	@Override
	public PointF scroll(final float decallageX, final float decallageY, final ScrollSource scrollSource) {
		// Own buffers for each call: a fling thread and a new drag may scroll at the same time.
		final float[] scrollMatrixValues = new float[9];
		final float[] scrollOriginAndExtrem = new float[4];

		// Shared state is read once into locals, so the whole computation uses one consistent set
		// of values even though scroll is called both from touch handling and from the velocity
		// task's thread.
		final int tempPageIndex = getCurrentPage();
		final long tempDeltaBitmap = this.deltaBitmap;
		final int tempPageCount = getPageCount();
		final int viewWidth = getViewWidth();
		final int viewHeight = getViewHeight();

		// getBitmapScale is the zoom applied on top of the fitted page size; it scales the far
		// corner of the content frame below.
		final float scale = getBitmapScale(viewWidth, viewHeight);
		float finalDecallageX = decallageX;
		float finalDecallageY = decallageY;

		// Working on a copy of savedMatrix makes the arguments total displacements since the
		// gesture anchor. Two MOVE events at +30 px and then +50 px give a final translation of
		// +50 from the anchor, not +80.
		final Matrix drawMatrix = new Matrix(this.savedMatrix);

		drawMatrix.getValues(scrollMatrixValues);
		scrollOriginAndExtrem[0] = 0.0f;
		scrollOriginAndExtrem[1] = 0.0f;
		scrollOriginAndExtrem[2] = viewWidth * scale;
		scrollOriginAndExtrem[3] = viewHeight * scale;
		// After mapping, [0],[1] hold where the matrix puts the origin (its translation), and
		// [2],[3] hold where it puts the scaled view-sized corner. The cross-axis clamps at the
		// end keep this frame covering the view.
		drawMatrix.mapPoints(scrollOriginAndExtrem);

		// Pages left before and after the current one in reading order; the two counts swap when
		// the reading orientation is not NORMAL. Example: 40 pages at index 35 in NORMAL gives
		// pageBefore 35 and pageAfter 5.
		final int pageBefore = this.readingOrientation == ReadingOrientation.NORMAL ? tempPageIndex :
							   tempPageCount - tempPageIndex;
		final int pageAfter = this.readingOrientation == ReadingOrientation.NORMAL ? tempPageCount - tempPageIndex :
							  tempPageIndex;

		// verifier si les bitmap ont assez de pages
		if (((scrollSource == ScrollSource.MANUAL) || (scrollSource == ScrollSource.ANIMATEDSCROLL))
			&& (pageBefore < 10) && this.previousPreloadDone.compareAndSet(false, true)) {
			// Reached when fewer than 10 pages remain on that side and compareAndSet flips the
			// flag. Later scrolls skip the event while the flag stays true. With pageAfter 5 from
			// the example above, firePreloadLastPageEvent is raised instead.
			firePreloadFirstPageEvent();
		}

		if (((scrollSource == ScrollSource.MANUAL) || (scrollSource == ScrollSource.ANIMATEDSCROLL))
			&& (pageAfter < 10) && this.nextPreloadDone.compareAndSet(false, true)) {
			firePreloadLastPageEvent();
		}

		// Without the current page's drawable nothing can be measured, so the method falls through
		// to the end and returns null without moving anything.
		DrawableItem bitmap = getBitmap(tempPageIndex, true);

		if (null != bitmap) {
			if (this.scrollingOrientation == ScrollingOrientation.VERTICAL) {

				// Scale of the saved matrix along the scroll axis. It multiplies each page's
				// fitted screen length to give the page's current on-screen length.
				final float scaleY = scrollMatrixValues[Matrix.MSCALE_Y];

				// When isImageCourte is false, only the current page is checked: the start clamp
				// applies if it is the first page, and the end clamp if it is the last page. When
				// it is true, the pages nearest each end are measured in the else branch.
				if (!isImageCourte(bitmap, scrollMatrixValues)) {

					if (isFirstPage(tempPageIndex) && (finalDecallageY > 0)) {

						// Minus the current page's leading edge (translation plus deltaBitmap),
						// which is how far that edge may still travel forward. An edge at -100
						// gives 100, so a drag of +150 is cut to +100 and the first page stops
						// flush with the view start. An edge at -3 gives 3, below 5, so a manual
						// drag fires the previous-volume event instead.
						final float testRemaining = -scrollOriginAndExtrem[1] - tempDeltaBitmap;

						if (((scrollSource == ScrollSource.MANUAL) || (scrollSource == ScrollSource.ANIMATEDSCROLL))
							&& (testRemaining < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME)
							&& this.previousActionDone.compareAndSet(false, true)) {

							if (this.readingOrientation == ReadingOrientation.NORMAL) {
								fireFirstPageEvent();
							} else {
								fireLastPageEvent();
							}

							// Returning null leaves the view matrix untouched; the touch code
							// stores it in moved, and the velocity loop stops on it.
							return null;
						}
						finalDecallageY = Math.min(testRemaining, finalDecallageY);
					}

					if (isLastPage(tempPageIndex) && (finalDecallageY < 0)) {

						// If getBitmapWidth or getBitmapHeight reports -1, this clamp is skipped
						// and the drag goes through unclamped.
						final float currentBitmapX = getBitmapWidth(bitmap);
						final float currentBitmapY = getBitmapHeight(bitmap);

						if ((currentBitmapX != -1) && (currentBitmapY != -1)) {

							final float currentBitmapTotalY = scaleY
															  * getBitmapHeightSizeToScreenSize(currentBitmapX,
																	   currentBitmapY,
																	   viewWidth,
																	   viewHeight);

							// Distance from the page's trailing edge to the view end. With a
							// leading edge at 0, a scaled length of 1000 and a view of 800, the
							// result is -200, so a drag of -300 becomes -200 and the page ends
							// flush with the view end.
							final float testRemaining = -scrollOriginAndExtrem[1] - tempDeltaBitmap -
														currentBitmapTotalY + viewHeight;

							if (((scrollSource == ScrollSource.MANUAL) ||
								 (scrollSource == ScrollSource.ANIMATEDSCROLL)) &&
								(testRemaining > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) &&
								this.nextActionDone.compareAndSet(false, true)) {

								if (this.readingOrientation == ReadingOrientation.NORMAL) {
									fireLastPageEvent();
								} else {
									fireFirstPageEvent();
								}

								return null;
							}
							// Math.max keeps the less negative move, so the strip end is not
							// pulled past the view end.
							finalDecallageY = Math.max(testRemaining, finalDecallageY);
						}
					}

				} else {

					// image plus haute que large, quelle que soit la page.
					if (isFirstPage(tempPageIndex)) {

						// On the first page in this branch, any forward drag either fires the
						// previous-volume event (for a manual or animated scroll whose flag is
						// free) or is cancelled to 0, so the strip cannot move past its start.
						if (decallageY > 0) {

							if (((scrollSource == ScrollSource.MANUAL) || (scrollSource == ScrollSource.ANIMATEDSCROLL))
								&& this.previousActionDone.compareAndSet(false, true)) {

								if (this.readingOrientation == ReadingOrientation.NORMAL) {
									fireFirstPageEvent();
								} else {
									fireLastPageEvent();
								}

								return null;
							} else {
								finalDecallageY = 0.0f;
							}
						}

					} else if (tempPageIndex == 1) {

						// On page 1, the start limit is page 0's leading edge, found by
						// subtracting page 0's scaled length from the current page's leading edge.
						if (decallageY > 0) {

							final DrawableItem precedentBitmap = getBitmap(tempPageIndex - 1, true);
							final float currentBitmapX = getBitmapWidth(precedentBitmap);
							final float currentBitmapY = getBitmapHeight(precedentBitmap);
							if ((currentBitmapX != -1) && (currentBitmapY != -1)) {

								final float currentBitmapTotalY = scaleY
																  * getBitmapHeightSizeToScreenSize(currentBitmapX,
																		   currentBitmapY,
																		   viewWidth,
																		   viewHeight);

								// Negation of page 0's leading edge. With the current edge at 300
								// and page 0 at 400 px long, page 0 starts at -100, so 100 px
								// remain and a drag of +150 is cut to +100.
								final float testRemaining = -scrollOriginAndExtrem[1] - tempDeltaBitmap +
															currentBitmapTotalY;

								if (((scrollSource == ScrollSource.MANUAL) ||
									 (scrollSource == ScrollSource.ANIMATEDSCROLL)) &&
									(testRemaining < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME) &&
									this.previousActionDone.compareAndSet(false, true)) {

									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										fireFirstPageEvent();
									} else {
										fireLastPageEvent();
									}

									return null;
								} else {
									finalDecallageY = Math.min(testRemaining, decallageY);
								}
							}
						}
					} else if (tempPageIndex == 2) {

						if (decallageY > 0) {

							// On page 2, both earlier pages are fetched by the fixed indices 0 and
							// 1. All four sizes must be known; otherwise the drag is not clamped.
							final DrawableItem firstBitmap = getBitmap(0, true);
							final float currentBitmapX = getBitmapWidth(firstBitmap);
							final float currentBitmapY = getBitmapHeight(firstBitmap);

							final DrawableItem precedentBitmap = getBitmap(1, true);
							final float precedentBitmapX = getBitmapWidth(precedentBitmap);
							final float precedentBitmapY = getBitmapHeight(precedentBitmap);

							if ((currentBitmapX != -1) && (currentBitmapY != -1) && (precedentBitmapX != -1)
								&& (precedentBitmapY != -1)) {

								final float currentBitmapTotalY = scaleY
																  * getBitmapHeightSizeToScreenSize(currentBitmapX,
																		   currentBitmapY,
																		   viewWidth,
																		   viewHeight);

								final float precedentBitmapTotalY = scaleY
																	* getBitmapHeightSizeToScreenSize
																	(precedentBitmapX,
																	 precedentBitmapY,
																	 viewWidth,
																	 viewHeight);

								// Page 0's leading edge is the current edge minus both scaled
								// lengths. Its negation is compared with the threshold and used as
								// the clamp, as for page 1.
								final float testRemaining = -scrollOriginAndExtrem[1] - tempDeltaBitmap +
															currentBitmapTotalY + precedentBitmapTotalY;

								if (((scrollSource == ScrollSource.MANUAL) ||
									 (scrollSource == ScrollSource.ANIMATEDSCROLL)) &&
									(testRemaining < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME) &&
									this.previousActionDone.compareAndSet(false, true)) {

									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										fireFirstPageEvent();
									} else {
										fireLastPageEvent();
									}

									return null;

								} else {
									finalDecallageY = Math.min(testRemaining, decallageY);
								}
							}
						}
					}

					// The end checks run after the start checks and see the possibly clamped
					// finalDecallageY. On the last page, any backward move either fires the
					// next-volume event or is cancelled to 0.
					if (isLastPage(tempPageIndex)) {

						if (finalDecallageY < 0) {

							if (((scrollSource == ScrollSource.MANUAL) || (scrollSource == ScrollSource.ANIMATEDSCROLL))
								&& this.nextActionDone.compareAndSet(false, true)) {

								if (this.readingOrientation == ReadingOrientation.NORMAL) {
									fireLastPageEvent();
								} else {
									fireFirstPageEvent();
								}

								return null;
							} else {
								finalDecallageY = 0.0f;
							}
						}

					} else if (tempPageIndex == tempPageCount - 2) {

						// On the second-to-last page, the limit is the last page's trailing edge:
						// the current edge plus the current and last scaled lengths. From here on,
						// bitmap refers to the last page.
						if (finalDecallageY < 0) {

							final float currentBitmapX = getBitmapWidth(bitmap);
							final float currentBitmapY = getBitmapHeight(bitmap);

							bitmap = getBitmap(tempPageCount - 1, true);
							final float suivantBitmapX = getBitmapWidth(bitmap);
							final float suivantBitmapY = getBitmapHeight(bitmap);

							if ((currentBitmapX != -1) && (currentBitmapY != -1) && (suivantBitmapX != -1)
								&& (suivantBitmapY != -1)) {

								final float currentBitmapTotalY = scaleY
																  * getBitmapHeightSizeToScreenSize(currentBitmapX,
																		   currentBitmapY,
																		   viewWidth,
																		   viewHeight);

								final float suivantBitmapTotalY = scaleY
																  * getBitmapHeightSizeToScreenSize(suivantBitmapX,
																		   suivantBitmapY,
																		   viewWidth,
																		   viewHeight);

								// View end minus that trailing edge. With the current edge at
								// -500, lengths of 1000 and 600 and a view of 800, the result is
								// 800 - 1100 = -300, so backward drags are limited to -300.
								final float testRemaining = -scrollOriginAndExtrem[1] - tempDeltaBitmap -
															(currentBitmapTotalY + suivantBitmapTotalY) + viewHeight;

								if (((scrollSource == ScrollSource.MANUAL) ||
									 (scrollSource == ScrollSource.ANIMATEDSCROLL)) &&
									(testRemaining > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) &&
									this.nextActionDone.compareAndSet(false, true)) {

									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										fireLastPageEvent();
									} else {
										fireFirstPageEvent();
									}

									return null;

								} else {
									finalDecallageY = Math.max(testRemaining, finalDecallageY);
								}
							}
						}

					} else if (tempPageIndex == (tempPageCount - 3)) {

						// On the third-to-last page, the three pages from here to the end are
						// summed; the drawable fetched at tempPageCount - 2 is the one in between.
						if (finalDecallageY < 0) {

							// pour vérifier qu'il y a une page à venir que l'on
							// pourrait autoscroller dessus
							final float currentBitmapX = getBitmapWidth(bitmap);
							final float currentBitmapY = getBitmapHeight(bitmap);

							bitmap = getBitmap(tempPageCount - 1, true);
							final float suivantBitmapX = getBitmapWidth(bitmap);
							final float suivantBitmapY = getBitmapHeight(bitmap);

							bitmap = getBitmap(tempPageCount - 2, true);
							final float suivantSuivantBitmapX = getBitmapWidth(bitmap);
							final float suivantSuivantBitmapY = getBitmapHeight(bitmap);

							if ((currentBitmapX != -1) && (currentBitmapY != -1) && (suivantBitmapX != -1)
								&& (suivantBitmapY != -1) && (suivantSuivantBitmapX != -1)
								&& (suivantSuivantBitmapY != -1)) {

								final float firstBitmapTotalY = scaleY
																* getBitmapHeightSizeToScreenSize(currentBitmapX,
																		 currentBitmapY,
																		 viewWidth,
																		 viewHeight);

								final float lastBitmapTotalY = scaleY
															   * getBitmapHeightSizeToScreenSize(suivantBitmapX,
																	   suivantBitmapY,
																	   viewWidth,
																	   viewHeight);

								final float beforeLastBitmapTotalY = scaleY
																	 *
																	 getBitmapHeightSizeToScreenSize(
																			 suivantSuivantBitmapX,
																			 suivantSuivantBitmapY,
																			 viewWidth,
																			 viewHeight);

								// Same measure with three lengths: the last page's trailing edge
								// is the current edge plus the scaled lengths of the current, last
								// and second-to-last pages.
								final float testRemaining = -scrollOriginAndExtrem[1] - tempDeltaBitmap -
															(firstBitmapTotalY + lastBitmapTotalY +
															 beforeLastBitmapTotalY) + viewHeight;

								if (((scrollSource == ScrollSource.MANUAL) ||
									 (scrollSource == ScrollSource.ANIMATEDSCROLL)) &&
									(testRemaining > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) &&
									this.nextActionDone.compareAndSet(false, true)) {

									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										fireLastPageEvent();
									} else {
										fireFirstPageEvent();
									}

									return null;
								} else {
									finalDecallageY = Math.max(testRemaining, finalDecallageY);
								}
							}
						}
					}
				}

				// Cross-axis clamp: the content frame's left edge may not pass 0, and its right
				// edge may not come short of viewWidth. With the frame spanning -50 to 1150 in a
				// 1000 px view, a drag of +80 becomes +50 and a drag of -200 becomes -150.
				if (decallageX > 0) {
					finalDecallageX = Math.min(-scrollOriginAndExtrem[0], decallageX);
				}

				if (finalDecallageX < 0) {
					finalDecallageX = Math.max(viewWidth - scrollOriginAndExtrem[2], finalDecallageX);
				}
			} else {

				// Horizontal strip: the same cases as the vertical branch, using X, widths and
				// getBitmapWidthSizeToScreenSize in place of Y and heights. Y gets the cross-axis
				// clamp at the end.
				final float scaleX = scrollMatrixValues[Matrix.MSCALE_X];

				if (!isImageCourte(bitmap, scrollMatrixValues)) {

					if (isFirstPage(tempPageIndex) && (finalDecallageX > 0.0f)) {

						// Minus the current page's leading edge on X, compared with the threshold
						// and clamped as in the vertical branch.
						final float testRemaining = -scrollOriginAndExtrem[0] - tempDeltaBitmap;

						if (((scrollSource == ScrollSource.MANUAL) || (scrollSource == ScrollSource.ANIMATEDSCROLL))
							&& (testRemaining < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME)
							&& this.previousActionDone.compareAndSet(false, true)) {

							if (this.readingOrientation == ReadingOrientation.NORMAL) {
								fireFirstPageEvent();
							} else {
								fireLastPageEvent();
							}

							return null;
						}
						finalDecallageX = Math.min(testRemaining, finalDecallageX);
					}

					if (isLastPage(tempPageIndex) && (finalDecallageX < 0)) {

						final float currentBitmapX = getBitmapWidth(bitmap);
						final float currentBitmapY = getBitmapHeight(bitmap);

						if ((currentBitmapX != -1) && (currentBitmapY != -1)) {

							final float currentBitmapTotalX = scaleX
															  * getBitmapWidthSizeToScreenSize(currentBitmapX,
																	   currentBitmapY,
																	   viewWidth,
																	   viewHeight);

							// View width minus the last page's trailing edge on X; a value above
							// -10 lets a manual move fire the next-volume event.
							final float testRemaining = -scrollOriginAndExtrem[0] - tempDeltaBitmap -
														currentBitmapTotalX + viewWidth;

							if (((scrollSource == ScrollSource.MANUAL) ||
								 (scrollSource == ScrollSource.ANIMATEDSCROLL)) &&
								(testRemaining > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) &&
								this.nextActionDone.compareAndSet(false, true)) {

								if (this.readingOrientation == ReadingOrientation.NORMAL) {
									fireLastPageEvent();
								} else {
									fireFirstPageEvent();
								}

								return null;
							}
							finalDecallageX = Math.max(testRemaining, finalDecallageX);
						}
					}

				} else {

					// image plus large que haute, quelle que soit la page.
					if (isFirstPage(tempPageIndex)) {

						// The first page in this branch cancels every forward move, or fires the
						// previous-volume event when the source and flag allow it.
						if (decallageX > 0.0f) {

							if (((scrollSource == ScrollSource.MANUAL) || (scrollSource == ScrollSource.ANIMATEDSCROLL))
								&& this.previousActionDone.compareAndSet(false, true)) {

								if (this.readingOrientation == ReadingOrientation.NORMAL) {
									fireFirstPageEvent();
								} else {
									fireLastPageEvent();
								}

								return null;
							} else {
								finalDecallageX = 0.0f;
							}
						}

					} else if (tempPageIndex == 1) {

						if (decallageX > 0.0f) {

							final DrawableItem precedentBitmap = getBitmap(tempPageIndex - 1, true);
							final float currentBitmapX = getBitmapWidth(precedentBitmap);
							final float currentBitmapY = getBitmapHeight(precedentBitmap);
							if ((currentBitmapX != -1) && (currentBitmapY != -1)) {

								final float currentBitmapTotalX = scaleX
																  * getBitmapWidthSizeToScreenSize(currentBitmapX,
																		   currentBitmapY,
																		   viewWidth,
																		   viewHeight);

								// Page 0's leading edge on X is the current edge minus page 0's
								// scaled width; its negation limits forward moves.
								final float testRemaining = -scrollOriginAndExtrem[0] - tempDeltaBitmap +
															currentBitmapTotalX;

								if (((scrollSource == ScrollSource.MANUAL) ||
									 (scrollSource == ScrollSource.ANIMATEDSCROLL)) &&
									(testRemaining < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME) &&
									this.previousActionDone.compareAndSet(false, true)) {

									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										fireFirstPageEvent();
									} else {
										fireLastPageEvent();
									}

									return null;
								} else {
									finalDecallageX = Math.min(testRemaining, decallageX);
								}
							}
						}
					} else if (tempPageIndex == 2) {

						if (decallageX > 0.0f) {

							final DrawableItem firstBitmap = getBitmap(0, true);
							final float currentBitmapX = getBitmapWidth(firstBitmap);
							final float currentBitmapY = getBitmapHeight(firstBitmap);

							final DrawableItem precedentBitmap = getBitmap(1, true);
							final float precedentBitmapX = getBitmapWidth(precedentBitmap);
							final float precedentBitmapY = getBitmapHeight(precedentBitmap);

							if ((currentBitmapX != -1) && (currentBitmapY != -1) && (precedentBitmapX != -1)
								&& (precedentBitmapY != -1)) {

								final float currentBitmapTotalX = scaleX
																  * getBitmapWidthSizeToScreenSize(currentBitmapX,
																		   currentBitmapY,
																		   viewWidth,
																		   viewHeight);

								final float precedentBitmapTotalX = scaleX
																	* getBitmapWidthSizeToScreenSize
																	(precedentBitmapX,
																	 precedentBitmapY,
																	 viewWidth,
																	 viewHeight);

								// Page 0's leading edge is the current edge minus the widths of
								// pages 0 and 1.
								final float testRemaining = -scrollOriginAndExtrem[0] - tempDeltaBitmap +
															currentBitmapTotalX + precedentBitmapTotalX;

								if (((scrollSource == ScrollSource.MANUAL) ||
									 (scrollSource == ScrollSource.ANIMATEDSCROLL)) &&
									(testRemaining < MINIMUM_DELTA_TO_GO_PREVIOUS_VOLUME) &&
									this.previousActionDone.compareAndSet(false, true)) {

									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										fireFirstPageEvent();
									} else {
										fireLastPageEvent();
									}

									return null;
								} else {
									finalDecallageX = Math.min(testRemaining, decallageX);
								}
							}
						}
					}

					// The last page in this branch cancels every backward move, or fires the
					// next-volume event when the source and flag allow it.
					if (isLastPage(tempPageIndex)) {

						if (finalDecallageX < 0) {

							if (((scrollSource == ScrollSource.MANUAL) || (scrollSource == ScrollSource.ANIMATEDSCROLL))
								&& this.nextActionDone.compareAndSet(false, true)) {

								if (this.readingOrientation == ReadingOrientation.NORMAL) {
									fireLastPageEvent();
								} else {
									fireFirstPageEvent();
								}

								return null;
							} else {
								finalDecallageX = 0.0f;
							}
						}

					} else if (tempPageIndex == tempPageCount - 2) {

						if (finalDecallageX < 0) {

							final float firstBitmapX = getBitmapWidth(bitmap);
							final float firstBitmapY = getBitmapHeight(bitmap);

							bitmap = getBitmap(tempPageCount - 1, true);
							final float lastBitmapX = getBitmapWidth(bitmap);
							final float lastBitmapY = getBitmapHeight(bitmap);

							if ((firstBitmapX != -1) && (firstBitmapY != -1) && (lastBitmapX != -1)
								&& (lastBitmapY != -1)) {

								final float firstBitmapTotalX = scaleX
																*
																getBitmapWidthSizeToScreenSize(firstBitmapX,
																		firstBitmapY,
																		viewWidth,
																		viewHeight);

								final float lastBitmapTotalX = scaleX
															   * getBitmapWidthSizeToScreenSize(lastBitmapX,
																	   lastBitmapY,
																	   viewWidth,
																	   viewHeight);

								// View width minus the last page's trailing edge, that is, the
								// current edge plus the widths of the current and last pages.
								final float testRemaining = -scrollOriginAndExtrem[0] - tempDeltaBitmap -
															(firstBitmapTotalX + lastBitmapTotalX) + viewWidth;

								if (((scrollSource == ScrollSource.MANUAL) ||
									 (scrollSource == ScrollSource.ANIMATEDSCROLL)) &&
									(testRemaining > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) &&
									this.nextActionDone.compareAndSet(false, true)) {

									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										fireLastPageEvent();
									} else {
										fireFirstPageEvent();
									}

									return null;
								} else {
									finalDecallageX = Math.max(testRemaining, finalDecallageX);
								}
							}
						}

					} else if (tempPageIndex == (tempPageCount - 3)) {

						if (finalDecallageX < 0) {

							final float firstBitmapX = getBitmapWidth(bitmap);
							final float firstBitmapY = getBitmapHeight(bitmap);

							bitmap = getBitmap(tempPageCount - 1, true);
							final float lastBitmapX = getBitmapWidth(bitmap);
							final float lastBitmapY = getBitmapHeight(bitmap);

							bitmap = getBitmap(tempPageCount - 2, true);
							final float beforeLastBitmapX = getBitmapWidth(bitmap);
							final float beforeLastBitmapY = getBitmapHeight(bitmap);

							if ((firstBitmapX != -1) && (firstBitmapY != -1) && (lastBitmapX != -1)
								&& (lastBitmapY != -1) && (beforeLastBitmapX != -1) && (beforeLastBitmapY != -1)) {

								final float firstBitmapTotalX = scaleX
																*
																getBitmapWidthSizeToScreenSize(firstBitmapX,
																		firstBitmapY,
																		viewWidth,
																		viewHeight);

								final float lastBitmapTotalY = scaleX
															   * getBitmapWidthSizeToScreenSize(lastBitmapX,
																	   lastBitmapY,
																	   viewWidth,
																	   viewHeight);

								final float beforeLastBitmapTotalX = scaleX
																	 *
																	 getBitmapWidthSizeToScreenSize(beforeLastBitmapX,
																			 beforeLastBitmapY,
																			 viewWidth,
																			 viewHeight);

								// The same as above with the three widths from the current page to
								// the last.
								final float testRemaining = -scrollOriginAndExtrem[0] - tempDeltaBitmap -
															(firstBitmapTotalX + lastBitmapTotalY +
															 beforeLastBitmapTotalX) + viewWidth;

								if (((scrollSource == ScrollSource.MANUAL) ||
									 (scrollSource == ScrollSource.ANIMATEDSCROLL)) &&
									(testRemaining > MINIMUM_DELTA_TO_GO_NEXT_VOLUME) &&
									this.nextActionDone.compareAndSet(false, true)) {

									if (this.readingOrientation == ReadingOrientation.NORMAL) {
										fireLastPageEvent();
									} else {
										fireFirstPageEvent();
									}

									return null;
								} else {
									finalDecallageX = Math.max(testRemaining, finalDecallageX);
								}
							}
						}
					}
				}

				// Cross-axis clamp on Y for the horizontal strip: the top edge may not pass 0, and
				// the bottom edge may not come short of viewHeight.
				if (decallageY > 0) {
					finalDecallageY = Math.min(-scrollOriginAndExtrem[1], decallageY);
				}

				if (finalDecallageY < 0) {
					finalDecallageY = Math.max(viewHeight - scrollOriginAndExtrem[3], finalDecallageY);
				}
			}

			// On an interrupted thread nothing is applied and null is returned.
			if (!Thread.currentThread().isInterrupted()) {
				// Moves that round to zero on both axes are dropped: (0.4, -0.3) returns null and
				// leaves the matrix unchanged.
				final int deltaX = Math.round(finalDecallageX);
				final int deltaY = Math.round(finalDecallageY);

				if ((deltaX != 0) || (deltaY != 0)) {
					// The unrounded offsets go into the matrix. The returned PointF carries the
					// same values, which ACTION_UP uses as the fling's starting position.
					drawMatrix.postTranslate(finalDecallageX, finalDecallageY);
					setViewMatrix(drawMatrix);
					postInvalidate(); // il faut anticiper si autoscroller
					return new PointF(finalDecallageX, finalDecallageY);
				}
			}
		}

		return null;
	}

	/**
	 * Pinch zoom, rebuilt from savedMatrix on every move, so dist / oldDist is the ratio since the
	 * second finger went down. The midpoint's shift along the scroll axis pans the strip, and the
	 * scale pivots on the new midpoint. Afterwards the strip is pushed back against its ends and
	 * its cross-axis edges.
	 */
	@Override
	public void zoom(final float dist, final PointF newMid, final PointF oldMid) {

		final int tempPageIndex = getCurrentPage();
		final long tempDeltaBitmap = this.deltaBitmap;
		final float drawScale = getBitmapScale();
		final int viewHeight = getViewHeight();
		final int viewWidth = getViewWidth();

		this.zoomMatrix.set(this.savedMatrix);
		final float[] matrixValues = new float[9];
		this.zoomMatrix.getValues(matrixValues);

		if (this.scrollingOrientation == ScrollingOrientation.VERTICAL) {

			final float deltaY = newMid.y - oldMid.y;
			final float drawScaleY = matrixValues[Matrix.MSCALE_X] * drawScale;
			// Lower bound on the factor. A matrix scale of 0.5 with drawScale 1 gives 1 / 0.5 = 2,
			// so a pinch ratio of 1.5 is raised to 2 and the product of matrix scale, factor and
			// drawScale stays at least 1.
			final float tempScale = Math.max(1.0f / drawScaleY, dist / this.oldDist);

			this.zoomMatrix.postTranslate(0.0f, deltaY);
			// Pages are drawn deltaBitmap further along the axis than the matrix alone places
			// them, so the pivot is moved back by that amount on the scroll axis.
			this.zoomMatrix.postScale(tempScale, tempScale, newMid.x, newMid.y - tempDeltaBitmap);

		} else {

			final float deltaX = newMid.x - oldMid.x;
			final float drawScaleY = matrixValues[Matrix.MSCALE_Y] * drawScale;
			final float tempScale = Math.max(1.0f / drawScaleY, dist / this.oldDist);

			this.zoomMatrix.postTranslate(deltaX, 0.0f);
			this.zoomMatrix.postScale(tempScale, tempScale, newMid.x - tempDeltaBitmap, newMid.y);
		}

		// Scale values after the pinch. Only the scale entries are read below, and the later
		// translations do not change them.
		this.zoomMatrix.getValues(this.zoomMatrixValues);

		// Corners of the scaled content frame, mapped after scaling. [2] is filled for a vertical
		// strip and [3] for a horizontal one, which are the entries the cross-axis checks below
		// read.
		this.zoomOriginAndExtrem[0] = 0.0f;
		this.zoomOriginAndExtrem[1] = 0.0f;

		if (this.scrollingOrientation == ScrollingOrientation.VERTICAL) {
			this.zoomOriginAndExtrem[2] = viewWidth * drawScale;
		} else {
			this.zoomOriginAndExtrem[3] = viewHeight * drawScale;
		}
		this.zoomMatrix.mapPoints(this.zoomOriginAndExtrem);

		if (this.scrollingOrientation == ScrollingOrientation.VERTICAL) {
			if (!isImageCourte(tempPageIndex, this.zoomMatrixValues)) {

				// hauteur
				// image la plus longue que large
				if (isFirstPage(tempPageIndex)) {
					// First page: a leading edge left below 0 after zooming out is pulled back to
					// 0. A negative deltaFirstY is minus that edge.
					final float deltaFirstY = -this.zoomOriginAndExtrem[1] - tempDeltaBitmap;
					if (deltaFirstY < 0) {
						this.zoomMatrix.postTranslate(0.0f, deltaFirstY);
					}
				}
				if (isLastPage(tempPageIndex)) {
					final DrawableItem firstPicture = getBitmap(tempPageIndex, true);
					final float firstPictureX = getBitmapWidth(firstPicture);
					final float firstPictureY = getBitmapHeight(firstPicture);
					if ((firstPictureX != -1) && (firstPictureY != -1)) {
						final float lastPictureHeight =
								getBitmapHeightSizeToScreenSize(firstPictureX, firstPictureY) * this.zoomMatrixValues[Matrix.MSCALE_Y];
						// Last page: view height minus the trailing edge. A positive value is a
						// gap after the strip end, closed by moving the strip toward the view end
						// by that amount.
						final float deltaFirstX = -this.zoomOriginAndExtrem[1] - tempDeltaBitmap - lastPictureHeight +
												  viewHeight;
						if (deltaFirstX > 0) {
							this.zoomMatrix.postTranslate(0.0f, deltaFirstX);
						}
					}
				}
			}

			// Cross-axis: a left edge past 0, or a right edge short of viewWidth, is shifted back
			// to the view border. These checks use corners measured before the corrections above,
			// which only moved the other axis.
			if (this.zoomOriginAndExtrem[0] > 0) {
				this.zoomMatrix.postTranslate(-this.zoomOriginAndExtrem[0], 0.0f);
			}

			if (this.zoomOriginAndExtrem[2] < viewWidth) {
				this.zoomMatrix.postTranslate(viewWidth - this.zoomOriginAndExtrem[2], 0.0f);
			}
		} else {

			// isCurrentImageCourte decides here; the end corrections mirror the vertical ones, on
			// X.
			if (!isCurrentImageCourte()) {

				// largeur
				// image la plus longue que haute
				if (isFirstPage(tempPageIndex)) {
					final float deltaFirstX = -this.zoomOriginAndExtrem[0] - tempDeltaBitmap;
					if (deltaFirstX < 0) {
						this.zoomMatrix.postTranslate(deltaFirstX, 0.0f);
					}
				}
				if (isLastPage(tempPageIndex)) {
					final float firstPictureX = getBitmapWidth(tempPageIndex);
					final float firstPictureY = getBitmapHeight(tempPageIndex);
					if ((firstPictureX != -1) && (firstPictureY != -1)) {
						final float lastPictureWidth =
								getBitmapWidthSizeToScreenSize(firstPictureX, firstPictureY) * this.zoomMatrixValues[Matrix.MSCALE_X];
						final float deltaFirstX = -this.zoomOriginAndExtrem[0] - tempDeltaBitmap - lastPictureWidth +
												  viewWidth;
						if (deltaFirstX > 0) {
							this.zoomMatrix.postTranslate(deltaFirstX, 0.0f);
						}
					}
				}
			}

			if (this.zoomOriginAndExtrem[1] > 0) {
				this.zoomMatrix.postTranslate(0.0f, -this.zoomOriginAndExtrem[1]);
			}

			if (this.zoomOriginAndExtrem[3] < viewHeight) {
				this.zoomMatrix.postTranslate(0.0f, viewHeight - this.zoomOriginAndExtrem[3]);
			}
		}

		// The result becomes the view matrix while savedMatrix stays at the gesture anchor;
		// fireLayoutChanged is then raised.
		setViewMatrix(this.zoomMatrix);
		fireLayoutChanged();
	}

	/**
	 * Draws page currentPageIndex + pageDelta and returns the signed scaled length used to place
	 * it, so onDraw can chain calls. For pageDelta >= 0, the reference is the page before and the
	 * drawn page starts where the reference ends. For a negative delta, the reference is the drawn
	 * page itself and the length is negative. Example: with a 1200 px current page, pageDelta 1
	 * returns 1200 and draws page +1 at the current edge + 1200.
	 */
	@Override
	protected
	float drawBitmaps(final Canvas leCanvas, final Matrix currentDrawMatrix, final float currentScaleX,
					  final float currentScaleY,
					  final int pageDelta, final float currentXOffset, final boolean onlyLoadedBitmap,
					  final int currentPageIndex, final ScrollingOrientation scrollingOrientation,
					  final long deltaBitmap, final FittingType currentFittingType, final Border currentBorder,
					  final int tempViewWidth,
					  final int tempViewHeight) {

		final int realPageIndex = currentPageIndex + pageDelta;

		// Only the sign of pageDelta matters here: it decides whether the reference length is
		// added or subtracted.
		final float currentPageDelta = pageDelta >= 0 ? 1 : -1;

		// la page courante est celle qui sera placer en position veritable en X
		// et en Y (0,0) par scroller
		// les autres sont toujours numerote par rapport à celle-ci.

		float nextXOffset = 0.0f;
		// la page courante est toujours placee, les autres seulement si la page voisine est chargee
		boolean previousBitmapPlaced = pageDelta == 0;
		final int tempPageIndex;

		// if the delta if for an alternate bitmap
		// then we should use the position coordinate of the reference page
		if (pageDelta >= 0) {
			tempPageIndex = realPageIndex - 1;
		} else {
			tempPageIndex = realPageIndex;
		}

		final DrawableItem bitmap = getBitmap(realPageIndex, false);
		// Per-page bitmap count, passed on to the drawable's draw call.
		final float bitmapPerPage = this.bitmapPerPage.getBitmapDirectory().getBitmapPerPage(realPageIndex);

		if (pageDelta != 0) {
			final DrawableItem precedentBitmap = getBitmap(tempPageIndex, false);

			if ((precedentBitmap != null) && (precedentBitmap.isAvailable())) {

				// The reference page's fitted length along the scroll axis, times the current
				// matrix scale on that axis.
				if (scrollingOrientation == ScrollingOrientation.VERTICAL) {

					// decalage en longueur verticale de la page n-1
					nextXOffset =
							currentPageDelta * getBitmapHeightSizeToScreenSize(precedentBitmap.getWidth(tempViewWidth,
									tempViewHeight, scrollingOrientation),
									precedentBitmap.getHeight(tempViewWidth,
											tempViewHeight,
											scrollingOrientation),
									tempViewWidth,
									tempViewHeight) *
							currentScaleY;
				} else {
					// decalage en longueur horizontale de la page n-1
					nextXOffset =
							currentPageDelta * getBitmapWidthSizeToScreenSize(precedentBitmap.getWidth(tempViewWidth,
									tempViewHeight, scrollingOrientation),
									precedentBitmap.getHeight(tempViewWidth,
											tempViewHeight,
											scrollingOrientation),
									tempViewWidth,
									tempViewHeight) *
							currentScaleX;
				}

				previousBitmapPlaced = true;
			}
		}

		// A non-current page is drawn only when its reference page was measured above; without it,
		// the page's position is unknown.
		if ((bitmap != null) && bitmap.isAvailable() && previousBitmapPlaced) {

			final float drawScale = getBitmapScale(tempViewWidth, tempViewHeight);

			// Virtual drawables skip the fitting scale and only get the strip translation.
			if (!bitmap.isVirtual()) {
				float tempTranslationX;
				float tempCalculatedScaleX;
				float tempTranslationY;
				float tempCalculatedScaleY;
				float tempRatio;
				final float tempBitmapWidth;
				final float tempBitmapHeight;

				// On ramene le repere a celui du bitmap sans tenir compte de la position globale de la matrice.

				switch (currentFittingType) {

				// Scales to the width when the page is relatively wider than the view, otherwise
				// to the height; the leftover space is centred on the cross axis only. Example: a
				// 1000x1600 view with a 2000x1000 page gives 2.0 > 0.625 and a ratio of 0.5, so
				// the scaled height is 500, and a horizontal strip centres it with (1600 - 500) /
				// 2 = 550.
				case FIT_TO_SCREEN:
				case STRETCH_TO_SCREEN:
					tempBitmapWidth = bitmap.getWidth(tempViewWidth, tempViewHeight, scrollingOrientation);
					tempBitmapHeight = bitmap.getHeight(tempViewWidth, tempViewHeight, scrollingOrientation);

					if (((tempBitmapWidth / tempBitmapHeight) > (tempViewWidth / (float)tempViewHeight))) {

						// Redimensionnement en largeur
						tempRatio = tempViewWidth / tempBitmapWidth;

						tempCalculatedScaleX = tempRatio * drawScale;
						tempCalculatedScaleY = tempCalculatedScaleX;

						// preScale applies the fit in page coordinates, under the view matrix's
						// zoom and translation. The centring is added with postTranslate in screen
						// pixels, truncated to int.
						currentDrawMatrix.preScale(tempCalculatedScaleX, tempCalculatedScaleY);
						if (scrollingOrientation != ScrollingOrientation.VERTICAL) {
							tempTranslationY = (int) ((tempViewHeight - (tempBitmapHeight * tempRatio)) / 2);
							currentDrawMatrix.postTranslate(0, tempTranslationY);
						}
					} else {
						// Redimensionnement en hauteur
						tempRatio = tempViewHeight / tempBitmapHeight;

						tempCalculatedScaleX = tempRatio * drawScale;
						tempCalculatedScaleY = tempCalculatedScaleX;

						currentDrawMatrix.preScale(tempCalculatedScaleX, tempCalculatedScaleY);
						if (scrollingOrientation == ScrollingOrientation.VERTICAL) {
							tempTranslationX = (int) ((tempViewWidth - (tempBitmapWidth * tempRatio)) / 2);
							currentDrawMatrix.postTranslate(tempTranslationX, 0);
						}
					}

					break;

				// Always scales to the view width; a horizontal strip centres the page vertically.
				case FIT_TO_WIDTH:

					tempBitmapWidth = bitmap.getWidth(tempViewWidth, tempViewHeight, scrollingOrientation);
					tempBitmapHeight = bitmap.getHeight(tempViewWidth, tempViewHeight, scrollingOrientation);

					// Redimensionnement en largeur
					tempRatio = tempViewWidth / tempBitmapWidth;

					tempCalculatedScaleX = tempRatio * drawScale;
					tempCalculatedScaleY = tempCalculatedScaleX;

					currentDrawMatrix.preScale(tempCalculatedScaleX, tempCalculatedScaleY);
					if (scrollingOrientation != ScrollingOrientation.VERTICAL) {
						tempTranslationY = (int) ((tempViewHeight - (tempBitmapHeight * tempRatio)) / 2);
						currentDrawMatrix.postTranslate(0, tempTranslationY);
					}

					break;

				// Always scales to the view height; a vertical strip centres the page
				// horizontally.
				case FIT_TO_HEIGHT:

					tempBitmapWidth = bitmap.getWidth(tempViewWidth, tempViewHeight, scrollingOrientation);
					tempBitmapHeight = bitmap.getHeight(tempViewWidth, tempViewHeight, scrollingOrientation);

					// Redimensionnement en hauteur
					tempRatio = tempViewHeight / tempBitmapHeight;

					tempCalculatedScaleX = tempRatio * drawScale;
					tempCalculatedScaleY = tempCalculatedScaleX;

					currentDrawMatrix.preScale(tempCalculatedScaleX, tempCalculatedScaleY);
					if (scrollingOrientation == ScrollingOrientation.VERTICAL) {
						tempTranslationX = (int) ((tempViewWidth - (tempBitmapWidth * tempRatio)) / 2);
						currentDrawMatrix.postTranslate(tempTranslationX, 0);
					}

					break;

				// Other fitting types leave the drawable unscaled.
				default:
					break;
				}
			}

			// Places the page along the scroll axis by adding the reference length, the
			// reference's offset from the current page, and deltaBitmap to the view matrix
			// translation.
			if (scrollingOrientation == ScrollingOrientation.VERTICAL) {
				currentDrawMatrix.postTranslate(0.0f, nextXOffset + currentXOffset + deltaBitmap);
			} else {
				currentDrawMatrix.postTranslate(nextXOffset + currentXOffset + deltaBitmap, 0.0f);
			}

			bitmap.draw(leCanvas,
					currentDrawMatrix,
					realPageIndex,
					tempViewWidth,
					tempViewHeight,
					drawScale,
					0,
					bitmapPerPage,
					scrollingOrientation,
					this.border,
					this.paint);

			// Availability is checked again after drawing; a drawable that reports unavailable at
			// this point queues a load for its page.
			if (!bitmap.isAvailable()) {
				// demande de préchargement du bitmap au moteur de
				// chargement
				startLoadBitmapTask(realPageIndex);
			}

			// While a drawable is loading, another frame is requested, so the page appears without
			// waiting for other input.
			if (bitmap.inLoading()) {
				postInvalidate();
			}
		}

		// This is 0 for pageDelta 0, or when the reference was missing; onDraw treats 0 as a page
		// not placed yet.
		return nextXOffset;
	}

	/**
	 * Routes events: drags go to scroll with MANUAL, pinches to zoom, and a release to a fling
	 * through manageVelocity. Each handled event is then given to the gesture actions. An
	 * ACTION_DOWN on the action bar, and any event before the document is loaded, return early and
	 * skip them. The method returns true on every path.
	 */
	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		boolean retour = true;
		final int action = (event.getAction() & MotionEvent.ACTION_MASK);

		if (action == MotionEvent.ACTION_DOWN) {
			if (CoreHelper.onActionBar(event, (Activity) getContext(), this.viewConfiguration, getViewWidth())) {
				showNavigationBar();
				return true;
			}
		}

		if (!isDocumentLoaded()) {
			return true;
		} else {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				hideNavigationBar();

				// The tracker is reused across gestures when present, and is recycled on UP, on
				// CANCEL and in stopAnimation.
				if (this.velocityTracker == null) {
					this.velocityTracker = VelocityTracker.obtain();
				} else {
					this.velocityTracker.clear();
				}

				this.velocityTracker.addMovement(event);

				// A running fling is stopped by shutting down its service. The field receives the
				// fresh service first, so manageVelocity does not see the shut-down one.
				final BalkingThreadService veloScroller = this.velocityThreadService;
				this.velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService
						(VELOCITY_THREAD_SERVICE_NAME);

				if (veloScroller != null) {
					veloScroller.shutdownNow();
				}

				// Anchor for this drag: scroll adds offsets, measured from start, to this copy.
				CoreHelper.update(this.savedMatrix, getViewMatrix());

				this.start.set(event.getX(), event.getY());
				this.fingerMode = FINGER_MODE.DRAG;

				break;

			case MotionEvent.ACTION_POINTER_DOWN:

				// A pinch starts only when the fingers are more than 10 px apart, which also keeps
				// oldDist from being a tiny divisor in zoom.
				this.oldDist = spacing(event);

				if (this.oldDist > 10f) {
					CoreHelper.update(this.savedMatrix, getViewMatrix());
					// midPoint stores the pinch centre, corrected by the current page's centring
					// offset.
					midPoint(this.mid, event);
					this.fingerMode = FINGER_MODE.ZOOM;
				}

				break;

			case MotionEvent.ACTION_MOVE:
				if (this.fingerMode == FINGER_MODE.DRAG) {

					final float decallage_x = event.getX();
					final float decallage_y = event.getY();

					// hasMoved filters small movements against the anchor before scrolling begins.
					if (ActionHelper.hasMoved(this.start.x, this.start.y, decallage_x, decallage_y)) {

						if (!this.autoScroller.isFinished() || !this.animatedScroller.isFinished()) {
							// le glissé du doigt doit s'accrocher au cadre de l'image
							// et non pas sauter dans tous les sens
							CoreHelper.update(this.savedMatrix, getViewMatrix());
							this.start.set(event.getX(), event.getY());
						}

						if (this.velocityTracker != null) {
							this.velocityTracker.addMovement(event);
						}

						// The offsets are totals from start. The result is kept in moved and
						// becomes the fling's starting position on release.
						this.moved = scroll(decallage_x - this.start.x, decallage_y - this.start.y,
								ScrollSource.MANUAL);
					}

				} else if (this.fingerMode == FINGER_MODE.ZOOM) {

					final float newDist = spacing(event);

					// Same 10 px guard as on POINTER_DOWN. setInZoom(true) also stops onDraw from
					// submitting index updates until release.
					if (newDist > 10f) {
						setInZoom(true);
						final PointF newMid = new PointF();
						midPoint(newMid, event);

						zoom(newDist, newMid, this.mid);
					}

				}
				break;

			case MotionEvent.ACTION_UP:
				this.fingerMode = FINGER_MODE.NONE;
				setInZoom(false);
				// velocityX and velocityY are the fling's starting position (the last applied
				// offset). lastVelocityX and lastVelocityY are its speed in px per second, from
				// computeCurrentVelocity(1000).
				float velocityX = 0.0f;
				float velocityY = 0.0f;
				float lastVelocityX = 0.0f;
				float lastVelocityY = 0.0f;

				if (this.moved != null) {
					velocityX = this.moved.x;
					velocityY = this.moved.y;
				}

				if (this.velocityTracker != null) {

					this.velocityTracker.computeCurrentVelocity(1000);
					lastVelocityX = this.velocityTracker.getXVelocity();
					lastVelocityY = this.velocityTracker.getYVelocity();

					final VelocityTracker tempVT = this.velocityTracker;
					this.velocityTracker = null;
					tempVT.recycle();

					// The fling starts only when Velocity is not NONE and the speed magnitude
					// exceeds velocityMin. Each component is then clamped on its own to
					// ±velocityMax. Example: (3000, 4000) has speed 5000, and with a velocityMax
					// of 3500 it becomes (3000, 3500).
					final double vitesse = Math.sqrt(lastVelocityX * lastVelocityX + lastVelocityY * lastVelocityY);
					if ((Velocity.NONE != this.velocity) && (vitesse > this.velocityMin)) {

						if (lastVelocityX > this.velocityMax) {
							lastVelocityX = this.velocityMax;
						}

						if (lastVelocityX < -this.velocityMax) {
							lastVelocityX = -this.velocityMax;
						}

						if (lastVelocityY > this.velocityMax) {
							lastVelocityY = this.velocityMax;
						}

						if (lastVelocityY < -this.velocityMax) {
							lastVelocityY = -this.velocityMax;
						}
						manageVelocity(velocityX, velocityY, lastVelocityX, lastVelocityY);
					}
				}

				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture only releases the tracker; no fling starts.
				if (this.velocityTracker != null) {
					final VelocityTracker tempVT = this.velocityTracker;
					this.velocityTracker = null;
					tempVT.recycle();
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// le glissé reprend avec le doigt restant
				int remainingPointer = 0;
				// The remaining finger becomes the drag anchor: pointer 1 when the lifted pointer's
				// index is 0, otherwise pointer 0. savedMatrix is captured again so the drag resumes
				// without a jump.
				if (((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
										   >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0) {
					remainingPointer = 1;
				}
				this.start.set(event.getX(remainingPointer), event.getY(remainingPointer));
				CoreHelper.update(this.savedMatrix, getViewMatrix());
				this.fingerMode = FINGER_MODE.DRAG;
				break;

			default:
				break;
			}
		}

		// After the view's own handling, the event also goes to animatedScroller (only when
		// tapToNextPrevious is set), the zoom, long-press and double-press actions, and
		// ActionRepository.
		if (this.tapToNextPrevious) {
			this.animatedScroller.addMovement(event);
		}

		this.zoomAction.addMovement(event);
		this.longPressAction.addMovement(event);
		this.doublePressAction.addMovement(event);
		ActionRepository.addMovement(event);

		return retour;
	}

	/**
	 * Midpoint of the first two pointers, minus the centring offset that drawBitmaps gives the
	 * current page under the same fitting type. The pinch centre is thus expressed relative to the
	 * page's uncentred position. An unknown size (-1) leaves the offset at 0.
	 */
	private void midPoint(final PointF point, final MotionEvent event) {
		final int tempPageIndex = getCurrentPage();

		final FittingType tempCT = this.fittingType;
		final int width = getViewWidth();
		final int heigth = getViewHeight();
		final ScrollingOrientation scroll = getScrollingOrientation();

		final DrawableItem bitmap = getBitmap(tempPageIndex, true);

		final int bitmapHeight = getBitmapHeight(bitmap);
		final int bitmapWidth = getBitmapWidth(bitmap);

		int l_x = 0;
		int l_y = 0;
		float l_ratio = 0.0f;

		if ((bitmapHeight != -1) && (bitmapWidth != -1)) {
			switch (tempCT) {
			case FIT_TO_SCREEN:
			case STRETCH_TO_SCREEN:

				// Example for a vertical strip: a 1000x1600 view with an 800x1600 page gives 0.5,
				// which is not above 0.625, so the ratio is 1 and l_x = (1000 - 800) / 2 = 100,
				// l_y = 0.
				if (((bitmapWidth / (float)bitmapHeight) > (width / (float)heigth))) {
					// Redimensionnement en largeur
					l_ratio = width / (float) bitmapWidth;

					if (scroll != ScrollingOrientation.VERTICAL) {
						l_x = 0;
						l_y = (int) ((heigth - (bitmapHeight * l_ratio)) / 2);
					}
				} else {
					// Redimensionnement en hauteur
					l_ratio = heigth / (float) bitmapHeight;
					if (scroll == ScrollingOrientation.VERTICAL) {
						l_x = (int) ((width - (bitmapWidth * l_ratio)) / 2);
						l_y = 0;
					}
				}

				break;

			case FIT_TO_WIDTH:
				l_ratio = width / (float) bitmapWidth;
				l_x = 0;
				if (scroll != ScrollingOrientation.VERTICAL) {
					l_y = (int) ((heigth - (bitmapHeight * l_ratio)) / 2);
				} else {
					l_y = 0;
				}

				break;

			case FIT_TO_HEIGHT:
				l_ratio = heigth / (float) bitmapHeight;
				if (scroll == ScrollingOrientation.VERTICAL) {
					l_x = (int) ((width - (bitmapWidth * l_ratio)) / 2);
					l_y = 0;
				} else {
					l_x = 0;
				}

				break;

			default:
				l_x = 0;
				l_y = 0;
				break;
			}
		}

		// Reads pointers 0 and 1, which both callers have once two fingers are down.
		point.set((event.getX(0) + event.getX(1)) / 2 - l_x, (event
				.getY(0) + event.getY(1)) / 2 - l_y);
	}

	/**
	 * Stops both scrollers and releases the velocity tracker. It then stores fresh thread services
	 * in both fields before calling shutdownNow on the old ones, so later calls still find a
	 * service that is not shut down.
	 */
	@Override
	public void stopAnimation() {

		if (this.autoScroller != null) {
			this.autoScroller.stop();
		}

		if (this.animatedScroller != null) {
			this.animatedScroller.stop();
		}

		final VelocityTracker tempVelocityTracker = this.velocityTracker;
		this.velocityTracker = null;

		if (tempVelocityTracker != null) {
			tempVelocityTracker.recycle();
		}

		final BalkingThreadService tempVelocityScroller = this.velocityThreadService;
		this.velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService
				(VELOCITY_THREAD_SERVICE_NAME);
		if (tempVelocityScroller != null) {
			tempVelocityScroller.shutdownNow();
		}

		final ExecutorService tempComputeIndex = this.computeIndexThreadService;
		this.computeIndexThreadService =
				ThreadHelper.createLowPrioritySingleThreadExecutorService(COMPUTE_INDEX_THREAD_SERVICE_NAME);

		if (tempComputeIndex != null) {
			tempComputeIndex.shutdownNow();
		}

		ActionRepository.stop();
	}

	/**
	 * Draws the pages before the current one while a gap shows at the strip start, then the pages
	 * after it until the view end is reached, then the current page, and finally the overlays.
	 * Positions chain from currentXOffset through the lengths that drawBitmaps returns.
	 */
	@Override
	public void onDraw(final Canvas leCanvas) {

		if (!isDocumentLoaded()) {
			return;
		}

		final int currentPageIndex = getCurrentPage();
		final long tempDeltaBitmap = this.deltaBitmap;
		// Snapshot of the view matrix for this frame; each drawBitmaps call starts from a fresh
		// copy of it in drawMatrix.
		CoreHelper.update(this.drawMatrixOriginal, getViewMatrix());
		final ScrollingOrientation currentScrollingOrientation = this.scrollingOrientation;
		final FittingType currentFittingType = this.fittingType;
		final Border currentBorder = this.border;
		final int tempViewWidth = getViewWidth();
		final int tempViewHeight = getViewHeight();

		// conversion de decallageGlobalY en decallageCoreY
		this.drawMatrixOriginal.getValues(this.tempDrawMatrixValues);
		// Leading edge of the current page on the scroll axis: deltaBitmap plus the matrix
		// translation on that axis.
		final float currentXOffset = tempDeltaBitmap +
							(currentScrollingOrientation == ScrollingOrientation.VERTICAL ?
							 this.tempDrawMatrixValues[Matrix.MTRANS_Y] :
							 this.tempDrawMatrixValues[Matrix.MTRANS_X]);
		final float currentScaleY = this.tempDrawMatrixValues[Matrix.MSCALE_Y];
		final float currentScaleX = this.tempDrawMatrixValues[Matrix.MSCALE_X];

		// s'il y a un decallage, il montre logiquement qu'il y a une/plusieurs page(s) a afficher
		// à gauche ou en haut.
		if ((currentXOffset > 0) && !isFirstPage(currentPageIndex)) {
			float nextXOffset = currentXOffset +
								drawBitmaps(leCanvas, CoreHelper.update(this.drawMatrix, this.drawMatrixOriginal), currentScaleX,
										currentScaleY, -1, 0, false,
										currentPageIndex, currentScrollingOrientation, tempDeltaBitmap,
										currentFittingType, currentBorder,
										tempViewWidth, tempViewHeight);

			// le deuxieme decallage peut prendre un certain temps à arriver, il est
			// donc occasionne des saccades sur l'image précedente
			int incompressibleErrorCounter = 100;

			// Keeps going back while the last placed page still starts inside the view and the
			// page exists. The counter is shared by the whole loop, so a frame makes at most 100
			// failed attempts in total.
			for (int n = -2; (nextXOffset > 0) && isBitmapExist(currentPageIndex + n) && (incompressibleErrorCounter > 0); n--) {
				float tempNextXOffset;
				// le compteur ne decroit que lorsqu'aucun decallage n'a pu etre calcule
				do {
					// The offset is passed relative to the current page's edge, so page n lands at
					// that edge plus the lengths returned so far.
					tempNextXOffset = drawBitmaps(leCanvas, CoreHelper.update(this.drawMatrix, this.drawMatrixOriginal), currentScaleX,
							currentScaleY,
							n, nextXOffset - currentXOffset, true, currentPageIndex, currentScrollingOrientation,
							tempDeltaBitmap, currentFittingType,
							currentBorder,
							tempViewWidth, tempViewHeight);
				} while ((tempNextXOffset == 0) && (incompressibleErrorCounter-- > 0));

				nextXOffset += tempNextXOffset;
			}
		}

		DrawableItem firstPicture = getBitmap(currentPageIndex, false);

		if (firstPicture != null) {

			final float firstPictureX = getBitmapWidth(firstPicture);
			final float firstPictureY = getBitmapHeight(firstPicture);
			float firstPictureScaledY;
			if (currentScrollingOrientation == ScrollingOrientation.VERTICAL) {
				firstPictureScaledY =
						currentScaleY * getBitmapHeightSizeToScreenSize(firstPictureX, firstPictureY, tempViewWidth,
								tempViewHeight);
			} else {
				firstPictureScaledY =
						currentScaleX * getBitmapWidthSizeToScreenSize(firstPictureX, firstPictureY, tempViewWidth,
								tempViewHeight);
			}

			float heightTest;
			// s'il n'y a pas assez d'image pour combler entierement l'ecran.
			if (currentScrollingOrientation == ScrollingOrientation.VERTICAL) {
				heightTest = tempViewHeight;
			} else {
				heightTest = tempViewWidth;
			}

			// When the current page's trailing edge is short of the view end and more pages
			// follow, page +1 is drawn after it. previousXOffset becomes the current page's
			// trailing edge, which is page +1's leading edge.
			if (((currentXOffset + firstPictureScaledY) < heightTest) && !isLastPage(currentPageIndex)) {
				float previousXOffset =
						currentXOffset + drawBitmaps(leCanvas, CoreHelper.update(this.drawMatrix, this.drawMatrixOriginal),
								currentScaleX, currentScaleY, 1, 0,
								false,
								currentPageIndex, currentScrollingOrientation, tempDeltaBitmap, currentFittingType,
								currentBorder,
								tempViewWidth, tempViewHeight); // S'il n'y a pas
				// de precedent, la fonction ne l'affiche pas, donc l'affichage ne sera pas impacte en y

				// le deuxieme decallage peut prendre un certain temps à arriver, il est
				// donc occasionne des saccades sur l'image précedente

				if (previousXOffset < heightTest) {
					int incompressibleErrorCounter = 100;
					// The same chaining forward: each page n is placed after its reference n - 1
					// until the view end is passed, with the same 100-attempt budget.
					for (int n = 2; (previousXOffset < heightTest) && isBitmapExist(currentPageIndex + n)
									&& (incompressibleErrorCounter > 0); n++) {
						float tempPreviousXOffset;
						do {
							tempPreviousXOffset = drawBitmaps(leCanvas, CoreHelper.update(this.drawMatrix, this.drawMatrixOriginal),
									currentScaleX,
									currentScaleY, n, previousXOffset - currentXOffset, true, currentPageIndex,
									currentScrollingOrientation,
									tempDeltaBitmap, currentFittingType, currentBorder, tempViewWidth, tempViewHeight);
						} while ((tempPreviousXOffset == 0) && (incompressibleErrorCounter-- > 0));

						previousXOffset += tempPreviousXOffset;
					}
				}
			}

			// dessiner le bitmap courant, quoiqu'il arrive
			drawBitmaps(leCanvas, CoreHelper.update(this.drawMatrix, this.drawMatrixOriginal), currentScaleX, currentScaleY,
					0,
					0, false, currentPageIndex, currentScrollingOrientation, tempDeltaBitmap, currentFittingType,
					currentBorder,
					tempViewWidth, tempViewHeight);

		} else {

			// No drawable for the current page yet: a SafeAsyncTask calls getBitmap with true for
			// that page, then invalidates so a later frame can find it.
			final int tempPageIndex = currentPageIndex;

			// on veut ici un affichage ASAP.
			new SafeAsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(final Void... params) {
					getBitmap(tempPageIndex, true);
					return null;
				}

				@Override
				protected void onPostExecute(final Void param) {
					invalidate();
				}
			}.executeInUIThread();
		}

		// Outside a pinch, each frame queues an index update carrying the page and deltaBitmap it
		// was drawn with.
		if (!isInZoom) {
			final ExecutorService service = this.computeIndexThreadService;
			if ((service != null) && !service.isShutdown()) {
				service.submit(new ComputeCurrentIndexTask(currentPageIndex, tempDeltaBitmap));
			}
		}

		// Overlays are drawn after the pages so they stay on top.
		drawProgressBar(leCanvas);
		drawComicsTitle(leCanvas);
		drawPageProgress(leCanvas);
	}

	@Override
	public void onImageLoaded(final int pageIndex) {
		// l'affichage de l'image a besoin que toutes les pages affiche soit à jour.
		// toutes les pages se reaffiche lors du reaffichage, donc le premier n
		// rafraichit bcp trop d'affichage
		// de plus ce refraichissement est charge uniquement si l'une des images
		// en cours d'affichage a bel et bien bien été chargees.
		if (Math.abs(getCurrentPage() - pageIndex) < LIMIT_PAGE_OFFSET_TO_REFRESH) {
			postInvalidate();
		}
	}

	/**
	 * Resets only deltaBitmap; the matrix translation stays as it is.
	 */
	@Override
	public void resetDeltaBitmap() {
		this.deltaBitmap = 0;
	}

	/**
	 * Uses the configured scrollStep, then the current page as the starting page.
	 */
	@Override
	public long getSwitchOffset(final Switch direction) {
		return getSwitchOffset(direction, this.scrollStep);
	}

	@Override
	public long getSwitchOffset(final Switch direction, final ScrollStep step) {
		return getSwitchOffset(direction, step, getCurrentPage());
	}

	/**
	 * Returns the translation along the scroll axis that moves the strip by one step: negative
	 * goes forward (NEXT), positive goes back (PREVIOUS). It measures from the live view matrix,
	 * not from savedMatrix.
	 */
	@Override
	public long getSwitchOffset(final Switch direction, final ScrollStep step, final int startingPageIndex) {
		final long tempDeltaBitmap = this.deltaBitmap;
		final ScrollingOrientation currentScrollingOrientation = this.scrollingOrientation;
		getViewMatrix().getValues(this.switchOffsetMatrixValues);
		final long currentXOffset =
				(long) (tempDeltaBitmap + (currentScrollingOrientation == ScrollingOrientation.VERTICAL ?
										   this.switchOffsetMatrixValues[Matrix.MTRANS_Y] :
										   this.switchOffsetMatrixValues[Matrix.MTRANS_X]));

		if (Switch.CURRENT == direction) {
			// CURRENT brings the current page's leading edge back to 0: an edge at -250 gives
			// +250.
			return -currentXOffset;
		}

		long nextXOffset = 0;

		final int tempViewWidth = getViewWidth();
		final int tempViewHeight = getViewHeight();
		int n = -1;
		DrawableItem l_Compte;

		switch (step) {
		// Screen fractions use integer division: a 1600 px view gives -1600, -800 or -533 for
		// NEXT. Any other direction leaves 0.
		case SCREEN:
			if (Switch.NEXT == direction) {
				nextXOffset = currentScrollingOrientation == ScrollingOrientation.VERTICAL ? -tempViewHeight :
							  -tempViewWidth;
			} else if (Switch.PREVIOUS == direction) {
				nextXOffset = currentScrollingOrientation == ScrollingOrientation.VERTICAL ? tempViewHeight :
							  tempViewWidth;
			}
			break;

		case HALF_SCREEN:
			if (Switch.NEXT == direction) {
				nextXOffset = currentScrollingOrientation == ScrollingOrientation.VERTICAL ? -tempViewHeight / 2 :
							  -tempViewWidth / 2;
			} else if (Switch.PREVIOUS == direction) {
				nextXOffset = currentScrollingOrientation == ScrollingOrientation.VERTICAL ? tempViewHeight / 2 :
							  tempViewWidth / 2;
			}
			break;

		case THIRD_SCREEN:
			if (Switch.NEXT == direction) {
				nextXOffset = currentScrollingOrientation == ScrollingOrientation.VERTICAL ? -tempViewHeight / 3 :
							  -tempViewWidth / 3;
			} else if (Switch.PREVIOUS == direction) {
				nextXOffset = currentScrollingOrientation == ScrollingOrientation.VERTICAL ? tempViewHeight / 3 :
							  tempViewWidth / 3;
			}
			break;

		// BITMAP NEXT moves the next page's leading edge to 0. An edge at -200 with a 1000 px
		// current page gives -(-200 + 1000) = -800. A missing or unavailable page returns 0.
		case BITMAP:

			float firstScaleY = this.switchOffsetMatrixValues[Matrix.MSCALE_Y];
			float firstScaleX = this.switchOffsetMatrixValues[Matrix.MSCALE_X];

			if (Switch.NEXT == direction) {
				l_Compte = getBitmap(startingPageIndex, true);
				if ((l_Compte != null) && l_Compte.isAvailable()) {
					final float l_Width = l_Compte.getWidth(tempViewWidth, tempViewHeight, currentScrollingOrientation);
					final float l_Height =
							l_Compte.getHeight(tempViewWidth, tempViewHeight, currentScrollingOrientation);

					nextXOffset = currentScrollingOrientation == ScrollingOrientation.VERTICAL ?
								  (long) (-(currentXOffset + firstScaleY *
											getBitmapHeightSizeToScreenSize(l_Width,
													l_Height,
													tempViewWidth,
													tempViewHeight))) :
								  (long) (-(currentXOffset + firstScaleX *
											getBitmapWidthSizeToScreenSize(l_Width, l_Height, tempViewWidth, tempViewHeight)));

				}
			} else if (Switch.PREVIOUS == direction) {
				// BITMAP PREVIOUS: each candidate sum puts the leading edge of the earliest page
				// added so far at 0. Pages keep being added while that move is 10 px or less
				// backwards. Edge 0 with a 1200 px page before gives 1200 at once. Edge 1500 gives
				// -300, so the next page back (say 1000 px) is added, for 700. It stops early with
				// the partial sum when a page is missing or unavailable.
				long previousXOffset = -currentXOffset;

				// on remonte les pages precedentes jusqu'a depasser le debut de l'ecran
				while (nextXOffset <= 10) {
					if (!isBitmapExist(startingPageIndex + (n))) {
						break;
					}
					l_Compte = getBitmap(startingPageIndex + (n), true);
					if ((l_Compte != null) && l_Compte.isAvailable()) {

						final float l_Width = l_Compte.getWidth(tempViewWidth, tempViewHeight,
								currentScrollingOrientation);
						final float l_Height =
								l_Compte.getHeight(tempViewWidth, tempViewHeight, currentScrollingOrientation);

						nextXOffset = currentScrollingOrientation == ScrollingOrientation.VERTICAL ?
									  (long) ((previousXOffset + firstScaleY *
											   getBitmapHeightSizeToScreenSize(l_Width,
													   l_Height,
													   tempViewWidth,
													   tempViewHeight))) :
									  (long) (previousXOffset + firstScaleX *
											  getBitmapWidthSizeToScreenSize(l_Width,
													  l_Height,
													  tempViewWidth,
													  tempViewHeight));
						n--;
						previousXOffset = nextXOffset;
					} else {
						break;
					}
				}
			}

			break;

		default:
			break;
		}

		return nextXOffset;

	}

	/**
	 * Queues a fling that starts at the last applied offset; nothing is queued when the service is
	 * missing or shut down.
	 */
	@Override
	public void manageVelocity(final float decallageX, final float decallageY, final float velocityX,
							   final float velocityY) {

		final MultipleImageViewVelocityRunnable velocityTask =
				new MultipleImageViewVelocityRunnable(decallageX, decallageY, velocityX, velocityY);

		final BalkingThreadService tempVelocityThreadService = this.velocityThreadService;
		if ((tempVelocityThreadService != null) && !tempVelocityThreadService.isShutdown()) {
			tempVelocityThreadService.pushTask(velocityTask);
		}
	}

	/**
	 * Returns 2 when the orientation changed and was saved under PROPERTY_SCROLLING_ORIENTATION,
	 * and 0 for null or an unchanged value. apply() commits the preference without blocking.
	 */
	@Override
	public int setScrollingOrientation(final ScrollingOrientation scrollingOrientation) {
		int retour = 0;

		if ((this.scrollingOrientation != scrollingOrientation) && (scrollingOrientation != null)) {
			this.scrollingOrientation = scrollingOrientation;

			final SharedPreferences.Editor editor = this.preference.edit();
			editor.putString(ChallengerViewer.PROPERTY_SCROLLING_ORIENTATION,
					scrollingOrientation.name());
			editor.apply();
			retour = 2;
		}

		return retour;
	}

	/**
	 * Stores fresh services in both fields and calls shutdownNow on the old ones.
	 */
	@Override
	public void pause() {
		super.pause();
		final BalkingThreadService tempVelocityThreadService = this.velocityThreadService;
		this.velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService
				(VELOCITY_THREAD_SERVICE_NAME);

		if (tempVelocityThreadService != null) {
			tempVelocityThreadService.shutdownNow();
		}

		final ExecutorService tempComputeIndexService = this.computeIndexThreadService;
		this.computeIndexThreadService =
				ThreadHelper.createLowPrioritySingleThreadExecutorService(COMPUTE_INDEX_THREAD_SERVICE_NAME);

		if (tempComputeIndexService != null) {
			tempComputeIndexService.shutdownNow();
		}
	}

	/**
	 * Recreates a service only when its field is null or shut down. After pause, both fields
	 * already hold fresh services, and those are kept.
	 */
	@Override
	public void resume() {
		super.resume();
		final BalkingThreadService tempVelocityThreadService = this.velocityThreadService;

		if ((tempVelocityThreadService == null) || tempVelocityThreadService.isShutdown()) {
			this.velocityThreadService = ThreadHelper.createHighPriorityBalkingThreadService
					(VELOCITY_THREAD_SERVICE_NAME);
		}

		final ExecutorService tempComputeIndexService = this.computeIndexThreadService;

		if ((tempComputeIndexService == null) || tempComputeIndexService.isShutdown()) {
			this.computeIndexThreadService =
					ThreadHelper.createLowPrioritySingleThreadExecutorService(COMPUTE_INDEX_THREAD_SERVICE_NAME);
		}
	}

	/**
	 * True while the velocity service reports a running task, that is, during a fling or swipe
	 * animation.
	 */
	@Override
	public boolean isVelocityScrolling() {
		final BalkingThreadService tempVelocityThreadService = this.velocityThreadService;
		return (tempVelocityThreadService != null) && tempVelocityThreadService.isTaskRunning();
	}

	@Override
	public ScrollingOrientation getScrollingOrientation() {
		return this.scrollingOrientation;
	}

	/**
	 * Fling task: beforeStart configures a Scroller, and run feeds its positions to scroll with
	 * ScrollSource.VELOCITY. Positions start at the release offset because scroll measures from
	 * savedMatrix, which still holds the drag anchor.
	 */
	class MultipleImageViewVelocityRunnable extends BalkableTask {

		private final float velocityX;
		private final float velocityY;
		private final float decallageX;
		private final float decallageY;
		/**
		 * Last position read from the scroller; it starts at 0, so the first step is compared
		 * against 0.
		 */
		private int currentScrollX;
		private int currentScrollY;
		/**
		 * Created in beforeStart and read by run, so beforeStart must run first.
		 */
		private Scroller p_Scroller;

		MultipleImageViewVelocityRunnable(final float decallageX, final float decallageY, final float velocityX,
										  final float velocityY) {
			this.decallageX = decallageX;
			this.decallageY = decallageY;
			this.velocityX = velocityX;
			this.velocityY = velocityY;
		}

		@Override
		public void beforeStart() {
			this.p_Scroller = new Scroller(MultipleImageView.this.getContext());
			boolean velocity = true;
			int finalX = 0;
			int finalY = 0;

			// Swipe mode: a fling mostly along the scroll axis (speed above getSwipeVelocityMin
			// and more than twice the cross-axis speed) snaps to the previous page for a positive
			// speed, or to the next page for a negative one, using BITMAP switch offsets. Example:
			// vertical speeds (300, -2500) pass 2500 > 600 and snap to NEXT when the minimum is
			// below 2500.
			if (MultipleImageView.this.isSwipeGestureActivated()) {
				final int currentPage = MultipleImageView.this.getCurrentPage();
				final float validVertical = Math.abs(this.velocityY);
				final float validHorizontal = Math.abs(this.velocityX);

				if (ScrollingOrientation.VERTICAL == MultipleImageView.this.scrollingOrientation) {
					// si le "fling" vertical
					// est suffisammment valide par
					// rapport à celui horizontal...
					if ((validVertical > MultipleImageView.this.getSwipeVelocityMin())
						&& (validVertical > (2.0f * validHorizontal))) {

						velocity = false;

						finalY =
								(int) ((this.velocityY > 0) ? MultipleImageView.this.getSwitchOffset(Switch.PREVIOUS, ScrollStep.BITMAP, currentPage) :
									   MultipleImageView.this.getSwitchOffset(Switch.NEXT, ScrollStep.BITMAP, currentPage));
					}
				} else if (validHorizontal > MultipleImageView.this.getSwipeVelocityMin()
						   && (validHorizontal > (2.0f * validVertical))) {
					// si le "fling" est horizontal...
					velocity = false;
					finalX = (int) ((this.velocityX > 0) ?
									MultipleImageView.this.getSwitchOffset(Switch.PREVIOUS, ScrollStep.BITMAP, currentPage) :
									MultipleImageView.this.getSwitchOffset(Switch.NEXT, ScrollStep.BITMAP, currentPage));
				}
			}
			// Free fling: the speeds are scaled by velocity.getRatio and left unbounded, because
			// scroll does the clamping.
			if (velocity) {
				final float velocityXCurve = this.velocityX * MultipleImageView.this.velocity.getRatio();
				final float velocityYCurve = this.velocityY * MultipleImageView.this.velocity.getRatio();

				this.p_Scroller.fling((int) this.decallageX, (int) this.decallageY,
						(int) velocityXCurve, (int) velocityYCurve,
						Integer.MIN_VALUE, Integer.MAX_VALUE,
						Integer.MIN_VALUE, Integer.MAX_VALUE);
			} else {
				// Snap duration in ms is the distance divided by animatedScroller's speed: 800 px
				// at 2000 px/s gives 400 ms.
				final long duration = ((1000L * (Math.abs(finalX) + Math.abs(finalY))) /
									   MultipleImageView.this.animatedScroller.getVelocityInPxlPerSec());
				this.p_Scroller.startScroll((int) this.decallageX, (int) this.decallageY, finalX, finalY,
						(int) duration);
			}

		}

		@Override
		public void run() {
			// Loops until the thread is interrupted or the scroller finishes, sleeping 5 ms when
			// the scroller has not yet moved a whole pixel.
			while (!Thread.currentThread().isInterrupted() && !this.p_Scroller.isFinished()) {

				final boolean more = this.p_Scroller.computeScrollOffset();

				final int currentX = this.p_Scroller.getCurrX();
				final int currentY = this.p_Scroller.getCurrY();

				final int deltaScrollX = Math.abs(currentX - this.currentScrollX);
				final int deltaScrollY = Math.abs(currentY - this.currentScrollY);

				this.currentScrollX = currentX;
				this.currentScrollY = currentY;

				if (!Thread.currentThread().isInterrupted()) {
					if ((deltaScrollX > 0) || (deltaScrollY > 0)) {
						// scroll receives the absolute scroller position, which is the total
						// offset from savedMatrix. A null result (nothing moved) or the scroller's
						// last step ends the scroller.
						MultipleImageView.this.moved = scroll(currentX, currentY, ScrollSource.VELOCITY);

						// au cas où aucun mouvement ne soit possible -> se stopper.
						if ((MultipleImageView.this.moved == null) || !more) {
							this.p_Scroller.forceFinished(true);
						}
					} else if (more) {
						try {
							Thread.sleep(5);
						} catch (final InterruptedException exception) {
							LOG.error("Error while waiting in Multiple Image view Velocity Scrolling",
									exception);
							// Restoring the interrupt flag makes the while condition end the loop.
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		}

		@Override
		public String getKey() {
			// Every velocity task returns this same key.
			return "Velocity Task";
		}

	}

	/**
	 * Index update for one drawn frame, run on computeIndexThreadService; it carries the page
	 * index and deltaBitmap read at draw time.
	 */
	private final class ComputeCurrentIndexTask implements Runnable {

		private final int tempPageIndex;
		private final long tempDeltaBitmap;

		ComputeCurrentIndexTask(final int tempPageIndex, final long tempDeltaBitmap) {
			this.tempPageIndex = tempPageIndex;
			this.tempDeltaBitmap = tempDeltaBitmap;
		}

		@Override
		public void run() {
			// A page turned since that frame (by a key or a tap) is kept; the next frame carries it.
			if (this.tempPageIndex == getCurrentPage()) {
				updateIndex(this.tempPageIndex, this.tempDeltaBitmap);
			}
		}

	}
}
