/*
 * Two-valued switch that pairs a boolean flag with a localized label read once when the enum class
 * first loads. isActive exposes the flag and toString the label.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.content.Context;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum BitmapSizeMemoryProtection {
	ACTIVE(R.string.option_bitmap_size_memory_protection_active, true),
	NOT_ACTIVE(R.string.option_bitmap_size_memory_protection_not_active, false);

    /**
     * Protection starts active unless another value is chosen.
     */
    public final static BitmapSizeMemoryProtection DEFAULT = BitmapSizeMemoryProtection.ACTIVE; 

	private final boolean active ;
	private final String text;

	private BitmapSizeMemoryProtection(final int textId, final boolean active) {
		final Context context = ChallengerViewer.getContext();
		this.text = context.getString(textId);
		this.active = active ;
	}

	public boolean isActive() {
		return this.active;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
