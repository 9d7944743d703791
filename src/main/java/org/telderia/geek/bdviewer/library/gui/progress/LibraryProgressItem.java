package org.telderia.geek.bdviewer.library.gui.progress;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Class used to manage a progress bar of the library loading dialog.
 */
public final class LibraryProgressItem
{
	/**
	 * The progress bar.
	 */
    private final ProgressBar progress;
    /**
     * The text description of the progress.
     */
    private final TextView detail;
    /**
     * The header of the progress.
     */
    private final TextView header;

    /**
     * Value representing the maximum value of the progress.
     */
    private int max = 100;

    /**
     * Value representing the current value of the progress.
     */
    private int current = 0;
    
    /**
     * Constructor.
     * @param progressCopy : the progress dialog.
     * @param progressId : the resource ID of the progress bar.
     * @param detailId : the resource ID of the detail area.
     * @param headerId : the resource ID of the header.
     */
    public LibraryProgressItem(Dialog progressCopy, int progressId, int detailId, int headerId)
    {
    	// Views missing from the dialog come back as null. Every update below checks for null and
    	// does nothing to the screen in that case.
    	this.progress = (ProgressBar) progressCopy.findViewById(progressId);
    	this.detail   = (TextView) progressCopy.findViewById(detailId);
    	this.header   = (TextView) progressCopy.findViewById(headerId);
    	// Starting from the bar's own max and progress keeps increments in line with the layout.
    	// Without a bar, the defaults 100 and 0 stay.
    	if (this.progress != null)
    	{
	    	this.max      = this.progress.getMax();
	    	this.current  = this.progress.getProgress();
    	}
    }
    
    /**
     * Constructor.
     * @param view : the view.
     * @param progressId : the resource ID of the progress bar.
     * @param detailId : the resource ID of the detail area.
     * @param headerId : the resource ID of the header.
     */
    public LibraryProgressItem(View view, int progressId, int detailId, int headerId)
    {
    	this.progress = (ProgressBar) view.findViewById(progressId);
    	this.detail   = (TextView) view.findViewById(detailId);
    	this.header   = (TextView) view.findViewById(headerId);
    	if (this.progress != null)
    	{
	    	this.max      = this.progress.getMax();
	    	this.current  = this.progress.getProgress();
    	}
    }
    
    /**
     * Increment the progress of a given value.
     * @param progressIncrement : the value to increment to the progress bar.
     */
    public void incrementProgress(int progressIncrement)
    {
    	// There is no clamping here. With max 100 and current 95, adding 10 caches 105; the bar
    	// clips it to full, but the text reads 105/100.
    	this.current += progressIncrement;
    	this.updateProgress(this.current, this.max);
    }
    
    /**
     * Set the mode.
     * @param isIndeterminate : {@code true} to set the mode to indeterminate, {@code false} to set it to normal.
     */
    public void setIndeterminate(final boolean isIndeterminate)
    {
    	// Both the bar and the detail view are needed, because the detail view's queue carries the
    	// update to the UI thread.
    	if ((this.progress != null) && (this.detail != null))
    	{
    		this.detail.post(new Runnable()
		    {
		    	@Override
		    	public void run()
		    	{
		            LibraryProgressItem.this.progress.setIndeterminate(isIndeterminate);
		            if (isIndeterminate)
		            {
		            	// A count means nothing while the bar is indeterminate. The text stays
		            	// blank until the next value update.
		            	LibraryProgressItem.this.detail.setText("");
		            }
		    	}
		    });
    	}
    }
    
    /**
     * Update the progress value.
     * @param value : the new value to set to the progress bar.
     */
    public void updateProgress(int value)
    {
    	this.current = value;
    	
    	if ((this.progress != null) && (this.detail != null))
    	{
    		this.detail.post(new Runnable() 
		    {
		    	@Override
				public void run()
		    	{
		    		// The current and max fields are read when this runs on the UI thread. Several
		    		// quick updates may therefore all show the latest pair.
		    		LibraryProgressItem.this.progress.setProgress(LibraryProgressItem.this.current);
		    		LibraryProgressItem.this.detail.setText(LibraryProgressItem.this.current + "/" + LibraryProgressItem.this.max);
			    }
			});
    	}
    }
    
	/**
	 * Update the progress value and its max value.
	 * @param value : the new value to set to the progress bar.
	 * @param max : the max value.
	 */
    public void updateProgress(int value, int max)
    {
    	this.current = value;
    	this.max = max;
    	
    	if ((this.progress != null) && (this.detail != null))
    	{
    		this.detail.post(new Runnable()
		    {
		    	@Override
				public void run()
		    	{
		    		// The max goes first. With an old max of 10, setting progress 30 before
		    		// raising the max to 50 would clip the progress to 10.
		    		LibraryProgressItem.this.progress.setMax(LibraryProgressItem.this.max);
		    		LibraryProgressItem.this.progress.setProgress(LibraryProgressItem.this.current);
		    		LibraryProgressItem.this.detail.setText(LibraryProgressItem.this.current + "/" + LibraryProgressItem.this.max);
			    }
			});
    		
    	}
    }

    /**
     * Set the max value.
     * @param max : the new value to set to the progress bar max value.
     */
    public void updateMax(int max)
    {
    	this.max = max;
    	// A new max always restarts the count from 0.
    	this.current = 0;
    	
    	if ((this.progress != null) && (this.detail != null))
    	{
    		this.detail.post(new Runnable()
		    {
		    	@Override
				public void run()
		    	{
		    		LibraryProgressItem.this.progress.setMax(LibraryProgressItem.this.max);
		    		LibraryProgressItem.this.progress.setProgress(LibraryProgressItem.this.current);
		    		LibraryProgressItem.this.detail.setText(LibraryProgressItem.this.current + "/" + LibraryProgressItem.this.max);
			    }
			});
    	}
    }
    
    /**
     * Set the progress header.
     * @param headerText : the text to set as header for the progress bar.
     */
    public void updateHeader(final String headerText)
    {
    	if (this.header != null)
    	{
    		// This is posted through the header view, so only the header has to exist.
    		this.header.post(new Runnable()
		    {
		    	@Override
		    	public void run()
		    	{
		    		LibraryProgressItem.this.header.setText(headerText);
		    	}
		    });
    	}
    }
    
    /**
     * @return the progress bar.
     */
    public View getBar()
    {
    	return this.progress;
    }
}
