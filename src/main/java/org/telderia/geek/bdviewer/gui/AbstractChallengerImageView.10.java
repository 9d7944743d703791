package org.telderia.geek.bdviewer.gui;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.AsyncTaskWithProgressLoop;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.access.DriveHelper;
import org.telderia.geek.bdviewer.core.access.MegaHelper;
import org.telderia.geek.bdviewer.gui.option.ColorParam;
import org.telderia.geek.bdviewer.gui.option.ReadingOrientation;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.LibraryDBListener;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.ubooquity.UbooquityProvider;

public abstract class AbstractChallengerImageView extends View
		implements View.OnTouchListener, ChallengerImageListener, LibraryDBListener, ChallengerImageView {

	/**
	 * Preferece object
	 */
	protected final SharedPreferences preference;

	/** Reading Orientation */
	protected ReadingOrientation readingOrientation = ReadingOrientation.DEFAULT;
	/** Current orientation of the screen */
	private int orientation = 0;
	/** True if gallery is displayed */
	private boolean isGalleryDisplayed = false;
	/** Database helper */
	private LibraryDBHelper dbHelper;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareOptionsMenu(final Menu menu) {
		if (menu != null) {
			final MenuItem gdrive = menu.findItem(R.id.open_ubooquity);
			if (gdrive != null) {
				gdrive.setVisible(UbooquityProvider.ACTIVATED);
			}
			final MenuItem drive = menu.findItem(R.id.open_drive);
			if (drive != null) {
				drive.setVisible(DriveHelper.isGoogleDriveServiceAvailable((Activity) getContext()));
			}
			final MenuItem mega = menu.findItem(R.id.open_mega);
			if (mega != null) {
				mega.setVisible(MegaHelper.isMegaAvailable());
			}
			// -1 means no comic is open, and then both bookmark entries are hidden.
			final long id = getCurrentComicId();
			final boolean hasComic = id != -1L;
			final MenuItem bookmark = menu.findItem(R.id.bookmark);
			if (bookmark != null) {
				// The database is only queried when a comic is open and the helper exists.
				bookmark.setVisible(hasComic && dbHelper != null && dbHelper.hasBookmark(id));
			}
			final MenuItem addBookmark = menu.findItem(R.id.add_bookmark);
			if (addBookmark != null) {
				addBookmark.setVisible(hasComic);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void open(final Provider provider, final ProviderEntry currentFile, final String filePath,
			final SharedPreferences preferences, final boolean readFromXML, final WindowManager windowManager) {
		// The parent is read before preloading so the callback can use it.
		final String parent = currentFile.getParent();
		// This runs on the calling thread before preloading starts. The rest of the setup waits
		// for the preload callback.
		loadPreferenceInMainThreadBefore(preferences, readFromXML, windowManager);
		CoreHelper.preloadFile((Activity) getContext(), this, currentFile, () -> {
			stopAnimation();
			// Scale and orientation are captured before loadPreference, because it resets them.
			final float scale = getScale();
			final int orientation = getOrientation();
			loadPreference(preferences, readFromXML, true, windowManager);
			setScale(scale); // loadPrefference reset the scale
			updateOrientation(orientation); // loadPrefference reset the orientation to
			// vertical
			final ReadingOrientation ro = getReadingOrientation();
			// Retrieve the current page for this file
			if (filePath != null) {
				// With a file path the image opens at that path, otherwise at the entry's own id.
				setImageFile(provider, parent, filePath, currentFile.getId(),
						currentFile, false, ro);
			} else {
				setImageFile(provider, parent, currentFile.getId(), currentFile, false, ro);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareHideGallery() {
		isGalleryDisplayed = false;
		postInvalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareShowGallery() {
		// Gallery selections are synced before the flag is set, so the next draw shows the current
		// items.
		updateSelectedItemInPageGallery();
		updateSelectedItemInComicGallery();
		updateSelectedItemInCollectionGallery();
		isGalleryDisplayed = true;
		postInvalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dialog getUpdateColorDialog(final Activity activity, final LayoutInflater inflater,
			final SharedPreferences preference) {
		final View layout = inflater.inflate(R.layout.color_changer,
				(ViewGroup) findViewById(R.id.color_changer_layout));
		final boolean active = this.preference.getBoolean(ChallengerViewer.PROPERTY_COLOR_ACTIVE, false);

		// Stored values are in step units, so this turns them back into seek bar progress:
		// progress = stored * step - min. With min 10 and step 10, a stored 5.0 gives progress 40.
		// When nothing is stored, the default divided by step is used.
		final float oGamma = this.preference.getFloat(ChallengerViewer.PROPERTY_GAMMA, (int) (ColorParam.GAMMA.getDefault() / ColorParam.GAMMA.getStep())) * ColorParam.GAMMA.getStep()
				- ColorParam.GAMMA.getMin();
		final float oContrast = this.preference.getFloat(ChallengerViewer.PROPERTY_CONTRAST, (int) (ColorParam.CONTRAST.getDefault() / ColorParam.CONTRAST.getStep())) * ColorParam.CONTRAST.getStep()
				- ColorParam.CONTRAST.getMin();
		final float oBrightness = this.preference.getFloat(ChallengerViewer.PROPERTY_BRIGHTNESS, (int) (ColorParam.BRIGHTNESS.getDefault() / ColorParam.BRIGHTNESS.getStep())) * ColorParam.BRIGHTNESS.getStep()
				- ColorParam.BRIGHTNESS.getMin();
		final SeekBar gammaBar = layout.findViewById(R.id.gamma);
		// Progress runs from 0 to the range, and the parameter's min is added back when converting
		// to a value.
		gammaBar.setMax((ColorParam.GAMMA.getRange()));
		gammaBar.setProgress((int) oGamma);
		final TextView gammaValue = layout.findViewById(R.id.gamma_value);
		final SeekBar contrastBar = layout.findViewById(R.id.contrast);
		contrastBar.setMax((ColorParam.CONTRAST.getRange()));
		contrastBar.setProgress((int) oContrast);
		final TextView contrastValue = layout.findViewById(R.id.contrast_value);
		final SeekBar brightnessBar = layout.findViewById(R.id.brightness);
		brightnessBar.setMax((ColorParam.BRIGHTNESS.getRange()));
		brightnessBar.setProgress((int) oBrightness);
		final TextView brightnessValue = layout.findViewById(R.id.brightness_value);
		final CheckBox colorActive = layout.findViewById(R.id.color_active);
		// Clicking the checkbox recomputes all three values and refreshes the text and preview
		// right away, but nothing is saved.
		colorActive.setOnClickListener(v -> {
			// This is the inverse of the read above: (progress + min) / step. With min 10 and step
			// 10, progress 40 gives 5.0. It must stay in step with the listener, apply and cancel.
			final float contrast = (contrastBar.getProgress() + ColorParam.CONTRAST.getMin()) / ColorParam.CONTRAST.getStep();
			final float brightness = (brightnessBar.getProgress() + ColorParam.BRIGHTNESS.getMin()) / ColorParam.BRIGHTNESS.getStep();
			final float gamma = (gammaBar.getProgress() + ColorParam.GAMMA.getMin()) / ColorParam.GAMMA.getStep();
			gammaValue.setText(String.valueOf(gamma));
			contrastValue.setText(String.valueOf(contrast));
			brightnessValue.setText(String.valueOf(brightness));
			updatePaint(colorActive.isChecked(), contrast, brightness, gamma);
		});
		// setChecked does not fire the click listener, so setting the saved state here does not
		// redraw.
		colorActive.setChecked(active);
		final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// Nothing to do
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				// Nothing to do
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onProgressChanged(final SeekBar v, final int progress, final boolean fromUser) {
				// All three bars are read, not just the one that moved, so the preview always
				// reflects the full current combination.
				final float contrast = (contrastBar.getProgress() + ColorParam.CONTRAST.getMin()) / ColorParam.CONTRAST.getStep();
				final float brightness = (brightnessBar.getProgress() + ColorParam.BRIGHTNESS.getMin()) / ColorParam.BRIGHTNESS.getStep();
				final float gamma = (gammaBar.getProgress() + ColorParam.GAMMA.getMin()) / ColorParam.GAMMA.getStep();
				gammaValue.setText(String.valueOf(gamma));
				contrastValue.setText(String.valueOf(contrast));
				brightnessValue.setText(String.valueOf(brightness));
				updatePaint(colorActive.isChecked(), contrast, brightness, gamma);
			}
		};

		// The listeners are attached only after the initial setProgress calls, so opening the
		// dialog does not trigger updatePaint.
		gammaBar.setOnSeekBarChangeListener(listener);
		contrastBar.setOnSeekBarChangeListener(listener);
		brightnessBar.setOnSeekBarChangeListener(listener);
		((Button) layout.findViewById(R.id.color_apply)).setOnClickListener(v -> {
			final float contrast = (contrastBar.getProgress() + ColorParam.CONTRAST.getMin()) / ColorParam.CONTRAST.getStep();
			final float brightness = (brightnessBar.getProgress() + ColorParam.BRIGHTNESS.getMin()) / ColorParam.BRIGHTNESS.getStep();
			final float gamma = (gammaBar.getProgress() + ColorParam.GAMMA.getMin()) / ColorParam.GAMMA.getStep();
			// Only Apply writes to the preferences. The other buttons change the preview and the
			// controls only.
			final SharedPreferences.Editor edit = preference.edit();
			edit.putFloat(ChallengerViewer.PROPERTY_CONTRAST, contrast);
			edit.putFloat(ChallengerViewer.PROPERTY_BRIGHTNESS, brightness);
			edit.putFloat(ChallengerViewer.PROPERTY_GAMMA, gamma);
			edit.putBoolean(ChallengerViewer.PROPERTY_COLOR_ACTIVE, colorActive.isChecked());
			edit.apply();
			CoreHelper.dismissDialog(activity, 6);
		});
		final Button resetButton = layout.findViewById(R.id.color_restore);
		resetButton.setOnClickListener(v -> {
			// These are the values from when the dialog opened. setProgress notifies the listener
			// when a value changes, which refreshes the preview.
			gammaBar.setProgress((int) oGamma);
			contrastBar.setProgress((int) oContrast);
			brightnessBar.setProgress((int) oBrightness);
			colorActive.setChecked(active);
		});
		final Button defaultButton = layout.findViewById(R.id.color_default);
		defaultButton.setOnClickListener(v -> {

			// Default values are turned into progress by subtracting min, without the step scaling
			// used above.
			gammaBar.setProgress(ColorParam.GAMMA.getDefault() - ColorParam.GAMMA.getMin());
			contrastBar.setProgress(ColorParam.CONTRAST.getDefault() - ColorParam.CONTRAST.getMin());
			brightnessBar.setProgress(ColorParam.BRIGHTNESS.getDefault() - ColorParam.BRIGHTNESS.getMin());
			colorActive.setChecked(false);

		});
		((Button) layout.findViewById(R.id.color_cancel)).setOnClickListener(v -> {
			// Rebuilds the original values from the progress captured at open, so the preview
			// reverts to the saved colours without writing anything.
			final float contrast = (oContrast + ColorParam.CONTRAST.getMin()) / ColorParam.CONTRAST.getStep();
			final float brightness = (oBrightness + ColorParam.BRIGHTNESS.getMin()) / ColorParam.BRIGHTNESS.getStep();
			final float gamma = (oGamma + ColorParam.GAMMA.getMin()) / ColorParam.GAMMA.getStep();
			updatePaint(active, contrast, brightness, gamma);
			CoreHelper.dismissDialog(activity, 6);
		});

		final Dialog colorDialog = new Dialog(getContext());
		colorDialog.setTitle(R.string.menu_color);
		colorDialog.setContentView(layout);
		return colorDialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateConfiguration(final Configuration newConfig) {
		// Rescaling and reloading happen only when updateOrientation reports a change.
		if (updateOrientation(newConfig.orientation)) {
			// Re-applies the current scale after the orientation update.
			setScale(getScale());
			new AsyncTaskWithProgressLoop<Void, Void, Void>(getContext(), false) {

				/**
				 * {@inheritDoc}
				 */
				@Override
				protected Void doInBackground(final Void... params) {
					reloadImageFile();
					return null;
				}
			}.executeInUIThread();
		}
	}
}
