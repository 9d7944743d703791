/*
 * Adapts a list of OptionGroup objects to a two-level expandable list. Each group row shows a
 * title and a description resolved from string resource ids, and each child row shows an Option's
 * ready-made title and description. Both row kinds inflate a layout once, cache its two text views
 * in a ViewHolder stored as the view's tag, and reuse them when the list hands back a recycled
 * view. The adapter reads the caller's list directly rather than a copy, and every lookup indexes
 * it by group position.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

public final class ExpandableOptionAdapter extends BaseExpandableListAdapter {

	/**
	 * Holds the two text views of a row so findViewById runs only when a row is first inflated,
	 * not on every rebind.
	 */
	private static final class ViewHolder {
		private TextView description;
		private TextView title;
	}

	private final LayoutInflater inflater;
	/**
	 * Theme text colour, read once from the constructor's context and applied to every description
	 * view this adapter creates.
	 */
	private final int textColor;
	private final List<OptionGroup> groups;

	public ExpandableOptionAdapter(final Context context, final List<OptionGroup> newGroups) {
		inflater = LayoutInflater.from(context);
		groups = newGroups;
		textColor = CoreHelper.getTextColorFromTheme(context);
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		return groups.get(groupPosition).getOption(childPosition);
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// The id is just the position inside its group, so child 0 of group 0 and child 0 of group
		// 1 both get id 0.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
			View convertView, final ViewGroup parent) {
		ViewHolder holder = null;

		// A recycled view already carries the ViewHolder set below; only a fresh view needs
		// inflating and lookup.
		if (convertView == null) {
			holder = new ViewHolder();

			// Creating the view
			final View newView = inflater.inflate(R.layout.option_row, null);
			holder.title = (TextView) newView.findViewById(R.id.option_text1);
			holder.description = (TextView) newView.findViewById(R.id.option_text2);
			// The colour is set only at creation because a recycled view keeps it, so rebinding
			// need not repeat it.
			holder.description.setTextColor(textColor);
			newView.setTag(holder);
			convertView = newView;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Building
		final Option option = groups.get(groupPosition).getOption(childPosition);

		// Options supply finished strings, unlike groups, which supply resource ids that must be
		// resolved.
		final String title = option.getTitle();
		holder.title.setText(title);

		final String description = option.getDescription();
		holder.description.setText(description);

		return convertView;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		return groups.get(groupPosition).getOptionCount();
	}

	@Override
	public Object getGroup(final int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		// Group ids are positions, so an id names whatever group sits at that index.
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
			final ViewGroup parent) {
		ViewHolder holder = null;

		// Same creation-or-reuse path as child rows, but with the option_group layout.
		if (convertView == null) {
			holder = new ViewHolder();

			// Creating the view
			final View newView = inflater.inflate(R.layout.option_group, null);
			holder.title = (TextView) newView.findViewById(R.id.option_text1);
			holder.description = (TextView) newView.findViewById(R.id.option_text2);
			holder.description.setTextColor(textColor);
			newView.setTag(holder);
			convertView = newView;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Building
		final OptionGroup group = groups.get(groupPosition);
		final int titleId = group.getTitleId();
		// Resolved through ChallengerViewer's application context, not the constructor's context;
		// an id with no matching string makes getString throw Resources.NotFoundException.
		holder.title.setText(ChallengerViewer.getContext().getString(titleId));

		final int descriptionId = group.getDescriptionId();
		holder.description.setText(ChallengerViewer.getContext().getString(descriptionId));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids here are positions, so an id stays tied to an index rather than to a particular
		// group or option object.
		return true;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		// Every child row can be selected, whatever its group.
		return true;
	}

}
