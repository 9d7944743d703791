/*
 * Keeps a fixed row of DrawableItem slots and decides, when a new item arrives for a slot, whether
 * it replaces the current one. The stored item is marked as displayed, and any item that is
 * dropped or rejected is marked as no longer displayed. Out-of-range indexes are ignored, and get
 * returns null for them.
 */
package org.telderia.geek.bdviewer.core;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.drawable.DrawableItem;

public final class SynchronizedDrawableItemArray
{
    private static final Logger LOG = LoggerBuilder.getLogger(SynchronizedDrawableItemArray.class);
	
	private final int                size;
	private final DrawableItem[]       array;

	public SynchronizedDrawableItemArray(int size)
	{
		this.array = new DrawableItem[size];
		this.size = size;
	}

	public DrawableItem get(int index)
	{		
		DrawableItem item = null;
		
		if(index >= 0 && index < this.size)
		{					
			item = this.array[index];
		}
		
		return item;
	}

	public void setNull(int index)
	{
		if(index >= 0 && index < this.size)
		{
			this.array[index] = null;
		}
	}
	
	public int getNonNullItemCount()
	{
		int count = 0;
		
		for(int index = 0; index < this.size; index++)
		{
			DrawableItem item = this.array[index];
			if(item != null)
			{
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Returns the item left in the slot, or null for an out-of-range index. Example: an available
	 * thumbnail is stored and an available full image arrives, so the condition is false; the new
	 * item is stored and displayed, and the thumbnail is undisplayed. If another thumbnail arrives
	 * instead, item.isThumbNail() makes the condition true, so the old one stays and the newcomer
	 * is undisplayed.
	 */
	public DrawableItem set(DrawableItem item, int i)
	{
		DrawableItem result = null;
		
		if(i >= 0 && i < this.size)
		{				
			final DrawableItem old = this.array[i];
			
			// Keep the current item unless it is missing, unavailable, or a thumbnail replaced by a full image
			if((item == null) || ((old != null) && (old.isAvailable())
                    && (!(item.isAvailable()) || (!old.isThumbNail()) || item.isThumbNail())))
			{
				result = old;
			}
			else
			{				
				this.array[i] = item;
				item.setDisplayed(true);
				purgeBitmap(old);				
				result = item;
			}
			
			// A rejected newcomer is undisplayed here; with item null this passes null, which
			// purgeBitmap ignores.
			if (item != result)
			{
				purgeBitmap(item);
			}
		}

		return result;
	}

	/**
	 * Only undisplays the items; unlike purgeBitmap(int), the slots keep their references.
	 */
	public void purgeBitmaps()
	{
		for (int i = 0; i < this.size; i++)
		{
			DrawableItem item = this.array[i];
			
			purgeBitmap(item);
		}
	}

	public void purgeBitmap(int index)
	{
		if(index >= 0 && index < this.size)
		{
			DrawableItem item = this.array[index];
			
			purgeBitmap(item);

			this.array[index] = null;
		}
	}

	private static void purgeBitmap(final DrawableItem item)
	{
		if (item != null)
		{
			item.setDisplayed(false);
		}
	}

	public int getSize()
    {
	    return size;
    }
}
