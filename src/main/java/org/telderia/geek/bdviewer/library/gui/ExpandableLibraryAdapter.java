/*
 * Feeds an Android expandable list with comic groups as parent rows and their comics as child
 * rows, and works as a section indexer over the uppercased first letters of group titles for fast
 * scrolling. The constructor opens the shared LibraryDBHelper, and each row view then passes it to
 * getCover, so close must be called once the adapter is done with; finalize closes it too if that
 * call never happened. The quick-access map and its sorted key array are built from the group list
 * and rebuilt when removeCollection drops a group, so section lookups stay in line with group
 * positions. The read-status and removal methods change the groups in place and do not notify the
 * list themselves, so refreshing the view is up to the caller.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.AlreadyReadOverlay;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * Adapter which will contain all comic informations
 */
public final class ExpandableLibraryAdapter extends BaseExpandableListAdapter implements SectionIndexer {
    /**
     * Keeps a row's subviews in the view tag so that a recycled row skips findViewById;
     * lastItemDateDescription is filled only for group rows and stays null in child rows.
     */
    private static final class ViewHolder {
        private ImageView cover;
        private TextView title;
        private TextView countDescription;
        private TextView dateDescription;
        private TextView lastItemDateDescription;
    }

    /**
     * Set to null once it is closed, so close and finalize each close it at most once between
     * them.
     */
    private LibraryDBHelper dbHelper;

    /**
     * Holds the caller's list itself rather than a copy, so removeCollection also removes from the
     * caller's list; a null list is treated as empty by the count and lookup methods.
     */
    private final List<ComicGroup> groups;
    private final LayoutInflater inflater;
    private final int coverWidth;
    private final int coverHeight;
    private final int textColor;
    /**
     * Maps the uppercased first letter of a group title to the position of the first group with
     * that initial.
     */
    private final Map<String, Integer> quickAccess = new HashMap<String, Integer>();

    private static final Logger LOG = LoggerBuilder.getLogger(ExpandableLibraryAdapter.class.getName());
    /**
     * Sorted keys of quickAccess; a section index used by the SectionIndexer methods is an index
     * into this array.
     */
    private String[] quickAccessPosition;

    /**
     * Constructor with list of data comic
     * 
     * @param items
     *            items which contain all comic information
     */
    public ExpandableLibraryAdapter(final Context context, final List<ComicGroup> items, final int coverWidth, final int coverHeight) {
        // Opened here because every row bind looks up its cover through it; close releases it.
        dbHelper = LibraryDBHelper.getInstance();
        dbHelper.open();
        inflater = LayoutInflater.from(context);
        groups = items;
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
        textColor = CoreHelper.getTextColorFromTheme(context);
        // Built last so the section index matches the list that was just stored.
        generateQuickAccessMap(items);
    }

