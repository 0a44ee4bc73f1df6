/*
 * Tests the task that copies every image of another preset database into the shared database in
 * ResourceManager. FxTest gives this class a fresh shared database and supplies drainFx. A helper
 * writes a second database file holding two saved images. One test runs the import and checks the
 * images, thumbnails, counts and callbacks. The other requests cancellation before the run and
 * checks that no image was added.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.db.PresetDatabase;

import fractal.Coloring;
import fractal.FractalParams;
import fractal.Palette;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class DatabaseTaskTest extends FxTest {
	
	/**
	 * The source database lives in its own temp directory, so it never shares a file with the
	 * target. Its two images differ only in centre x (-0.7 and 0.3) and in name.
	 */
	private static Path databaseWithTwoImages() throws Exception {
		
		Path path = Files.createTempDirectory("other").resolve("fractals.db");
		PresetDatabase other = new PresetDatabase(path);
		other.open();
		for (int i = 0; i < 2; i++) {
			Palette palette = new Palette();
			palette.loadDefaults();
			Coloring image = new Coloring(new FractalParams(-0.7 + i, 0.0, 1.3, FractalParams.FormulaType.Z2, 100, 2.0, 0),
					palette, Coloring.PaletteMethod.SIMPLE, 0, 100);
			image.name = "Imported " + i;
			other.saveImage(image, true);
		}
		// The source connection is closed before the path is handed over, so the task reads the
		// file on its own.
		other.connection.close();
		return path;
	}
	
	@Test
	public void importCopiesEveryImageWithItsThumbnail() throws Exception {
		
		final int[] posted = { 0, 0 };
		DatabaseTask task = new DatabaseTask(databaseWithTwoImages());
		task.onUpdate = () -> posted[0]++;
		task.onSuccess = () -> posted[1]++;
		task.run();
		// drainFx lets anything queued on the FX thread run first, so the callback counters are
		// final when they are checked.
		drainFx();
		
		ArrayList<Coloring> images = ResourceManager.database.listImages("_id");
		assertEquals(2, images.size());
		assertEquals("Imported 0", images.get(0).getName());
		for (Coloring image : images) {
			assertTrue(Settings.getThumbnailPath(image.id).isFile());
		}
		assertEquals(2, (int) task.getImageCount());
		assertEquals(2, (int) task.getImportedCount());
		// There is one update per imported image (two) and a single success at the end.
		assertEquals(2, posted[0]);
		assertEquals(1, posted[1]);
	}
	
	@Test
	public void cancelStopsBeforeTheNextImage() throws Exception {
		
		// The count is taken first because the shared database lasts for the whole class, so the
		// import test may already have added its two images.
		int before = ResourceManager.database.listImages("_id").size();
		final boolean[] cancelled = { false };
		DatabaseTask task = new DatabaseTask(databaseWithTwoImages());
		task.onCancel = () -> cancelled[0] = true;
		// The flag is set under task.lock before run starts, so the request is already pending
		// when the task reaches its first image.
		synchronized (task.lock) {
			task.cancelRequested = true;
		}
		task.run();
		drainFx();
		
		assertTrue(cancelled[0]);
		assertEquals(before, ResourceManager.database.listImages("_id").size());
	}
}
