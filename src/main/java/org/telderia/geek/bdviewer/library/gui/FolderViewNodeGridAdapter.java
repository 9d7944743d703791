/*
 * Supplies a grid of cover thumbnails from two lists that are shown as one sequence, groups first
 * and then items. getView reuses rows through a ViewHolder, releases the previous bitmap, resets
 * the thumbnail and starts a BitmapWorkerTask. That task loads the cover through the shared
 * database helper and shows it only while the view still carries the same title. The helper is
 * opened in the constructor and released by close. The other public methods find a displayed node
 * by collection or comic id, change its read state or remove it, and pass the change to its
 * parent. The lists are held by reference, so removals also change the caller's lists.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.ImageCache;
import org.telderia.geek.bdviewer.core.SafeAsyncTask;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;

/**
 * This class is used to display the cover grid.
 * 
 */
public final class FolderViewNodeGridAdapter extends BaseAdapter
{

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerBuilder.getLogger(FolderViewNodeGridAdapter.class
            .getName());

    /**
     * Database access.
     */
    private LibraryDBHelper dbHelper;
    /**
     * Inflater.
     */
    private final LayoutInflater inflater;
    /**
     * Groups to display.
     */
    private final List<FolderViewNode> groups;
    /**
     * Items to display.
     */
    private final List<FolderViewNode> items;
    /**
     * Item cover width.
     */
    private final int coverWidth;
    /**
     * Item cover height.
     */
    private final int coverHeight;

    /**
     * Default constructor.
     * 
     * @param context controller activity
     * @param groups groups to display
     * @param items items to display
     * @param coverWidth cover width
     * @param coverHeight cover height
     */
    public FolderViewNodeGridAdapter(final Context context, final List<FolderViewNode> groups,
            final List<FolderViewNode> items, final int coverWidth, final int coverHeight)
    {
        super();
        // The shared helper is opened here and stays open until close() sets the field to null;
        // cover tasks read this field.
        dbHelper = LibraryDBHelper.getInstance();
        dbHelper.open();
        inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.items = items;
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // Get item.
        final FolderViewNode folderViewItem = (FolderViewNode) getItem(position);

        // Recover views.
        View row;
        // The holder is stored in the row's tag so that a reused row skips findViewById.
        ViewHolder holder;
        // Create a row if necessary.
        if (convertView == null)
        {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.library_folder_grid_row, null);
            holder.cover = (FolderViewNodeThumbnailView) row.findViewById(R.id.comic_cover);
            // Both the view size and the layout params use the cover dimensions, so every cell has
            // the same size whatever the bitmap size.
            holder.cover.setViewSize(coverWidth, coverHeight);
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(coverWidth, coverHeight);
            holder.cover.setLayoutParams(lp);
            holder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.setTag(holder);
        }
        else
        {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }
        // Free drawables
        final BitmapDrawable drawable = (BitmapDrawable) holder.cover.getDrawable();
        // Before the row is reused, the previous node's bitmap is returned to ImageCache, but only
        // when its drawable reports that it is not visible.
        if (drawable != null && !drawable.isVisible())
        {
            final Bitmap bmp = drawable.getBitmap();
            if (bmp != null)
            {
                ImageCache.getInstance().recycleBitmap(bmp);
            }
        }
        // Clear image view and background
        holder.cover.setInitialized(false);
        // Image and background are cleared so a reused row does not show the old cover while the
        // new one loads.
        holder.cover.setImageBitmap(null);
        holder.cover.setBackgroundResource(0);
        // Get image
        holder.cover.setName(folderViewItem.getTitle());
        // The task keeps the title as its identifier; if this row is later reused for another
        // node, setName changes and this task no longer loads or shows its cover.
        final BitmapWorkerTask task = new BitmapWorkerTask(holder.cover, folderViewItem.getTitle());
        // The node is passed as params[0] to doInBackground.
        task.executeInUIThread(folderViewItem);
        holder.cover.setComicCount(folderViewItem.getComicCount());
        holder.cover.setReadComicCount(folderViewItem.getReadComicCount());
        holder.cover.setRead(folderViewItem.isAlreadyRead());
        // Bookmark and page percent are set only for comic nodes; for other nodes these fields
        // keep whatever values the view already had.
        if (folderViewItem.isComic())
        {
            holder.cover.setFolderType(FolderViewNodeType.COMIC);
            holder.cover.setBookmark(folderViewItem.isBookmarked());
            holder.cover.setPagePercentDescription(folderViewItem.getPagePercentDescription());
        }
        else if (folderViewItem.isCollection())
        {
            holder.cover.setFolderType(FolderViewNodeType.FOLDER);
        }

