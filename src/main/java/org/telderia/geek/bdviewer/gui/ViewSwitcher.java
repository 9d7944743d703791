/*
 * Keeps one reading view at a time inside a ViewGroup, choosing an EPUB book view or a comic image
 * view from the file name and preferences, and caching each kind until it is switched away. open
 * and getView pick a view, refresh its actions and switch it in with a fade, placing it at the
 * child index the old view held. Most other public methods forward to the current view and return
 * null, -1 or false when none is active. showGallery and hideGallery share hidingGalleryView, so
 * showing a gallery during its fade-out cancels the removal.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.TransitionHelper;
import org.telderia.geek.bdviewer.gui.action.Action;
import org.telderia.geek.bdviewer.gui.action.ActionRepository;
import org.telderia.geek.bdviewer.gui.option.ComicViewDisplay;
import org.telderia.geek.bdviewer.gui.option.DefaultViewBackKeyAction;
import org.telderia.geek.bdviewer.gui.option.HardwareAcceleration;
import org.telderia.geek.bdviewer.provider.BookFileManager;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ProviderFactory;
import org.telderia.geek.bdviewer.provider.property.PropertyProvider;
import org.telderia.geek.bdviewer.provider.property.PropertyProviderFactory;

public final class ViewSwitcher {
	
	private final ChallengerViewer viewer;
	
	private final ViewGroup viewGroup;
	
	private ChallengerView currentView;
	
	private ChallengerImageView imageView;
	
	private BookView bookView;
	
	/**
	 * Back-key action read from preferences at construction; separate from the current view's own
	 * action returned by getBackKeyAction.
	 */
	private Action backKeyAction;
	
	/**
	 * Gallery whose fade-out is in progress; its removal runs only if this field still refers to
	 * it when the fade ends.
	 */
	private View hidingGalleryView;
	
	
	public ViewSwitcher(final ChallengerViewer viewer,final ViewGroup viewGroup) {
		super();
		this.viewer = viewer;
		this.viewGroup = viewGroup;
		
		SharedPreferences preferences = Preference.getPreference(viewer);
		// Stored as an enum constant name; that constant's id is then resolved to an Action
		// through ActionRepository.
		String actionString = preferences.getString(ChallengerViewer.PROPERTY_HOME_VIEW_ACTION_BACK_KEY,DefaultViewBackKeyAction.DEFAULT.name());
		
		if (actionString != null) {
			backKeyAction = ActionRepository.getAction(DefaultViewBackKeyAction.valueOf(actionString).getId());
		}
	}
	
	/**
	 * getView has already made the chosen view current before the file is opened in it, so the
	 * returned view is the current one.
	 */
	public ChallengerView open(final Provider provider,final ProviderEntry file,final String nextFileIdToOpen,final SharedPreferences preference,final boolean reopenIfNotChanged,final WindowManager wm) {
		ChallengerView newView = getView(file,preference);
		newView.open(provider,file,nextFileIdToOpen,preference,reopenIfNotChanged,wm);

		return newView;
	}
	
	/**
	 * The view prepares first, then its gallery fades out and is detached only when the fade
	 * finishes.
	 */
	public void hideGallery() {
		if (currentView != null) {
			currentView.prepareHideGallery();
			
			View view = currentView.getGalleryView();
			if (view != null) {
				hidingGalleryView = view;
				TransitionHelper.fadeOutTransition(viewer,viewGroup,view,() -> {
					// If showGallery ran during the fade it cleared this field, so the gallery
					// stays attached.
					if (hidingGalleryView == view) {
						hidingGalleryView = null;
						viewGroup.removeView(view);
					}
				});
			}
		}
	}
	
	public void shareCover() {
		if (currentView != null) {
			currentView.shareCover();
		}
	}
	
	public File getSharedCoverFile() {
		return currentView != null ? currentView.getSharedCoverFile() : null;
	}
	
	public void showGallery() {
		if (currentView != null) {
			currentView.prepareShowGallery();
			
			View view = currentView.getGalleryView();
			
			// A gallery still fading out stays attached: its removal is dropped and it fades back
			// in. Any other gallery that is still attached is not added a second time.
			if (view != null && view == hidingGalleryView) {
				hidingGalleryView = null;
				TransitionHelper.fadeInTransition(viewer, view);
			} else if (view != null && view.getParent() == null) {
				TransitionHelper.fadeInTransition(viewer, view);
				viewGroup.addView(view);
			}
		}
	}
	
	public View getGalleryView() {
		return currentView != null ? currentView.getGalleryView() : null;
	}
	
	public Dialog getUpdateColorDialog(Activity activity,LayoutInflater factory,SharedPreferences preferences) {
		return currentView != null ? currentView.getUpdateColorDialog(activity,factory,preferences) : null;
	}
	
	/**
	 * Returns -1 when no view is active; getNextIssueId does the same.
	 */
	public long getPreviousIssueId(long currentFileId,String nextFileIdToOpen) {
		return currentView != null ? currentView.getPreviousIssueId(currentFileId,nextFileIdToOpen) : -1;
	}
	
	public long getNextIssueId(long currentFileId,String nextFileIdToOpen) {
		return  currentView != null ? currentView.getNextIssueId(currentFileId,nextFileIdToOpen) : -1;
	}
	
	/**
	 * Picks by extension, case-insensitively: "Issue.EPUB" gets the book view when
	 * BookFileManager.isEpubSupported, while a null entry or "issue.cbz" gets the image view.
	 * Switching happens here as a side effect, even when called only to compare.
	 */
	public ChallengerView getView(final ProviderEntry file,final SharedPreferences preferences) {
		String fileName = file != null ? file.getName() : null;
		ChallengerView newView;
		if (fileName != null && fileName.toLowerCase().endsWith(".epub") && BookFileManager.isEpubSupported) {
			newView = getBookView(preferences);
		}
		else {
			newView = getImageView(preferences);
		}
		newView.refreshActions();
		switchTo(newView);
		
		return newView;
	}

	/**
	 * Each setting is read from its temporary key first, then from the persistent one. For the
	 * file id, the first non-null of archive temp name, archive name, file temp id and file id
	 * wins. An unknown provider name falls back to Provider.Type.DEFAULT.
	 */
	public ProviderEntry getFileToManage(final SharedPreferences preferences) {
		String providerTempName = preferences.getString(ChallengerViewer.PROPERTY_PROVIDER_TEMP,null);
		if (providerTempName == null) {
			providerTempName = preferences.getString(ChallengerViewer.PROPERTY_PROVIDER,Provider.Type.DEFAULT.name());
		}
		
		Provider.Type providerType = Provider.Type.DEFAULT;
		try {
			providerType = Provider.Type.valueOf(providerTempName);
		}
		catch (Exception e) {
			// Nothing
		}
		Provider provider = ProviderFactory.getProvider(providerType);

		String fileToManageIdTemp = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_TEMP_NAME,null);
		if (fileToManageIdTemp == null) {
			fileToManageIdTemp = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME,null);
		}
		if (fileToManageIdTemp == null) {
			fileToManageIdTemp = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_TEMP_ID,null);
			if (fileToManageIdTemp == null) {
				fileToManageIdTemp = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID,null);
			}
		}

		String folderName = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_TEMP_FOLDER,null);
		if (folderName == null) {
			folderName = preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FOLDER,null);
		}
		
		ProviderEntry entry = null;
		
		// With no folder stored, null is returned and the provider is never initialised.
		if (folderName != null) {
			PropertyProvider propertyProvider = PropertyProviderFactory.getProvider(preferences);
			// The provider is initialised with the preference-backed properties before getFile
			// uses it.
			provider.init(viewer,propertyProvider);
			
			entry = provider.getFile(folderName,fileToManageIdTemp,currentView != null ? currentView.getView() : null);
		}
		
		return entry;
	}
	
	public int getMenuResourceId() {
		return currentView != null ? currentView.getMenuResourceId() : -1;
	}
	
	public void prepareOptionsMenu(final Menu menu) {
		if (currentView != null) {
			currentView.prepareOptionsMenu(menu);
		}
	}

	/**
	 * Order matters: the old view is cleared and stopped, its cache reference dropped, then faded
	 * out and removed in the fade callback. The new view takes the old one's index, so with the
	 * old view at 0 under a gallery at 1, the new view goes in at 0 and stays beneath it.
	 */
	private void switchTo(final ChallengerView newView) {
		if (newView != currentView) {
			AtomicInteger indexOfView = new AtomicInteger(-1);
			
			if (currentView != null) {
				currentView.clear();
				currentView.stopAll();
				
				// Dropping the cached reference means the next request for this kind builds a
				// fresh view instead of reusing the one leaving.
				if (imageView == currentView) {
					imageView = null;
				}
				if (bookView == currentView) {
					bookView = null;
				}
				
				View currentIView = currentView.getView();
				
				// Read before the fade starts; the removal itself waits for the fade callback.
				indexOfView.set(viewGroup.indexOfChild(currentIView));
				
				TransitionHelper.fadeOutTransition(viewer,viewGroup,currentIView,() -> viewGroup.removeView(currentIView));
			}
			View view = newView.getView();
			// addView on a child that already has a parent throws, so a view still attached is not
			// added again.
			if (view.getParent() == null) {
				TransitionHelper.fadeInTransition(viewer, view);
				if (indexOfView.get() != -1) {
					viewGroup.addView(view,indexOfView.get());
				}
				else {
					viewGroup.addView(view);
				}
			}
		}
		currentView = newView;
	}

	/**
	 * Calls getView, so the chosen view becomes current as a side effect; true means a different
	 * view object took over.
	 */
	public boolean hasChanged(final ProviderEntry file,final SharedPreferences preferences) {
		return currentView != getView(file,preferences);
	}
	
	/**
	 * Inflated once and kept until switched away; listeners are set and the view started before it
	 * is returned.
	 */
	private BookView getBookView(final SharedPreferences preferences) {
		if (bookView == null) {
			LayoutInflater inflater = (LayoutInflater) viewer.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.book_view, null);
			BookView newBookView = (BookView) view.findViewById(R.id.bookView);
			bookView = newBookView;
			setHardwareAcceleration(preferences,bookView);
			bookView.setPageListener(viewer);
			bookView.setOverviewController(viewer);
			bookView.start();
		}
		return bookView;
	}
	
	/**
	 * A missing or unknown name falls back to HardwareAcceleration.DEFAULT, which leaves the layer
	 * type unchanged.
	 */
	private void setHardwareAcceleration(final SharedPreferences preferences,final View view) {
		String hardwareAcceleration = preferences.getString(ChallengerViewer.PROPERTY_HARDWARE_ACCELERATION,HardwareAcceleration.DEFAULT.name());
		
		HardwareAcceleration acceleration;
		try {
			acceleration = HardwareAcceleration.valueOf(hardwareAcceleration);
		}
		catch (Exception e) {
			acceleration = HardwareAcceleration.DEFAULT;
		}
		
		switch (acceleration) {
		case HARDWARE:
			view.setLayerType(View.LAYER_TYPE_HARDWARE,null);
			break;
		case SOFTWARE:
			view.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
			break;
		default:
			break;
		}
	}

	/**
	 * The cached view is rebuilt when none exists or its display mode no longer matches the stored
	 * one; the new object then differs from the current one, so switchTo replaces it.
	 */
	private ChallengerView getImageView(final SharedPreferences preferences) {
		String displayMode = preferences.getString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE,ComicViewDisplay.DEFAULT.name());
		
		ComicViewDisplay mode;
		try {
			mode = ComicViewDisplay.valueOf(displayMode);
		}
		catch (Exception e) {
			mode = ComicViewDisplay.DEFAULT;
		}

		if (imageView == null || imageView.getComicDisplayMode() != mode) {
			imageView = createComicView(preferences);
			imageView.start();
		}
		return imageView;
	}
	
	/**
	 * Reads the mode again; SIMPLE yields a SimpleImageView and any other mode a
	 * MultipleImageView.
	 */
	private ChallengerImageView createComicView(final SharedPreferences preferences) {
		String displayMode = preferences.getString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE,ComicViewDisplay.DEFAULT.name());
		
		ComicViewDisplay mode;
		try {
			mode = ComicViewDisplay.valueOf(displayMode);
		}
		catch (Exception e) {
			mode = ComicViewDisplay.DEFAULT;
		}
		
		ChallengerImageView iView = null;
		
		switch (mode) {
		case SIMPLE:
			iView = new SimpleImageView(viewer,preferences);
			break;
		default:
			iView = new MultipleImageView(viewer, preferences);
			break;
		}
		
		// Acceleration is applied to the inner View, then the gallery and last-page listeners are
		// wired to the viewer.
		setHardwareAcceleration(preferences,iView.getView());

		viewer.initGalleryListener(iView);
		iView.setLastPageListener(viewer);
		
		return iView;
	}
	
	/**
	 * The active view's own back-key action, not the default held in backKeyAction.
	 */
	public Action getBackKeyAction() {
		return currentView != null ? currentView.getBackKeyAction() : null;
	}
	
	public boolean onKeyUp(final int keyCode,final KeyEvent event) {
		return currentView != null && currentView.onKeyUp(keyCode,event);
	}
	
	public boolean onKeyDown(final int keyCode,final KeyEvent event) {
		return currentView != null && currentView.onKeyDown(keyCode,event);
	}
	
	public void onConfigurationChanged(final Configuration newConfig) {
		if (currentView != null) {
			currentView.updateConfiguration(newConfig);
		}
	}
	
	/**
	 * The int parameter shadows the field, hence this.currentView for the view itself.
	 */
	public void applyOption(final SharedPreferences preferences, final boolean force, final int currentView) {
		if (this.currentView != null) {
			this.currentView.applyOption(preferences,force,currentView);
		}
	}

	public void pause() {
		if (currentView != null) {
			currentView.pause();
		}
	}
	
	public void resume() {
		if (currentView != null) {
			currentView.resume();
		}
	}
	
	/**
	 * Lifecycle calls here and in the neighbouring methods reach only the active view; cached
	 * views not on screen get none.
	 */
	public void stop() {
		if (currentView != null) {
			currentView.stop();
		}
	}
	
	public void start() {
		if (currentView != null) {
			currentView.start();
		}
	}
	
	public void restart() {
		if (currentView != null) {
			currentView.restart();
		}
	}

	public ChallengerView getCurrentView() {
		return this.currentView;
	}

	public Action getDefaultViewBackKeyAction() {
		return backKeyAction;
	}

	/**
	 * Replaces the default read at construction; nothing here writes it back to preferences.
	 */
	public void setDefaultViewBackKeyAction(final Action backKeyAction) {
		this.backKeyAction = backKeyAction;
	}
}