    /**
     * Records only the first group for each initial: titles Alpha, Avenger and Blue at positions
     * 0, 1 and 2 give A->0 and B->2. Null or empty titles get no entry, but i still advances for
     * them, so later positions stay correct.
     */
    private void generateQuickAccessMap(final List<ComicGroup> items) {
        quickAccess.clear();
        if (items != null) {
            int i = 0;
            for (final ComicGroup coll : items) {
                final String title = coll.getTitle();
                if ((title != null) && (title.length() > 0)) {
                    // Taking one character and uppercasing it in the default locale lets "alpha"
                    // and "Alpha" share the section A.
                    final String key = title.substring(0, 1).toUpperCase();
                    if (quickAccess.get(key) == null) {
                        quickAccess.put(key, Integer.valueOf(i));
                    }
                }
                i++;
            }
        }
        // The map is rebuilt after removeCollection, so keys and positions follow the current
        // list.
        quickAccessPosition = quickAccess.keySet().toArray(new String[] {});
        if (quickAccessPosition != null) {
            // Sorting puts the sections in alphabetical order, so keys {B, A} become [A, B], and
            // it lets getSectionForPosition look keys up with binarySearch.
            Arrays.sort(quickAccessPosition);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     */
    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        // childPosition is passed straight to the group with no bounds check here.
        return groups.get(groupPosition).getComic(childPosition);
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
     */
    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, View, android.view.ViewGroup)
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
        ViewHolder holder;
        View view;
        // Only a new row inflates the layout and sizes the cover to coverWidth by coverHeight; a
        // recycled row already has both.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.library_row, null);
            holder.cover = (ImageView) view.findViewById(R.id.comic_cover);
            holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(coverWidth, coverHeight));
            holder.title = (TextView) view.findViewById(R.id.comic_text1);
            holder.countDescription = (TextView) view.findViewById(R.id.comic_text2);
            holder.dateDescription = (TextView) view.findViewById(R.id.comic_text3);
            holder.countDescription.setTextColor(textColor);
            holder.dateDescription.setTextColor(textColor);
            view.setTag(holder);
        } else {
            // We recycle a row that already exists
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Before a reused row gets its new cover, the old bitmap is handed to
        // ImageCache.recycleBitmap if its drawable is not visible; a visible drawable is left
        // alone. The cast expects the cover's drawable to be a BitmapDrawable or null.
        final BitmapDrawable drawable = (BitmapDrawable) holder.cover.getDrawable();
        if ((drawable != null) && !drawable.isVisible()) {
            final Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) {
                ImageCache.getInstance().recycleBitmap(bitmap);
            }
        }
        final ComicItem comic = groups.get(groupPosition).getComic(childPosition);

        // The cover is fetched through dbHelper on every bind, with no caching in this class.
        final Bitmap bmp = comic.getCover(dbHelper);
        holder.cover.setImageBitmap(bmp);
        // The greyscale filter marks a read comic only when the overlay setting is on; the setting
        // falls back to AlreadyReadOverlay.DEFAULT when it has not been stored.
        final boolean activateAlreadyReadOverlay = CoreHelper.getStaticBooleanParameters(
                ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
        if (comic.isAlreadyRead() && activateAlreadyReadOverlay) {
            holder.cover.setColorFilter(CoreHelper.getGreyScaleColorFilter());
        } else {
            // Cleared explicitly, otherwise a recycled row would keep the grey filter of the comic
            // it showed before.
            holder.cover.setColorFilter(null);
        }
        holder.title.setText(comic.getTitle());
        holder.countDescription.setText(comic.getPageCountDescription());
        holder.dateDescription.setText(comic.getItemDateDescription());
        return view;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    @Override
    public int getChildrenCount(final int groupPosition) {
        // Returns 0 for a null list or a null group entry.
        int ret = 0;

        if (groups != null) {
            final ComicGroup coll = groups.get(groupPosition);
            if (coll != null) {
                ret = coll.getComicCount();
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    @Override
    public Object getGroup(final int groupPosition) {
        return (groups != null) ? groups.get(groupPosition) : null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    @Override
    public int getGroupCount() {
        return (groups != null) ? groups.size() : 0;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     */
    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
        // Follows the same inflate-or-recycle pattern as getChildView, with a fourth text view for
        // the date of the group's last item; a reused view must come from a group row, because
        // child rows have no lastItemDateDescription.
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.library_comic_group, null);
            holder.cover = (ImageView) view.findViewById(R.id.comic_cover);
            holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(coverWidth, coverHeight));
            holder.title = (TextView) view.findViewById(R.id.comic_text1);
            holder.countDescription = (TextView) view.findViewById(R.id.comic_text2);
            holder.dateDescription = (TextView) view.findViewById(R.id.comic_text3);
            holder.lastItemDateDescription = (TextView) view.findViewById(R.id.comic_text4);
            holder.countDescription.setTextColor(textColor);
            holder.dateDescription.setTextColor(textColor);
            holder.lastItemDateDescription.setTextColor(textColor);
            view.setTag(holder);
        } else {
            // We recycle a row that already exists
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        final BitmapDrawable drawable = (BitmapDrawable) holder.cover.getDrawable();
        if ((drawable != null) && !drawable.isVisible()) {
            final Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) {
                ImageCache.getInstance().recycleBitmap(bitmap);
            }
        }
        // Unlike a child row, the count text comes from getItemCountDescription and the row also
        // shows the last comic's date.
        final ComicGroup comic = groups.get(groupPosition);

        final Bitmap bmp = comic.getCover(dbHelper);
        holder.cover.setImageBitmap(bmp);
        final boolean activateAlreadyReadOverlay = CoreHelper.getStaticBooleanParameters(
                ChallengerViewer.PROPERTY_ALREADY_READ_OVERLAY_ACTIVE, AlreadyReadOverlay.DEFAULT.isActive());
        if (comic.isAlreadyRead() && activateAlreadyReadOverlay) {
            holder.cover.setColorFilter(CoreHelper.getGreyScaleColorFilter());
        } else {
            holder.cover.setColorFilter(null);
        }

        holder.title.setText(comic.getTitle());
        holder.countDescription.setText(comic.getItemCountDescription());
        holder.dateDescription.setText(comic.getItemDateDescription());
        holder.lastItemDateDescription.setText(comic.getLastComicItemDateDescription());
        return view;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.BaseExpandableListAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        // False because ids are positions, which shift when groups or comics are removed.
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.BaseExpandableListAdapter#isChildSelectable(int, int)
     */
    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    /**
     * Closes db resources.<br/>
     * IMPORTANT after using this adapter, this method should be called
     */
    public void close() {
        // A second call does nothing because dbHelper is nulled after the first; errors while
        // closing are logged and not rethrown.
        if (dbHelper != null) {
            try {
                dbHelper.close();
            } catch (final Throwable e) {
                LOG.error("Error while closing db.", e);
            }
            dbHelper = null;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Closes the helper only if close was never called; errors are logged so that
        // super.finalize still runs.
        if (dbHelper != null) {
            try {
                dbHelper.close();
            } catch (final Throwable e) {
                LOG.error("Error while closing db.", e);
            }
            dbHelper = null;
        }
        super.finalize();
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     */
    @Override
    public int getPositionForSection(final int sectionIndex) {
        // Returns -1 for an index outside the sections; with sections [A, B] and A->0, B->2, index
        // 1 gives position 2.
        int ret = -1;
        if ((sectionIndex >= 0) && (sectionIndex < quickAccessPosition.length)) {
            final String key = quickAccessPosition[sectionIndex];
            if (key != null) {
                ret = (quickAccess.get(key)).intValue();
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.SectionIndexer#getSectionForPosition(int)
     */
    @Override
    public int getSectionForPosition(final int position) {
        // Returns the index of the group's initial in the sorted keys: with keys [A, B], position
        // 1 titled Avenger gives 0. Positions out of range, null groups and groups without a title
        // give 0.
        int ret = 0;
        if ((groups != null) && (position >= 0) && (position < groups.size())) {
            final ComicGroup group = groups.get(position);
            if (group != null) {
                final String title = group.getTitle();
                if ((title != null) && (title.length() > 0)) {
                    final String key = title.substring(0, 1).toUpperCase();
                    ret = Arrays.binarySearch(quickAccessPosition, key);
                }
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.SectionIndexer#getSections()
     */
    @Override
    public Object[] getSections() {
        // Returns the array itself; generateQuickAccessMap replaces it rather than editing it.
        return quickAccessPosition;
    }

    /**
     * Sets the read status of one comic.
     * 
     * @param collectionId
     *            the collection id of which the comic belongs to.
     * @param colId
     *            the id of the comic to retrieve the comic inside the group.
     * @param readStatus
     *            the read status of the comic.
     */
    public void setComicAlreadyRead(final long collectionId, final long colId, final boolean readStatus) {
        // Only the first group whose collection ids contain collectionId is touched.
        // clearReadStatus runs on that group even when it holds no comic with colId.
        if (groups != null) {
            for (final ComicGroup group : groups) {
                if (group != null) {
                    final List<Long> collId = group.getCollectionIds();
                    if ((collId != null) && collId.contains(Long.valueOf(collectionId))) {
                        final ComicItem item = group.getComicFromComicId(colId);
                        if (item != null) {
                            item.setAlreadyRead(readStatus);
                        }
                        group.clearReadStatus();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the read status of one collection
     * 
     * @param collectionId
     *            the id of the collection to search for.
     * @param readStatus
     *            the read status of the collection.
     */
    public void setCollectionAlreadyRead(final long collectionId, final boolean readStatus) {
        // Stops at the first group holding collectionId and sets the read state on that whole
        // group.
        if (groups != null) {
            for (final ComicGroup group : groups) {
                if (group != null) {
                    final List<Long> collId = group.getCollectionIds();
                    if ((collId != null) && collId.contains(Long.valueOf(collectionId))) {
                        group.setAlreadyRead(readStatus);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes a comic from a ComicGroup
     * 
     * @param collectionId
     *            the collection id of which the comic belongs to.
     * @param colId
     *            the id of the comic to retrieve the comic inside the group.
     */
    public void removeComic(final long collectionId, final long colId) {
        // Only the first matching group loses the comic; the quick-access map is not rebuilt,
        // since no group position changes.
        if (groups != null) {
            for (final ComicGroup group : groups) {
                if (group != null) {
                    final List<Long> collId = group.getCollectionIds();
                    if ((collId != null) && collId.contains(Long.valueOf(collectionId))) {
                        group.removeComic(colId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes the collection from the list.
     * 
     * @param collectionId
     *            the id of the collection to remove.
     */
    public void removeCollection(final long collectionId) {
        // The iterator's own remove lets the list change during the loop. The map is rebuilt right
        // after, because later positions shift down: removing position 0 from Alpha, Avenger, Blue
        // turns B->2 into B->1.
        if (groups != null) {
            final Iterator<ComicGroup> it = groups.iterator();
            while (it.hasNext()) {
                final ComicGroup group = it.next();
                if (group != null) {
                    final List<Long> collId = group.getCollectionIds();
                    if ((collId != null) && collId.contains(Long.valueOf(collectionId))) {
                        it.remove();
                        generateQuickAccessMap(groups);
                        break;
                    }
                }
            }
        }
    }
}
