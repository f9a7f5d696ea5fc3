/*
 * Holds the app-wide current color scheme in a static field and keeps it matching the boolean
 * setting config_is_colorblind: true gives the blue/yellow scheme, false or missing gives the
 * red/white one. getInstance creates the singleton lazily, and its constructor picks the first
 * scheme and registers for settings changes. As a result, getCurrentMainColorScheme returns null
 * until getInstance has run once. The nested enum maps each scheme to a localized display name,
 * used for spinner entries and for lookup by name.
 */
package net.fennetro.android.ui.colorscheme;

import java.util.Set;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.I_KeyValueSettingsChangedListener;
import net.fennetro.android.service.KeyValueSettingsStore;

public class ColorSchemeManager implements I_KeyValueSettingsChangedListener {
	private static ColorSchemeManager instance;
	private static I_ColorScheme currentMainColorScheme;
	
	public static ColorSchemeManager getInstance(){
		if(instance == null){
			synchronized (ColorSchemeManager.class) {
				if(instance == null) instance = new ColorSchemeManager();
			}
		}
		return instance;
	}
	
	private ColorSchemeManager(){
		boolean isColorblind = KeyValueSettingsStore.instance().getBoolean(KeyValueSettingsStore.Scope.APP, "config_is_colorblind", false);
		if(isColorblind){
			currentMainColorScheme = new ColorSchemeBlueYellow();
		}else{
			currentMainColorScheme = new ColorSchemeRedWhite();
		}
		KeyValueSettingsStore.instance().addListener(this);
	}
	
	
	@Override
	public void onSettingsChanged(Set<String> keys) {
		// Changes to other keys are ignored; each change of the flag builds a new scheme object,
		// which decodes its bitmaps again.
		if(keys.contains("config_is_colorblind")){
			boolean isColorblind = KeyValueSettingsStore.instance().getBoolean(KeyValueSettingsStore.Scope.APP, "config_is_colorblind", false);
			if(isColorblind){
				setCurrentMainColorScheme(new ColorSchemeBlueYellow());
			}else{
				setCurrentMainColorScheme(new ColorSchemeRedWhite());
			}
		}
	}

	public I_ColorScheme getDefaultColorScheme(){
		return new ColorSchemeRedWhite();
	}

	public static I_ColorScheme getCurrentMainColorScheme() {
		return currentMainColorScheme;
	}

	public static void setCurrentMainColorScheme(I_ColorScheme currentMainColorScheme) {
		ColorSchemeManager.currentMainColorScheme = currentMainColorScheme;
	}

	/**
	 * Unknown names fall back to red/white on two levels: the enum lookup returns RED_WHITE, and
	 * the default branch returns it too.
	 */
	public static I_ColorScheme getColorSchemeByName(String name){
		switch(ColorScheme.getColorSchemeByName(name)){
		case RED_WHITE:
			return new ColorSchemeRedWhite();
		case BLUE_YELLOW:
			return new ColorSchemeBlueYellow();
		default:
			return new ColorSchemeRedWhite();
		}
	}
	
	public enum ColorScheme{
		RED_WHITE(R.string.config_color_displaytext_red_white),
		BLUE_YELLOW(R.string.config_color_displaytext_blue_yellow);
		
		private int colorCode;
		
		private ColorScheme(int code){
			colorCode = code;
		}
		

		/**
		 * Compares against the localized text from toString, so a name taken while another locale
		 * was active matches nothing and yields RED_WHITE.
		 */
		public static ColorScheme getColorSchemeByName(String name) {
			for(ColorScheme c :ColorScheme.values()){
				if(c.toString().equals(name)){
					return c;
				}
			}
			return RED_WHITE;
		}

		@Override
		public String toString() {
			return FennetroApplication.instance().getString(colorCode);
		}

		public static String[] getSpinnerList() {
			String[] spinnerList = new String[values().length];
			int i = 0;
			for(ColorScheme a: values()){
				spinnerList[i++] = a.toString();
			}
			return spinnerList;
		}
		
	}
}
