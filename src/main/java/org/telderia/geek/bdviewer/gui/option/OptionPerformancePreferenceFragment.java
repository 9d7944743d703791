/*
 * Builds the performance options screen from nine entries on one root PreferenceScreen, each tying
 * an option enum's values and default to a preference key through the base-class list or boolean
 * helpers. Image scale alone uses the float-list helper, with BitmapScale.getProvider() where the
 * others pass a DEFAULT constant. Seven entries are tagged for the COMICS environment, while
 * memory protection and hardware acceleration use ALL. Only the bitmap filter toggle is BASIC, the
 * rest ADVANCED, and no entry here passes a callback.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.app.Activity;
import android.preference.PreferenceScreen;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * 
 * Option item for performance.
 * 
 */
public final class OptionPerformancePreferenceFragment extends AbstractOptionPreferenceFragment {

    /**
     * {@inheritDoc}
     */
    @Override
    protected PreferenceScreen createPreferenceHierarchy() {
        // The activity serves only as the context for the root screen; nothing else in this method
        // reads it or shared preferences.
        final Activity activity = this.getActivity();

        // Root
        final PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(activity);

        // Image scale
        this.createFloatListOption(root, R.string.option_image_scale, R.string.help_image_size, BitmapScale.values(),
                BitmapScale.getProvider(), ChallengerViewer.PROPERTY_CURRENT_SCALE, OptionEnvironment.COMICS,
                OptionAdvanceMode.ADVANCED);

        // Bitmap filter type
        this.createBooleanOption(root, R.string.option_bitmap_filter_type, R.string.help_bitmap_filter_type, 
                BitmapFilter.DEFAULT.isActive(), ChallengerViewer.PROPERTY_FILTER_ACTIVE, OptionEnvironment.COMICS, 
                OptionAdvanceMode.BASIC);

        // Upscale small image
        this.createStringListOption(root, R.string.option_upscale_small_image, 
                R.string.help_upscale_small_image, UpscaleSmallImage.values(), 
                UpscaleSmallImage.DEFAULT, ChallengerViewer.PROPERTY_UPSCALE_SMALL_IMAGE, 
                OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);

        // Scale filter
        this.createStringListOption(root, R.string.option_scale_filter, 
                R.string.help_scale_filter, ScaleFilter.values(), 
                ScaleFilter.DEFAULT, ChallengerViewer.PROPERTY_SCALE_FILTER, 
                OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);

        // Memory protection
        this.createBooleanOption(root, R.string.option_bitmap_size_memory_protection,
                R.string.help_bitmap_size_memory_protection, BitmapSizeMemoryProtection.DEFAULT.isActive(),
                ChallengerViewer.PROPERTY_BITMAP_MEMORY_PROTECTION_ACTIVE, OptionEnvironment.ALL,
                OptionAdvanceMode.ADVANCED);

        // Memory use
        this.createStringListOption(root, R.string.option_bitmap_memory_optimization, 
                R.string.help_bitmap_memory_optimization_optimized, BitmapMemoryOptimization.values(),
                BitmapMemoryOptimization.DEFAULT, ChallengerViewer.PROPERTY_BITMAP_MEMORY_OPTIMIZATION, 
                OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);

        // No limit bitmap resolution
        this.createStringListOption(root, R.string.option_no_limit_resolution, 
                R.string.help_option_no_limit_resolution, NoLimitResolution.values(), 
                NoLimitResolution.DEFAULT, ChallengerViewer.PROPERTY_NO_LIMIT_RESOLUTION, 
                OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);
        
        // High resolution bitmap range
        this.createStringListOption(root, R.string.option_high_res_bitmap_range, 
                R.string.help_high_res_bitmap_range, HighResolutionBitmapRange.values(), 
                HighResolutionBitmapRange.DEFAULT, ChallengerViewer.PROPERTY_HIGH_RES_BITMAP_RANGE, 
                OptionEnvironment.COMICS, OptionAdvanceMode.ADVANCED);

        // Hardware acceleration
        this.createStringListOption(root, R.string.option_hardware_acceleration, 
                R.string.help_hardware_acceleration, HardwareAcceleration.values(), 
                HardwareAcceleration.DEFAULT, ChallengerViewer.PROPERTY_HARDWARE_ACCELERATION, 
                OptionEnvironment.ALL, OptionAdvanceMode.ADVANCED);

        // Every entry is added unconditionally, so the returned root holds the nine entries this
        // method creates, in call order.
        return root;
    }
}
