/*
 * Tests PresetDatabase directly on a new file per test, with no FX toolkit. The tests cover
 * opening an empty folder, a full round trip of one image, sharing of equal palettes and fractals
 * between images, and removal of parts no image uses after an update or a delete. The helpers
 * image and palette build the test data. count reads row totals straight through the open JDBC
 * connection, bypassing PresetDatabase's own queries.
 */
package app.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fractal.Color2;
import fractal.Coloring;
import fractal.FractalParams;
import fractal.Palette;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PresetDatabaseTest {
	
	private PresetDatabase db;
	
	@BeforeEach
	public void openSeeded() throws Exception {
		
		Path dir = Files.createTempDirectory("db");
		// The "user" subfolder does not exist yet, so open must create the folders and the
		// database file, as the first test checks.
		db = new PresetDatabase(dir.resolve("user").resolve("fractals.db"));
		db.open();
	}
	
	/**
	 * Centre, radius, formula, smoothing and range are fixed. Only name, iterations and palette
	 * vary, so whether two images share fractal or palette rows depends on aIterations and the
	 * palette alone.
	 */
	static Coloring image(String aName, int aIterations, Palette aPalette) {
		
		Coloring image = new Coloring(new FractalParams(-0.5, 0.25, 1.5, FractalParams.FormulaType.Z3, aIterations, 2000.0, 1000),
				aPalette, Coloring.PaletteMethod.SIMPLE, 3, 40);
		image.name = aName;
		return image;
	}
	
	/**
	 * One stop at 0.5 is added to the defaults with aRed as its red value. Palettes built with
	 * equal aRed therefore hash equally, and others differ. The base colour 7,8,9 lets the round
	 * trip check that it is stored.
	 */
	static Palette palette(int aRed) {
		
		Palette palette = new Palette();
		palette.loadDefaults();
		palette.addStop(0.5, new Color2((short) aRed, (short) 10, (short) 20));
		palette.baseColor = new Color2((short) 7, (short) 8, (short) 9);
		return palette;
	}
	
	private int count(String aTable) throws Exception {
		
		ResultSet rs = db.connection.createStatement().executeQuery("SELECT count(*) FROM " + aTable);
		rs.next();
		return rs.getInt(1);
	}
	
	@Test
	public void openSeedsAnEmptyFolderFromTheAssets() throws Exception {
		
		assertTrue(Files.isRegularFile(db.dbPath));
		// open also creates a cache folder beside the database file.
		assertTrue(Files.isDirectory(db.dbPath.getParent().resolve("cache")));
		assertTrue(db.listImages("_id").isEmpty());
	}
	
	@Test
	public void savedImageLoadsBackWhole() {
		
		Coloring saved = db.saveImage(image("Spiral", 700, palette(200)), true);
		Coloring loaded = db.loadImage(saved.id);
		
		assertEquals("Spiral", loaded.getName());
		assertEquals(-0.5, loaded.fractal.x);
		assertEquals(0.25, loaded.fractal.y);
		assertEquals(1.5, loaded.fractal.radius);
		assertEquals(FractalParams.FormulaType.Z3, loaded.fractal.formulaType);
		assertEquals(700, loaded.fractal.iterations);
		assertEquals(1000, loaded.fractal.smoothFactor);
		assertEquals(Coloring.PaletteMethod.SIMPLE, loaded.paletteMethod);
		assertEquals(3, loaded.minMatrixValue);
		assertEquals(40, loaded.maxMatrixValue);
		// The palettes are compared by hash, because a freshly built palette(200) stands in for
		// the saved one.
		assertEquals(palette(200).getHash(), loaded.palette.getHash());
		assertEquals(7, loaded.palette.baseColor.red.intValue());
	}
	
	@Test
	public void imagesShareEqualPalettesAndFractals() throws Exception {
		
		db.saveImage(image("One", 700, palette(200)), true);
		db.saveImage(image("Two", 700, palette(200)), true);
		db.saveImage(image("Three", 800, palette(100)), true);
		
		// Three images need only two palettes and two fractals, because One and Two have equal
		// palette(200) and equal 700-iteration fractals, so they share rows.
		assertEquals(3, count("Image"));
		assertEquals(2, count("Palette"));
		assertEquals(2, count("Fractal"));
		// The order string is passed through as "_id DESC", so the image saved last comes first.
		assertEquals("Three", db.listImages("_id DESC").get(0).getName());
	}
	
	@Test
	public void updateDropsReplacedPartsThatNothingElseUses() throws Exception {
		
		Coloring kept = db.saveImage(image("Kept", 700, palette(200)), true);
		Coloring edited = db.saveImage(image("Edited", 700, palette(100)), true);
		
		edited.palette = palette(50);
		edited.fractal.iterations = 900;
		edited.name = "Renamed";
		// Before the update, Kept and Edited share one fractal (700) and have palettes 200 and
		// 100. The update gives Edited palette(50) and a 900 fractal while keeping its id.
		Coloring updated = db.updateImage(edited);
		
		assertEquals("Renamed", updated.getName());
		assertEquals(900, updated.fractal.iterations);
		assertEquals(palette(50).getHash(), updated.palette.getHash());
		// palette(100) is gone, the fractal shared with Kept stays
		assertEquals(2, count("Palette"));
		// The fractal count is 700 (still used by Kept) plus 900; the palette count is 200 plus
		// 50, since 100 lost its only user.
		assertEquals(2, count("Fractal"));
		assertEquals(700, db.loadImage(kept.id).fractal.iterations);
	}
	
	@Test
	public void deleteRemovesTheImageAndItsOrphanedParts() throws Exception {
		
		Coloring kept = db.saveImage(image("Kept", 700, palette(200)), true);
		Coloring shared = db.saveImage(image("Shared", 700, palette(200)), true);
		Coloring alone = db.saveImage(image("Alone", 800, palette(100)), true);
		
		// Kept still uses what Shared used
		assertTrue(db.deleteImage(shared));
		assertEquals(2, count("Image"));
		assertEquals(2, count("Palette"));
		assertEquals(2, count("Fractal"));
		
		assertTrue(db.deleteImage(alone));
		assertNull(db.loadImage(alone.id));
		assertEquals(1, count("Palette"));
		// Six colour rows remain for the one palette left, palette(200), so the colour rows of
		// palette(100) went with it.
		assertEquals(6, count("PaletteColor"));
		assertEquals(1, count("Fractal"));
		assertNotEquals(null, db.loadImage(kept.id));
	}
}
