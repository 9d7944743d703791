/*
 * Builds one row per library, showing its active flag in a check box, its name and its description
 * info. The theme text color is read once in the constructor and applied to the provider label
 * only when a row is first inflated. Recycled rows reuse the ViewHolder kept in the view tag, so
 * only the data is bound again. A null list gives zero rows.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.library.db.Library;

/**
 * Adapter for displaying list of the library.
 */
public final class LibraryListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	private final List<Library> libraries;

	private final int textColor;

	/**
	 * Default Constructor.
	 * 
	 * @param ctx
	 *            The context in which the list is displayed
	 * @param librariesList
	 *            The list of libraries that will be displayed
	 */
	public LibraryListAdapter(final Context ctx, final List<Library> librariesList) {
		super();
		this.inflater = LayoutInflater.from(ctx);
		this.libraries = librariesList;
		// Read once here, so rows do not look up the theme each time they are bound.
		this.textColor = CoreHelper.getTextColorFromTheme(ctx);
	}

	private static final class ViewHolder {
		private TextView name;
		private TextView provider;
		private CheckBox active;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		final ViewHolder holder;
		final View newView;

		// The code inside this 'if' block is run only for views that
		// have not been converted yet.
		if (convertView == null) {
			holder = new ViewHolder();
			newView = this.inflater.inflate(R.layout.library_list_row,
					null);
			holder.active = (CheckBox) newView
					.findViewById(R.id.library_active);
			holder.name = (TextView) newView
					.findViewById(R.id.library_list_name);
			holder.provider = (TextView) newView
					.findViewById(R.id.library_list_provider);
			// Set only when the row is inflated, because a recycled row keeps the color it already
			// has.
			holder.provider.setTextColor(this.textColor);
			newView.setTag(holder);
		} else {
			newView = convertView;
			holder = (ViewHolder) newView.getTag();
		}
		// A null list gives zero rows through getCount, so getItem is never asked for a row here.
		final Library library = (Library) this.getItem(position);
		holder.active.setChecked(library.isActive());
		holder.name.setText(library.getName());
		holder.provider.setText(library.getDescriptionInfo());
		return newView;
	}

	@Override
	public int getCount() {
		return this.libraries != null ? this.libraries.size() : 0;
	}

	@Override
	public Object getItem(final int position) {
		return this.libraries != null ? this.libraries.get(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		// The position is the id, so ids shift whenever the list changes.
		return position;
	}

}
