/*
 * Imports every image listed in another preset database into ResourceManager.database as a
 * background task, and renders a PNG thumbnail for each image that saves. call reads the cancel
 * flag and updates both counters under lock, so the UI can poll getImageCount and getImportedCount
 * while the import runs. onUpdate, onSuccess and onCancel are posted to the JavaFX thread.
 */
package app;

import app.db.PresetDatabase;
import app.ui.FractalEditFormController;

import fractal.ActionKind;
import fractal.Coloring;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.concurrent.Task;

public final class DatabaseTask extends Task<Void> {
	
	/**
	 * Monitor shared by the counters and the cancel flag; it is final, so every synchronized block
	 * here locks the same object.
	 */
	public final Integer lock = 0;
	private Integer imageCount = null;
	private Integer importedCount = null;
	public Runnable onSuccess;
	public Runnable onCancel;
	public Runnable onUpdate;
	public boolean cancelRequested;
	private Path dbPath;
	
	public final Integer getImageCount() {
		synchronized(lock) {
			return imageCount;
		}
	}
	public final Integer getImportedCount() {
		synchronized(lock) {
			return importedCount;
		}
	}
	
	public DatabaseTask(Path aDbPath) {
		
		dbPath = aDbPath;
		
		imageCount = 0;
		importedCount = 0;
	}
	
	/**
	 * Copies every image of the database at dbPath into ResourceManager.database and makes its
	 * thumbnail. A cancel request stops the import before the next image.
	 */
	@Override
	protected Void call() throws Exception {
		
		PresetDatabase sourceDb = new PresetDatabase(dbPath);
		sourceDb.open();
		ArrayList<Coloring> images = sourceDb.listImages("_id");
		
		synchronized(lock) {
			imageCount = images.size();
		}
		
		boolean cancelled = false;
		for (Coloring listedImage : images) {
			
			synchronized(lock) {
				// The flag is checked once per image, so a request only takes effect before the
				// next image starts.
				cancelled = cancelRequested;
			}
			if (cancelled) {
				break;
			}
			
			// Each listed entry is reloaded by id before saving. A null result from saveImage
			// skips the thumbnail, yet importedCount still rises, so the count reaches imageCount
			// whenever the loop is not broken off.
			Coloring image = ResourceManager.database.saveImage(sourceDb.loadImage(listedImage.id), true);
			if (image != null) {
				
				// The thumbnail is made the way the editor makes it, on this thread
				PicGenTask thumbnailTask = new PicGenTask(FractalEditFormController.getThumbnailParameters(image));
				File pngFile = Settings.getThumbnailPath(image.id);
				pngFile.getParentFile().mkdirs();
				thumbnailTask.setAction(ActionKind.Action.GENERATE_PNG);
				thumbnailTask.setPngPath(pngFile);
				thumbnailTask.run();
			}
			
			synchronized(lock) {
				importedCount++;
			}
			if (onUpdate != null) {
				Platform.runLater(onUpdate);
			}
		}
		
		sourceDb.connection.close();
		
		// cancelled is true only when the loop broke on a request; a request that arrives after
		// the last image still ends in onSuccess.
		Runnable onFinish = cancelled ? onCancel : onSuccess;
		if (onFinish != null) {
			Platform.runLater(onFinish);
		}
		return null;
	}
}
