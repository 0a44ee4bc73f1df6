package app;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Path;

public class Settings {
	
	/**
	 * Returns the folder above the code location. For /a/b/app.jar the result is /a. For a classes
	 * folder /a/b/classes/ the result is /a/b.
	 */
	public static Path getExeDir() {
		
		// Get full path
		String exePathString = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		
		// Decode hex characters
		
		try {
			// Code-source URLs escape characters, so a space arrives as %20. A "+" stays as it is
			// in the URL, and is escaped first because URLDecoder would turn it into a space.
			exePathString = URLDecoder.decode(exePathString.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("Could not decode path string.");
		}
		
		// Convert to path
		
		Path exePath = new File(exePathString).toPath();
		
		// Get parent folder if running from a .jar file
		
		if (exePath.toString().toLowerCase().endsWith(".jar")) {
			
			exePath = exePath.getParent();
		}
		
		exePath = exePath.getParent();
		
		System.out.println("Exe dir: " + exePath);
		
		return exePath;
	}
	
	public static Path getUserDir() {
		
		return getExeDir().resolve("userdata");
	}
	
	public static Path getAssetsDir() {
		
		return getExeDir().resolve("assets");
	}
	
	public static Path getThumbnailsDir() {
		
		return getUserDir().resolve("cache").resolve("thumbnails");
	}
	
	/**
	 * For example, id 12 gives userdata/cache/thumbnails/12.png under the exe directory.
	 */
	public static java.io.File getThumbnailPath(Long aImageId) {
		
		return new java.io.File(getThumbnailsDir().resolve(aImageId.toString() + ".png").toString());
	}
}
