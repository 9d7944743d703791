package org.telderia.geek.bdviewer.provider.dlna.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.telderia.geek.bdviewer.R;

/**
 * Used to display items in the directory list
 */
public final class CustomListAdapter extends ArrayAdapter<CustomListItem> {
    /**
     * Constructor of the bean
     * @param context   The current context
     */
    public CustomListAdapter(Context context) {
        // The resource id 0 is never inflated, because getView builds its own rows.
        super(context, 0);
    }

    /**
     *
     * @param position      The position of the item
     * @param convertView   The view in which the item is displayed
     * @param parent        The parent of the view
     * @return              The view to display in the list
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list passes one, and inflates a new row otherwise.
        View workingView = getWorkingView(convertView);
        ViewHolder viewHolder = getViewHolder(workingView);
        CustomListItem object = getItem(position);

        viewHolder.imageView.setImageResource(object.getIcon());
        // Set on every bind because a recycled row keeps the state of the item it showed before.
        viewHolder.imageView.setVisibility(View.VISIBLE);

        // Set item text
        viewHolder.titleView.setText(object.getTitle());

        return workingView;
    }

    /**
     * Get inflated view
     * @param convertView   The view to inflate
     * @return              The inflated view
     */
    private View getWorkingView(View convertView) {
        View workingView = null;

        if (null == convertView) {
            //Inflate the View for this ListRow
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout_ attributes of the row root are not applied.
            workingView = inflater.inflate(R.layout.file_dialog_row, null);
        } else {
            workingView = convertView;
        }

        return workingView;
    }

    /**
     * Get or create the ViewHolder for the view
     *
     * @param workingView   The view to check for ViewHolder
     * @return              The ViewHolder for the view
     */
    private ViewHolder getViewHolder(View workingView)
    {
        Object tag = workingView.getTag();
        ViewHolder viewHolder = null;

        // A row with no tag or a foreign tag gets a new holder. The holder replaces the tag, so
        // its lookups run once per row.
        if (null == tag || !(tag instanceof ViewHolder))
        {
            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) workingView.findViewById(R.id.fdrowimage);
            viewHolder.titleView = (TextView) workingView.findViewById(R.id.fdrowtext);

            workingView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) tag;
        }

        return viewHolder;
    }

    /**
     * ViewHolder used to contain a cache of the item fields to display
     */
    private static final class ViewHolder
    {
        /** Device image */
        public ImageView imageView;
        /** Title name */
        public TextView titleView;
    }
}
