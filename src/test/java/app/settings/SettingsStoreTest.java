/*
 * Tests SettingsStore in two ways. First, values saved to an ini file read back through a second
 * store; an unknown window name gives null, and an unknown language or theme falls back to a
 * default. Second, choosing Russian changes the texts that ResourceManager.getBundle returns.
 */
package app.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.ResourceManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

public class SettingsStoreTest {
	
	@Test
	public void savedValuesReadBackAndUnknownOnesFallBack() throws Exception {
		
		Path ini = Files.createTempDirectory("settings").resolve("settings.ini");
		SettingsStore store = new SettingsStore(ini);
		store.setString("langCode", "ru");
		store.setString("themeFile", "theme_dark.css");
		WindowPosition position = new WindowPosition();
		position.x = 10.0;
		position.y = 20.0;
		position.width = 300.0;
		position.height = 200.5;
		store.setWindowPosition("editor", position);
		store.save();
		
		// The second store on the same path can only see what save wrote to disk.
		SettingsStore reread = new SettingsStore(ini);
		assertEquals("ru", reread.getLangCode());
		assertEquals("theme_dark.css", reread.getThemeFile());
		assertEquals(200.5, reread.getWindowPosition("editor").height);
		assertNull(reread.getWindowPosition("other"));
		
		// "xx" and "gone.css" are not known values, so the getters return "en" and
		// "theme_default.css" instead of what was set.
		reread.setString("langCode", "xx");
		reread.setString("themeFile", "gone.css");
		assertEquals("en", reread.getLangCode());
		assertEquals("theme_default.css", reread.getThemeFile());
	}
	
	@Test
	public void russianLanguageGivesRussianTexts() throws Exception {
		
		// The private bundle field is cleared through reflection, so getBundle builds the bundle
		// again under the language just set.
		Field bundle = ResourceManager.class.getDeclaredField("bundle");
		bundle.setAccessible(true);
		SettingsStore settings = ResourceManager.settings;
		try {
			// The global settings are swapped for a temporary store and restored afterwards,
			// because other test classes share ResourceManager.settings.
			ResourceManager.settings = new SettingsStore(Files.createTempDirectory("settings").resolve("settings.ini"));
			ResourceManager.settings.setString("langCode", "ru");
			bundle.set(null, null);
			assertEquals("Мои фракталы", ResourceManager.getBundle().getString("title.myFractals"));
		} finally {
			// Later tests read the English texts again
			bundle.set(null, null);
			ResourceManager.settings = settings;
		}
	}
}
