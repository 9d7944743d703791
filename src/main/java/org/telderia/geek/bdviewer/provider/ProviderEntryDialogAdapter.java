/*
 * SimpleAdapter that highlights one selected row and supplies a fast-scroll section index built
 * from the first letter of each row's "key" value. generateQuickAccessMap rebuilds two structures:
 * quickAccess, which maps each letter to the first row that carries it, and quickAccessPosition,
 * which holds the letters in order of first appearance. The rebuild runs on construction and on
 * every notifyDataSetChanged, so the sections follow the data. setPosition chooses which row
 * getView paints.
 */
package org.telderia.geek.bdviewer.provider;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.core.CoreHelper;

/**
 * List adapter that provide stateful dialog for file selection.
 * 
 */
public final class ProviderEntryDialogAdapter extends SimpleAdapter implements
		SectionIndexer {

	private final Context context;

	/**
	 * Row getView highlights; it starts at 0, so row 0 is highlighted until setPosition is called.
	 */
	private int position;

	// QuickAccess Map
	private final Map<String, Integer> quickAccess = new HashMap<String, Integer>();

	/**
	 * Section labels returned by getSections; an array index here is a section number.
	 */
	private String[] quickAccessPosition;

	public ProviderEntryDialogAdapter(final Context context,
			final List<? extends Map<String, ?>> data, final int resource,
			final String[] from, final int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		generateQuickAccessMap();
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilt before the super call, so listeners notified there already see sections matching
		// the new data.
		generateQuickAccessMap();
		super.notifyDataSetChanged();
	}

	private void generateQuickAccessMap() {
		// Clean Quick Access map
		quickAccess.clear();
		// Generate Quick Access map
		List<String> positions = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			@SuppressWarnings("unchecked")
			final Map<String, String> map = (Map<String, String>) getItem(i);

			final String filename = map.get("key");
			if (null != filename && filename.length() > 0) {
				// Keys "apple", "Avocado", "banana" give section A at row 0 and section B at row
				// 2; "Avocado" adds nothing because A already exists.
				String str = filename.substring(0, 1).toUpperCase();
				if (quickAccess.get(str) == null) {
					quickAccess.put(str, i);
					positions.add(str);
				}
			}
		}
		quickAccessPosition = positions.toArray(new String[0]);
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		View returnView = super.getView(position, convertView, parent);

		// Only apply background to the selected item
		if (position == this.position) {
			returnView.setBackgroundColor(CoreHelper.getTextColorFromTheme(
					context, 79));
		} else {
			// Other rows are reset explicitly because convertView may be a recycled view that
			// still carries the highlight.
			returnView.setBackgroundColor(Color.TRANSPARENT);
		}
		return returnView;
	}

	@Override
	public int getPositionForSection(final int section) {
		int returnValue = -1;
		// Out-of-range sections give -1.
		if (section >= 0 && section < quickAccessPosition.length) {
			String object = quickAccessPosition[section];
			if (null != object) {
				returnValue = quickAccess.get(object);
			}
		}
		return returnValue;
	}

	@Override
	public int getSectionForPosition(final int position) {
		int returnValue = -1;
		if (position >= 0 && position < getCount()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) getItem(position);
			String filename = (String) map.get("key");
			if (null != filename && filename.length() > 0) {
				String first = filename.substring(0, 1).toUpperCase();
				// Linear search over the labels; the result is -1 when the position is out of
				// range or its key is null or empty.
				returnValue = Arrays.asList(quickAccessPosition).indexOf(first);
			}
		}
		return returnValue;
	}

	@Override
	public Object[] getSections() {
		return quickAccessPosition;
	}

	void setPosition(final int position) {
		this.position = position;
	}
}
