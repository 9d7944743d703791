/*
 * Lists the selectable themes, each with a label, a minimum SDK level, a style resource and a text
 * color resource. valuesForCurrentSDK filters the list against the running platform's SDK level so
 * only usable themes are offered. The labels come from string resources when the enum is first
 * loaded, so the app context must exist by then.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum Theme {
	CLASSIC_GREEN(R.string.option_theme_classic_green, 1, R.style.MyThemeClassic, R.color.text_color_green),
	CLASSIC_RED(R.string.option_theme_classic_red, 1, R.style.MyThemeClassic, R.color.text_color_red),
	CLASSIC_BLUE(R.string.option_theme_classic_blue, 1, R.style.MyThemeClassic, R.color.text_color_blue),
	CLASSIC_WHITE(R.string.option_theme_classic_white, 1, R.style.MyThemeClassic, R.color.text_color_white),
	DARK(R.string.option_theme_dark, 11, R.style.MyThemeDark, R.color.text_color_blue_light),
	LIGHT(R.string.option_theme_light, 11, R.style.MyThemeLight, R.color.text_color_blue_light),
	MATERIAL_DESIGN_DARK(R.string.option_theme_material_design_dark, 21, R.style.MyThemeMaterialDesignDark, R.color.text_color_blue_light),
	MATERIAL_DESIGN_LIGHT(R.string.option_theme_material_design_light, 21, R.style.MyThemeMaterialDesignLight, R.color.text_color_blue_light);
	
	public static final Theme DEFAULT = CLASSIC_GREEN;
	
	/**
	 * Keeps declaration order and drops themes whose minimum exceeds Build.VERSION.SDK_INT; on
	 * level 19, for example, the four classic themes plus DARK and LIGHT remain, while the two
	 * level 21 themes are left out.
	 */
	public static final Theme[] valuesForCurrentSDK() {
		final Theme[] types = values();
		final List<Theme> validTypes = new ArrayList<Theme>(types.length);
		
		final int sdkInt = Build.VERSION.SDK_INT;
		for (Theme type : types) {
			if (type.validForSdk(sdkInt)) {
				validTypes.add(type);
			}
		}
		
		// The zero-length array only supplies the element type; toArray allocates one of the right
		// size.
		return validTypes.toArray(new Theme[0]);
	}
	
	private final String text;
	/**
	 * Lowest SDK_INT at which the theme is offered: 1, 11 or 21 in the constants above.
	 */
	private final int minSdk;
	private final int resourceId;
	private final int textColorId;
	
	private Theme(final int strId, final int sdkVersion, final int aResourceId, final int aTextColorId) {
		text = ChallengerViewer.getContext().getString(strId);
		minSdk = sdkVersion;
		resourceId = aResourceId;
		textColorId = aTextColorId;
	}
	
	/**
	 * Inclusive test, so a device at exactly minSdk qualifies.
	 */
	private final boolean validForSdk(final int currentSdk) {
		return currentSdk >= minSdk;
	}
	
	/**
	 * Style resource to apply for this theme; the four classic constants share MyThemeClassic and
	 * differ only in text color.
	 */
	public final int getResourceId() {
		return resourceId;
	}
	
	public final int getTextColorId() {
		return textColorId;
	}
	
	@Override
	public final String toString() {
		return text;
	}
}