        // Return row.
        return row;
    }

    /**
     * Close the database access.
     */
    public final void close()
    {
        // Close database
        if (dbHelper != null)
        {
            // A failure while closing is logged rather than thrown, and the field is set to null
            // either way, so later close calls do nothing.
            try
            {
                dbHelper.close();
            }
            catch (final Throwable error)
            {
                LOG.error("Error while closing db.", error);
            }
            dbHelper = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void finalize() throws Throwable
    {
        // Close database
        close();
        // Do extend finalizer
        super.finalize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getCount()
    {
        // Get counts
        final int groupCount = groups != null ? groups.size() : 0;
        // A null list counts as zero; for example, 3 groups and null items gives a count of 3.
        final int itemCount = items != null ? items.size() : 0;
        // Get size
        return groupCount + itemCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object getItem(final int id)
    {
        // Get object
        FolderViewNode result;
        // Positions below the group count map to groups, and the rest are offset into items; with
        // 3 groups, position 5 maps to items index 2. Items must be non-null for any position past
        // the groups.
        if (groups != null && id < groups.size())
        {
            result = groups.get(id);
        }
        else
        {
            final int imgId = groups != null ? id - groups.size() : id;
            result = items.get(imgId);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final long getItemId(final int id)
    {
        // The position doubles as the id, so ids shift after a removal.
        return id;
    }

    /**
     * Update the read state of the displayed collection with this id.
     * 
     * @param id collection id
     * @param alreadyRead read state
     */
    public final void setCollectionAlreadyRead(final long id, final boolean alreadyRead)
    {
        // For collections
        if (groups != null)
        {
            for (final FolderViewNode collec : groups)
            {
                final List<Long> ids = collec.getCollectionIds();
                // The id is boxed so that contains matches the Long elements by value.
                if (ids != null && ids.contains(Long.valueOf(id)))
                {
                    collec.setAlreadyRead(alreadyRead);
                    // Marking a collection unread also rewinds it to page index 0 and its first
                    // page.
                    if (!alreadyRead)
                    {
                        collec.setCurrentPageIndex(0);
                        collec.setPageToLoad(collec.getFirstPage());
                    }
                    // After the change, the stored read status of the group and of all its
                    // children is cleared.
                    collec.clearReadStatus();
                    collec.clearChildReadStatus();
                    // Only the first matching collection is updated.
                    break;
                }
            }
        }
    }

    /**
     * Update the read state of the displayed comic with this id.
     * 
     * @param id comic id
     * @param alreadyRead read state
     */
    public final void setComicAlreadyRead(final long id, final boolean alreadyRead)
    {
        // For items
        if (items != null)
        {
            for (final FolderViewNode comic : items)
            {
                final ComicItem item = comic.getComicItem();
                // Nodes without a ComicItem are skipped.
                if (item != null && item.getComicId() == id)
                {
                    comic.setAlreadyRead(alreadyRead);
                    if (!alreadyRead)
                    {
                        comic.setCurrentPageIndex(0);
                        comic.setPageToLoad(comic.getFirstPage());
                    }
                    final FolderViewNode parent = comic.getParent();
                    if (parent != null)
                    {
                        // Only the direct parent's read status is cleared, not that of further
                        // ancestors.
                        parent.clearReadStatus();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Remove the displayed collection with this id.
     * 
     * @param collectionId collection id
     */
    public final void removeCollection(final long collectionId)
    {
        // Remove from groups
        if (groups != null)
        {
            // An explicit iterator allows itGro.remove() during the loop without a
            // ConcurrentModificationException on standard lists.
            for (final Iterator<FolderViewNode> itGro = groups.iterator(); itGro.hasNext();)
            {
                final FolderViewNode grp = itGro.next();
                final List<Long> ids = grp.getCollectionIds();
                if (ids != null && ids.contains(Long.valueOf(collectionId)))
                {
                    // Remove from list
                    itGro.remove();
                    // Propagate to parents
                    final FolderViewNode parent = grp.getParent();
                    if (parent != null)
                    {
                        // The parent drops the collection from its own data before its read status
                        // is cleared; the loop stops at the first match.
                        parent.removeCollection(collectionId);
                        parent.clearReadStatus();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Remove the displayed comic with this id.
     * 
     * @param comicId comic id
     */
    public final void removeComic(final long comicId)
    {
        // Remove from items
        if (items != null)
        {
            for (final Iterator<FolderViewNode> itComi = items.iterator(); itComi.hasNext();)
            {
                final FolderViewNode comi = itComi.next();
                final ComicItem item = comi.getComicItem();
                if (item != null && item.getComicId() == comicId)
                {
                    // Remove from list
                    itComi.remove();
                    // Propagate to parents
                    final FolderViewNode parent = comi.getParent();
                    if (parent != null)
                    {
                        // Same order as for collections: the parent removes the comic first, then
                        // its read status is cleared.
                        parent.removeComic(comicId);
                        parent.clearReadStatus();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Used for performance.
     */
    private static final class ViewHolder
    {
        /**
         * The thumbnail view of the row, set once when the row is inflated.
         */
        private FolderViewNodeThumbnailView cover;
    }

    /**
     * An asynchronous task to handle cover display.
     */
    private final class BitmapWorkerTask extends SafeAsyncTask<FolderViewNode, Void, Bitmap>
    {
        /**
         * The view to update.
         */
        private final WeakReference<FolderViewNodeThumbnailView> imageViewReference;
        /**
         * View main identifier.
         */
        private final String identifier;

        /**
         * Default constructor.
         * 
         * @param imageView image view to update
         * @param id image view identifier
         */
        public BitmapWorkerTask(final FolderViewNodeThumbnailView imageView, final String id)
        {
            super();
            // A weak reference lets a pending task avoid keeping a view alive after the grid has
            // dropped it.
            imageViewReference = new WeakReference<FolderViewNodeThumbnailView>(imageView);
            identifier = id;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Bitmap doInBackground(final FolderViewNode... params)
        {
            Bitmap result = null;
            // Is the view still referenced?
            if (imageViewReference != null)
            {
                final FolderViewNodeThumbnailView imageView = imageViewReference.get();
                // Load cover only if the view still shows this node
                if (imageView != null && identifier.equals(imageView.getName()))
                {
                    // Reads the adapter's dbHelper field at the moment the task runs.
                    result = params[0].getCover(dbHelper);
                }
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(final Bitmap result)
        {
            // The check is repeated here because the row may have been reused for another node
            // while the cover was loading.
            if (imageViewReference != null)
            {
                final FolderViewNodeThumbnailView imageView = imageViewReference.get();
                // Display bitmap
                if (imageView != null && identifier.equals(imageView.getName()))
                {
                    // A null result leaves the image empty, but the view is still marked
                    // initialized and still fades in.
                    if (result != null)
                    {
                        imageView.setImageBitmap(result);
                        imageView.setBackgroundResource(0);
                    }
                    imageView.setInitialized(true);
                    // Start image animation.
                    final Animation anim = AnimationUtils.loadAnimation(imageView.getContext(),
                            android.R.anim.fade_in);
                    imageView.startAnimation(anim);
                }
            }
        }
    }
}
