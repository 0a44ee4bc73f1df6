/*
 * Static holder for the app's shared objects, the open PresetDatabase and the SettingsStore. It
 * also keeps lazily built caches of the two language bundles and of the stylesheet URL list. Each
 * cache is built on first use from the settings at that moment and then kept. clearStylesheetCache
 * lets the CSS list be rebuilt, while the bundles stay as first loaded.
 */
package app;

import app.db.PresetDatabase;
import app.settings.SettingsStore;
import fractal.ProcessState;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.stage.Stage;

public class ResourceManager {
	
	public static PresetDatabase database = null;
	
	public static SettingsStore settings = null;
	
	private static ArrayList<String> stylesheetUrls = null;
	
	// Get resources
	
	private static ResourceBundle bundle = null;
	
	public static ResourceBundle getBundle() {
		
		if (bundle == null) {
			
			String programLangCode;
			
			// Without a settings store the language falls back to en.
			if (settings != null) {
				
				programLangCode = settings.getLangCode();
				
			} else {
				
				programLangCode = "en";
			}
			
			// Manually set what language to load (the default locale is restored afterwards)
			
			Locale thisLocale = new Locale(programLangCode);
			
			Locale tempDefaultLocale = Locale.getDefault();
			// With the default locale set to ROOT, a language that has no bundle falls back to the
			// base bundle, not to the system locale's bundle.
			Locale.setDefault(Locale.ROOT);
			bundle = ResourceBundle.getBundle("app.resources.Main", thisLocale);
			Locale.setDefault(tempDefaultLocale);
		}
		
		return bundle;
	}
	
	private static ResourceBundle hintsBundle = null;
	
	public static ResourceBundle getHintsBundle() {
		
		if (hintsBundle == null) {
			
			String programLangCode;
			
			if (settings != null) {
				
				programLangCode = settings.getLangCode();
				
			} else {
				
				programLangCode = "en";
			}
			
			// Manually set what language to load (the default locale is restored afterwards)
			
			Locale thisLocale = new Locale(programLangCode);
			
			Locale tempDefaultLocale = Locale.getDefault();
			Locale.setDefault(Locale.ROOT);
			hintsBundle = ResourceBundle.getBundle("app.resources.bundles.Hints", thisLocale);
			Locale.setDefault(tempDefaultLocale);
		}
		
		return hintsBundle;
	}
	
	public static String getStepText(ProcessState.Step aStep) {
		
		String result;
		
		try {
			
			// Step texts are looked up under keys such as process.step.COMPUTING_MATRIX_DONE.
			result = getBundle().getString("process.step." + aStep.toString());
			
		} catch (NullPointerException  |
				MissingResourceException |
				ClassCastException       e) {
			
			// Any failed lookup shows the bare enum name, so a step without a translation still
			// gets a label.
			result = aStep.toString();
		}
		
		return result;
	}
	
	// CSS
	
	public static void applyStylesheets(Stage aStage) {
		
		// Clearing first keeps repeated calls from stacking duplicate stylesheets.
		aStage.getScene().getStylesheets().clear();
		
		// Built once, so the theme read here stays in effect until clearStylesheetCache resets the
		// list.
		if (stylesheetUrls == null) {
			
			stylesheetUrls = new ArrayList<String>();
			
			for (String cssFile : new String[] {
					
					settings.getThemeFile(),
					"main.css"
					
			}) {
				
				URL resourceUrl;
				
				// A missing CSS resource is skipped. The theme comes before main.css, so main.css
				// wins on rules of equal specificity.
				if ((resourceUrl = ResourceManager.class.getResource("resources/css/" + cssFile)) != null) {
					
					stylesheetUrls.add(resourceUrl.toExternalForm());
				}
			}
		}
		
		for (String cssResource : stylesheetUrls) {
			
			aStage.getScene().getStylesheets().add(cssResource);
		}
	}
	
	public static void clearStylesheetCache() {
		
		stylesheetUrls = null;
	}
}
