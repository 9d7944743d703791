package org.telderia.geek.bdviewer.library.gui.progress;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.telderia.geek.bdviewer.R;

/**
 * The class used to manage the progress dialog.
 */
public final class LibraryProgressDialog
{
	/**
	 * Representation of the global progress bar.
	 */
    private final LibraryProgressItem overall;
    /**
     * Representation of the current progress bar.
     */
    private final LibraryProgressItem current;
    /**
     * Representation of the download progress bar.
     */
    private final LibraryProgressItem download;
    
    /**
     * Constructor.
     * @param context : the context.
     * @param view : the containing view of the progress bars.
     */
    public LibraryProgressDialog(Activity context, View view)
    {
    	// Each item looks its three views up inside the given view. An id not found there leaves a
    	// null view, and that item's updates then change only its cached values.
    	this.overall  = new LibraryProgressItem(view, R.id.progress_bar_overall, R.id.progress_bar_overall_detail, R.id.progress_bar_overall_text);
    	this.current  = new LibraryProgressItem(view, R.id.progress_bar_current, R.id.progress_bar_current_detail, R.id.progress_bar_current_text);
    	this.download = new LibraryProgressItem(view, R.id.progress_bar_download, R.id.progress_bar_download_detail, R.id.progress_bar_download_text);
    }
    
    /**
     * Constructor.
     * @param context : the context.
     * @param progressCopy : the dialog with the progress bars. 
     */
    public LibraryProgressDialog(Activity context, Dialog progressCopy)
    {
    	// This is the same lookup as the View constructor, but it is resolved against the dialog's
    	// own window.
    	this.overall  = new LibraryProgressItem(progressCopy, R.id.progress_bar_overall, R.id.progress_bar_overall_detail, R.id.progress_bar_overall_text);
    	this.current  = new LibraryProgressItem(progressCopy, R.id.progress_bar_current, R.id.progress_bar_current_detail, R.id.progress_bar_current_text);
    	this.download = new LibraryProgressItem(progressCopy, R.id.progress_bar_download, R.id.progress_bar_download_detail, R.id.progress_bar_download_text);
    }

    /**
     * Set the mode for the overall progress bar.
     * @param isIndeterminate : {@code true} to set the mode to indeterminate, {@code false} to set it to normal.
     */
    public void setGlobalIndeterminate(boolean isIndeterminate)
    {
    	// The mode change is posted to the UI thread, so it may take effect after this method
    	// returns.
    	this.overall.setIndeterminate(isIndeterminate);
    }

    /**
     * Set the mode for the current progress bar.
     * @param isIndeterminate : {@code true} to set the mode to indeterminate, {@code false} to set it to normal.
     */
    public void setCurrentIndeterminate(boolean isIndeterminate)
    {
    	this.current.setIndeterminate(isIndeterminate);
    }

    /**
     * Set the mode for the download progress bar.
     * @param isIndeterminate : {@code true} to set the mode to indeterminate, {@code false} to set it to normal.
     */
    public void setDownloadIndeterminate(boolean isIndeterminate)
    {
    	this.download.setIndeterminate(isIndeterminate);
    }

    /**
     * Increment the overall progress of a given value.
     * @param progressIncrement : the value to increment to the overall progress bar.
     */
    public void incrementGlobalProgress(int progressIncrement)
    {
    	// The increment adds to the item's cached value, not the bar's own progress. The item's
    	// cached max is applied again with it.
    	this.overall.incrementProgress(progressIncrement);
    }
    
    /**
     * Increment the current progress of a given value.
     * @param progressIncrement : the value to increment to the current progress bar.
     */
    public void incrementCurrentProgress(int progressIncrement)
    {
    	this.current.incrementProgress(progressIncrement);
    }
    
    /**
     * Increment the download progress of a given value.
     * @param progressIncrement : the value to increment to the download progress bar.
     */
    public void incrementDownloadProgress(int progressIncrement)
    {
    	this.download.incrementProgress(progressIncrement);
    }
    
    /**
     * Update the overall progress value.
     * @param value : the new value to set to the overall progress bar.
     */
    public void updateGlobalProgress(int value)
    {
    	this.overall.updateProgress(value);
    }
    
	/**
	 * Update the overall progress value and its max value.
	 * @param value : the new value to set to the overall progress bar.
	 * @param max : the max value.
	 */
    public void updateGlobalProgress(int value, int max)
    {
    	// The item sets the max before the progress, so a value above the old max is not clipped
    	// against it.
    	this.overall.updateProgress(value, max);
    }

    /**
     * Update the current progress value.
     * @param value : the new value to set to the current progress bar.
     */
    public void updateCurrentProgress(int value)
    {
    	this.current.updateProgress(value);
    }
    
    /**
     * Update the current progress value and its max value.
     * @param value : the new value to set to the current progress bar.
     * @param max : the max value.
     */
    public void updateCurrentProgress(int value, int max)
    {
    	this.current.updateProgress(value, max);
    }
    
    /**
     * Update the download progress value.
     * @param value : the new value to set to the download progress bar.
     */
    public void updateDownloadProgress(int value)
    {
    	this.download.updateProgress(value);
    }
    
    /**
     * Update the download progress value and its max value.
     * @param value : the new value to set to the download progress bar.
     * @param max : the max value.
     */
    public void updateDownloadProgress(int value, int max)
    {
    	this.download.updateProgress(value, max);
    }
    
    /**
     * Set the max value.
     * @param max : the new value to set to the overall progress bar max value.
     */
    public void updateGlobalMax(int max)
    {
    	// A new max also resets this bar's progress to 0, so the bar starts a fresh count.
    	this.overall.updateMax(max);
    }
    
    /**
     * Set the max value.
     * @param max : the new value to set to the current progress bar max value.
     */
    public void updateCurrentMax(int max)
    {
    	this.current.updateMax(max);
    }
    
    /**
     * Set the max value.
     * @param max : the new value to set to the download progress bar max value.
     */
    public void updateDownloadMax(int max)
    {
    	this.download.updateMax(max);
    }
    
    /**
     * Update the header of the overall progress bar.
     * @param resId : the text to set as header for the overall progress bar.
     */
    public void updateGlobalHeader(String resId)
    {
    	// The string is shown as given; it is passed straight to setText and never looked up as a
    	// resource.
    	this.overall.updateHeader(resId);
    }
    
    /**
     * Update the header of the current progress bar.
     * @param resId : the text to set as header for the current progress bar.
     */
    public void updateCurrentHeader(String resId)
    {
    	this.current.updateHeader(resId);
    }
    
    /**
     * Update the header of the download progress bar.
     * @param resId : the text to set as header for the download progress bar.
     */
    public void updateDownloadHeader(String resId)
    {
    	this.download.updateHeader(resId);
    }
    
    /**
     * @return the first available progress bar view (overall, then current, then download).
     */
    public View getDisplayedView()
    {
    	// Bars are preferred in the order overall, current, download. The result is null when none
    	// of the three bars was found.
    	View view = this.overall.getBar();
    	
    	if (view == null)
    	{
    		view = this.current.getBar();
    	}

    	if (view == null)
    	{
    		view = this.download.getBar();
    	}

    	return view;
    }

    /**
     * @return the download progress item.
     */
    public LibraryProgressItem getDownloadProgressBar()
    {
    	// This returns the item itself, so callers can drive the download bar without going
    	// through this dialog's methods.
    	return this.download;
    }
    
}
