package org.telderia.geek.bdviewer.provider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * ProviderEntryDialogListView is a second implementation of ListView able to
 * refresh the fastScroll section indexer.
 * 
 */
public final class ProviderEntryDialogListView extends ListView {

	/**
	 * @param context the current Context
	 */
	public ProviderEntryDialogListView(Context context) {
		super(context);
	}

	/**
	 * @param context the current Context
	 * @param attrs the current attributes
	 */
	public ProviderEntryDialogListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context the current Context
	 * @param attrs the current attributes
	 * @param defStyle the style definition
	 */
	public ProviderEntryDialogListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Forces the fast-scroll index to reread sections after the data changes. Adapter must be a
	 * BaseAdapter or wrap one, otherwise the cast fails.
	 */
	public void invalidateSectionIndexer() {
		// Fast scroll is turned off, the adapter is notified, then fast scroll is turned back on,
		// so the new scroller is created after the adapter has rebuilt its sections.
		super.setFastScrollEnabled(false);
		ListAdapter adapter = getAdapter();
		BaseAdapter baseAdapter = null;
		if (adapter instanceof WrapperListAdapter) {
			WrapperListAdapter wrapperListAdapter = (WrapperListAdapter) adapter;
			baseAdapter = (BaseAdapter) wrapperListAdapter.getWrappedAdapter();
		} else {
			baseAdapter = (BaseAdapter) adapter;
		}

		baseAdapter.notifyDataSetChanged();
		super.setFastScrollEnabled(true);
		int width = getWidth();
		int height = getHeight();
		// Passes the current size to the freshly created scroller so it lays out at once instead
		// of waiting for the next size change.
		super.onSizeChanged(width, height, width, height);
	}
}
