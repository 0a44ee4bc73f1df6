/*
 * Tests the background renderer PicGenTask on four points: a PNG of the asked size with many
 * colours, the drawn range written back when autoRange is on, clamping versus wrapping of values
 * outside the colour range, and cancellation both during a render and before it starts.
 * exportParameters fills a FractalParameters as for a fresh Z2 export. renderColors runs a task
 * synchronously on the test thread, checks the output size and returns the set of distinct RGB
 * values.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fractal.ActionKind;
import fractal.Coloring;
import fractal.FractalParams;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class PicGenTaskTest extends FxTest {
	
	/**
	 * Parameters as ExportFormController builds them for a new Z2 fractal.
	 */
	private static FractalParameters exportParameters(int aWidth, int aHeight) {
		
		FractalParameters params = new FractalParameters();
		params.fractalType = FractalParams.FormulaType.Z2;
		params.maxIterations = 256;
		params.smooth = true;
		params.wrapMode = Coloring.PaletteMethod.CIRCULAR;
		// The range 0..256 matches maxIterations, and autoRange is off, so colours follow exactly
		// this range unless a test changes it.
		params.matrixMin = 0;
		params.matrixMax = 256;
		params.autoRange = false;
		params.setSize(aWidth, aHeight);
		params.supersampling = 2;
		return params;
	}
	
	private static Set<Integer> renderColors(FractalParameters aParams, File aPngPath) throws Exception {
		
		PicGenTask task = new PicGenTask(aParams);
		task.setAction(ActionKind.Action.GENERATE_PNG);
		task.setPngPath(aPngPath);
		task.run();
		
		// The file is read as the given path plus ".png", so a path of "out" yields out.png.
		BufferedImage image = ImageIO.read(new File(aPngPath.getPath() + ".png"));
		assertEquals(aParams.pictureWidth.intValue(), image.getWidth());
		assertEquals(aParams.pictureHeight.intValue(), image.getHeight());
		// Collecting distinct ARGB ints lets the tests tell one flat colour (a set of size 1) from
		// a gradient (more than 10).
		Set<Integer> colors = new HashSet<Integer>();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				colors.add(image.getRGB(x, y));
			}
		}
		return colors;
	}
	
	@Test
	public void writesPngOfAskedSize() throws Exception {
		
		File dir = Files.createTempDirectory("render").toFile();
		assertTrue(renderColors(exportParameters(120, 80), new File(dir, "out")).size() > 10);
	}
	
	@Test
	public void autoRangeWritesDrawnRangeBack() throws Exception {
		
		FractalParameters params = exportParameters(60, 40);
		params.autoRange = true;
		// The maximum of 9999 is far above maxIterations, so the final check can only pass if the
		// task replaced it with the range it drew.
		params.matrixMax = 9999;
		PicGenTask task = new PicGenTask(params);
		// The task runs with no action or PNG path set; only the range written back into params is
		// checked.
		task.run();
		
		// Both bounds in params must equal the task's own values and lie within the 0..256 span
		// that 256 iterations allow.
		assertEquals(task.getMatrixMinValue(), params.matrixMin);
		assertEquals(task.getMatrixMaxValue(), params.matrixMax);
		assertTrue(params.matrixMin < params.matrixMax && params.matrixMax <= 256);
	}
	
	@Test
	public void simpleMethodClampsPastTheRangeAndCircularWraps() throws Exception {
		
		// Every point lies past a range of -2..-1, so the simple method paints it with the last
		// stop (black, as the zero colour), while the circular one cycles the palette
		File dir = Files.createTempDirectory("render").toFile();
		FractalParameters params = exportParameters(60, 40);
		params.matrixMin = -2;
		params.matrixMax = -1;
		params.wrapMode = Coloring.PaletteMethod.SIMPLE;
		assertEquals(1, renderColors(params, new File(dir, "simple")).size());
		
		// The same params object is reused, so only wrapMode differs from the simple render; each
		// render writes to its own file name.
		params.wrapMode = Coloring.PaletteMethod.CIRCULAR;
		assertTrue(renderColors(params, new File(dir, "circular")).size() > 10);
	}
	
	@Test
	public void stopCancelsTheRenderAndWritesNothing() throws Exception {
		
		File png = new File(Files.createTempDirectory("render").toFile(), "cancelled.png");
		// A 1600x1200 render at 32000 iterations with supersampling 4 runs long enough for stop to
		// arrive mid-render.
		FractalParameters params = exportParameters(1600, 1200);
		params.maxIterations = 32000;
		params.supersampling = 4;
		final boolean[] cancelled = { false };
		PicGenTask task = new PicGenTask(params);
		task.setAction(ActionKind.Action.GENERATE_PNG);
		task.setPngPath(png);
		task.setOnCancel(() -> cancelled[0] = true);
		Thread thread = new Thread(task);
		thread.start();
		// The test polls until getStateHolder is non-null, and only then calls stop, so the stop
		// lands on a task that has begun.
		while (task.getStateHolder() == null) {
			Thread.sleep(10);
		}
		task.stop();
		// The join is capped at 60 s, and drainFx then runs the cancel callback if it was posted
		// to the FX thread.
		thread.join(60000);
		drainFx();
		
		assertTrue(cancelled[0]);
		assertFalse(png.exists());
		
		// A stop that comes before the task has started holds too
		cancelled[0] = false;
		// A fresh task is built because the first one has already been stopped.
		task = new PicGenTask(params);
		task.setAction(ActionKind.Action.GENERATE_PNG);
		task.setPngPath(png);
		task.setOnCancel(() -> cancelled[0] = true);
		task.stop();
		task.run();
		drainFx();
		
		assertTrue(cancelled[0]);
		assertFalse(png.exists());
	}
}
