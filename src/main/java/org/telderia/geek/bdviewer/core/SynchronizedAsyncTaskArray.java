/*
 * Holds a fixed number of SafeAsyncTask slots addressed by index, so a caller can track, count and
 * cancel the background task kept in each slot. Every accessor ignores an index outside 0 to
 * size-1, and get returns null there. Purging cancels a task that is not already cancelled,
 * allowing interruption, and then clears its slot.
 */
package org.telderia.geek.bdviewer.core;

import android.os.AsyncTask;

public final class SynchronizedAsyncTaskArray<T, U, V>
{
	private final SafeAsyncTask<T, U, V>[] array;
	private final int                      size;
	
	@SuppressWarnings("unchecked")
    public SynchronizedAsyncTaskArray(int size)
	{
		// A generic array cannot be created directly, so a raw array is assigned, hence the
		// unchecked suppression; all slots start null.
		this.array = new SafeAsyncTask[size];
		this.size = size;
	}

	public SafeAsyncTask<T, U, V> get(int index)
	{		
		SafeAsyncTask<T, U, V> item = null;
		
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
		
		for(SafeAsyncTask<T, U, V> item : array)
		{
			if(item != null)
			{
				count++;
			}
		}
		
		return count;
	}
	
	public void set(SafeAsyncTask<T, U, V> item, int i)
	{
		if(i >= 0 && i < this.size)
		{				
			this.array[i] = item;			
		}
	}
	
	public void purgeTasks()
	{
		for (int i = 0; i < this.size; i++)
		{
			AsyncTask<T, U, V> task = array[i];
			if(task != null)
			{
				if(!task.isCancelled())
				{
				    task.cancel(true);
				}
				array[i] = null;
			}
		}
	}

	public void purgeTask(int index)
	{
		if(index >= 0 && index < this.size)
		{
			AsyncTask<T, U, V> task = array[index];
			if(task != null)
			{
				if(!task.isCancelled())
				{
                    task.cancel(true);
				}
				array[index] = null;
			}
		}
	}

	public int getSize()
    {
	    return size;
    }
}
