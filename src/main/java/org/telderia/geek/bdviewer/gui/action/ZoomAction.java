package org.telderia.geek.bdviewer.gui.action;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

/**
 * Zooms the image view at the point of the last touch. Every event seen by addMovement overwrites
 * the saved x and y, and start passes that point with the view's double-tap scale to toggleZoom.
 */
public final class ZoomAction extends AbstractAction {
	private float x, y;
	private final AbstractChallengerImageView view;
	private final String name;
	
	public ZoomAction(final AbstractChallengerImageView view) {
		this.view = view;
		name = ChallengerViewer.getContext().getString(R.string.action_zoom);
	}

	@Override
	public void addMovement(final MotionEvent event) {
		// Any action type updates the point, so start uses the most recent event, e.g. a tap at
		// (120, 400) zooms around that spot.
		x = event.getX();
		y = event.getY();
	}
	
	@Override
	public synchronized void start() {
		// Before any event has been seen, the point is (0, 0).
		view.toggleZoom(new PointF(x, y), view.getDoubleTapZoomScale());
	}

	@Override
	public ID getId() {
		return ID.ZOOM_ACTION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void stop() {
	}
}
