/*
 * Keeps program settings in java.util.Properties, loaded from the given ini path and written back
 * by save. Values are stored as strings. A window position is four doubles under
 * windowPosition.<key>.x, .y, .width and .height. Language and theme are checked against LANGUAGES
 * and THEME_FILES, so an unknown stored value falls back to the first entry.
 */
package app.settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

public final class SettingsStore {
	
	private Path iniPath = null;
	private Properties properties = null;
	
	public SettingsStore(Path aIniFilePath) {
		
		iniPath = aIniFilePath;
		properties = new Properties();
		
		// A missing or unreadable file leaves the properties empty, so every getter returns its
		// fallback.
		try (FileInputStream stream = new FileInputStream(iniPath.toFile())) {
			properties.load(stream);
		} catch (IOException e) {}
		
		final Double d;
		try {
			d = Double.valueOf(properties.getProperty("SOME_INT", "sdfs3"));
			System.out.println(d);
		} catch(NumberFormatException e) {
			System.out.println("Format exception");
		}
	}
	
	public final static String[] LANGUAGES = new String[] { "en", "ru" };
	public final static String[] LANGUAGE_NAMES = new String[] { "English", "Русский" };
	
	public final static String[] THEME_FILES = new String[] { "theme_default.css", "theme_dark.css" };
	public final static String[] THEME_NAMES = new String[] { "themeName.default", "themeName.dark" };
	
	public static String getUserDataDirName() {
		
		return "userdata";
	}
	
	public final void save() {
		
		try (FileOutputStream out = new FileOutputStream(iniPath.toFile())) {
			// Write errors are ignored, and then this session's changes are not kept on disk.
			properties.store(out, "");
		} catch (IOException | NullPointerException e) {}
	}
	
	/**
	 * A missing key makes Double.valueOf throw NullPointerException; that case and text that does
	 * not parse both give null, whatever aDefaultValue is.
	 */
	private Double getDouble(String aKey, Double aDefaultValue) {
		
		Double value;
		try {
			
			value = Double.valueOf(properties.getProperty(aKey));
			
		} catch (NullPointerException | NumberFormatException e) {
			
			value = null;
		}
		
		return value;
	}
	/**
	 * aValue must not be null, since toString is called on it.
	 */
	private void setDouble(String aKey, Double aValue) {
		
		properties.setProperty(aKey, aValue.toString());
	}
	
	public final String getString(String aKey, String aDefaultValue) {
		
		String result = properties.getProperty(aKey);
		if (result == null) {
			result = aDefaultValue;
		}
		
		return result;
	}
	public final void setString(String aKey, String aValue) {
		
		properties.setProperty(aKey, aValue);
	}
	
	public final WindowPosition getWindowPosition(String aKey) {
		
		WindowPosition result = new WindowPosition();
		
		result.x = getDouble("windowPosition." + aKey + ".x", null);
		result.y = getDouble("windowPosition." + aKey + ".y", null);
		result.width = getDouble("windowPosition." + aKey + ".width", null);
		result.height = getDouble("windowPosition." + aKey + ".height", null);
		
		// If any one of the four values is missing, the whole position is null, so callers get
		// either all four numbers or nothing.
		if (result.x == null ||
				result.y == null ||
				result.width == null ||
				result.height == null) {
			
			result = null;
		}
		
		return result;
	}
	public final void setWindowPosition(String aKey, WindowPosition aValue) {
		
		// A null position leaves the stored values as they were.
		if (aValue != null) {
			
			setDouble("windowPosition." + aKey + ".x", aValue.x);
			setDouble("windowPosition." + aKey + ".y", aValue.y);
			setDouble("windowPosition." + aKey + ".width", aValue.width);
			setDouble("windowPosition." + aKey + ".height", aValue.height);
		}
	}
	
	public final String getLangCode() {
		
		// The fallback is the system language. On a German system this is de, which is not in
		// LANGUAGES, so the result becomes en.
		String defaultLangCode = Locale.getDefault().getLanguage();
		
		String result = getString("langCode", defaultLangCode);
		if (!Arrays.asList(LANGUAGES).contains(result)) {
			result = "en";
		}
		
		return result;
	}
	
	public final String getThemeFile() {
		
		String defaultThemeFile = THEME_FILES[0];
		
		String result = getString("themeFile", defaultThemeFile);
		// An unknown stored file name, for example one that was removed from THEME_FILES, falls
		// back to theme_default.css.
		if (!Arrays.asList(THEME_FILES).contains(result)) {
			result = THEME_FILES[0];
		}
		
		return result;
	}
}
