/*
 * Renders one fractal picture as a JavaFX Task in two phases. First a PictureRenderTask thread
 * computes the iteration matrix; then a second one draws the image or writes a PNG, depending on
 * the action. During each phase call polls the picture's progress every 30 ms and posts onUpdate
 * to the JavaFX thread. At the end it posts either onCancel or onSuccess. A matrix passed in
 * through setMatrix is reused when its hash matches the new picture's matrix, and stop cancels the
 * shared progress state from any thread.
 */
package app;

import fractal.ActionKind;
import fractal.Coloring;
import fractal.FractalParams;
import fractal.IterationMatrix;
import fractal.Palette;
import fractal.ProcessState;
import fractal2.Circle;
import fractal2.FractalPicture;
import fractal2.PictureRenderTask;

import java.io.File;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.image.Image;

public class PicGenTask extends Task<Void> {
	
	private FractalParameters parameters;
	
	/**
	 * Matrix from an earlier run; it replaces the fresh one only if their hashes are equal.
	 */
	private IterationMatrix cacheMatrix = null;
	
	/**
	 * Reads the picture built in call, so this is valid only once call has created it.
	 */
	public IterationMatrix getMatrix() {
		
		return picture.matrix;
	}
	public void setMatrix(IterationMatrix aMatrix) {
		
		cacheMatrix = aMatrix;
	}
	
	private Integer pictureWidth;
	private Integer pictureHeight;
	private FractalPicture picture;
	private Image sceneImage;
	private File pngPath;
	public Image getSceneImage() {
		
		return sceneImage;
	}
	
	private ActionKind.Action action;
	public void setAction(ActionKind.Action aAction) {
		action = aAction;
	}
	
	public File getPngPath() {
		return pngPath;
	}
	public void setPngPath(File aPngPath) {
		pngPath = aPngPath;
	}
	
	private Circle position;
	public Circle getPosition() {
		return position;
	}
	
	private Palette palette;
	
	// Callbacks
	private Runnable onSuccess = null;
	private Runnable onCancel;
	private Runnable onUpdate;
	public void setOnSuccess(Runnable aOnSuccess) { onSuccess = aOnSuccess; }
	public void setOnCancel(Runnable aOnCancel) { onCancel = aOnCancel; }
	public void setOnUpdate(Runnable aOnUpdate) { onUpdate = aOnUpdate; }
	
	private ProcessState resultState;
	public ProcessState getProcessState() {
		return resultState;
	}
	
	/**
	 * Set by call to picture.progress right after the compute thread starts; both fields are
	 * volatile so that stop, called on another thread, sees them.
	 */
	private volatile ProcessState resultStateHolder;
	private volatile boolean stopRequested = false;
	public ProcessState getStateHolder() {
		return resultStateHolder;
	}
	
	/**
	 * Width, height and the palette are taken now. The formula, iterations, range and other fields
	 * of aParams are read when call() runs.
	 */
	public PicGenTask(FractalParameters aParams) {
		
		parameters = aParams;
		
		palette = parameters.palette;
		pictureWidth = parameters.pictureWidth;
		pictureHeight = parameters.pictureHeight;
		position = parameters.position.copy();
		action = ActionKind.Action.GENERATE_IMAGE;
		pngPath = new File("fract.png");
	}
	
	public Integer getMatrixMinValue() {
		
		if (picture != null) {
			
			if (parameters.getSmoothnessLevel() > 1) {
				
				// Smoothed matrix values carry the smoothness factor, so the minimum is floored: a
				// raw 2500 at level 1000 gives 2.
				return Math.floorDiv(picture.matrix.minValue, parameters.getSmoothnessLevel());
			} else {
				return picture.matrix.minValue;
			}
		} else {
			return null;
		}
	}
	
	public Integer getMatrixMaxValue() {
		
		if (picture != null) {
			
			if (parameters.getSmoothnessLevel() > 1) {
				
				// Negating around floorDiv rounds up, so the range still covers the raw maximum: a
				// raw 2500 at level 1000 gives -floorDiv(-2500, 1000) = 3.
				return -Math.floorDiv(-picture.matrix.maxValue, parameters.getSmoothnessLevel());
			} else {
				return picture.matrix.maxValue;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Cancels through the holder that call() sets once the compute thread has started. A stop
	 * that comes before it is kept, and call() cancels the holder as soon as it sets it.
	 */
	public void stop() {
		stopRequested = true;
		if (resultStateHolder != null) resultStateHolder.cancel();
	}
	
	@Override
	protected Void call() throws Exception {
		
		FractalParams fractal = new FractalParams(
				
				position.centerX, position.centerY, position.radius,
				parameters.fractalType, parameters.maxIterations,
				parameters.smooth ? 2e3 : 2.0,
				parameters.getSmoothnessLevel()
		);
		
		Coloring coloring = new Coloring(
				
				fractal, palette, parameters.wrapMode,
				parameters.matrixMin, parameters.matrixMax
		);
		
		picture = new FractalPicture(
				coloring, pictureWidth, pictureHeight,
				parameters.supersampling
		);
		// Reuse the cached matrix if it was computed for the same parameters
		if (cacheMatrix != null &&
				picture.matrix.getHash().equals(cacheMatrix.getHash())) {
			
			picture.matrix = cacheMatrix;
			
		}
		
		// Compute fractal
		
		double startTime = System.currentTimeMillis();
		
		PictureRenderTask pictureComputer = new PictureRenderTask(picture, ActionKind.Action.COMPUTE_MATRIX);
		
		// Fills the matrix with as many worker threads as the runtime reports processors.
		int cores = Runtime.getRuntime().availableProcessors();
		pictureComputer.setThreadCount(cores > 0 ? cores : 1);
		Thread pictureThread = new Thread(pictureComputer);
		pictureThread.start();
		
		resultStateHolder = picture.progress;
		// The flag is checked after the holder is published. A stop before this point is caught
		// here, and a stop after it cancels the holder directly.
		if (stopRequested) resultStateHolder.cancel();
		
		resultState = picture.getProgress();
		// call moves on only when progress reports COMPUTING_MATRIX_DONE, and each pass posts a
		// new Runnable for onUpdate.
		while(resultState.step != ProcessState.Step.COMPUTING_MATRIX_DONE) {
			
			System.out.println(resultState.step);
			System.out.println(resultState.percent);
			
			// Execute onUpdate() on the main thread
			if (onUpdate != null) {
				
				Platform.runLater(new Runnable() {
					@Override
					public final void run() {
						onUpdate.run();
					}
				});
			}
			
			// Get next state
			resultState = picture.getProgress();
			
			Thread.sleep(30);
		}
		
		System.out.println(resultState.step);
		System.out.println(resultState.percent);
		
		double totalTime = System.currentTimeMillis() - startTime;
		
		// With autoRange, the range found in the matrix, scaled back by the smoothness level, is
		// written both to the coloring and to the caller's FractalParameters object before
		// drawing.
		if (parameters.autoRange) {
			
			parameters.matrixMin = getMatrixMinValue();
			parameters.matrixMax = getMatrixMaxValue();
			
			coloring.minMatrixValue = parameters.matrixMin;
			coloring.maxMatrixValue = parameters.matrixMax;
		}
		
		// Draw or save
		
		pictureComputer = new PictureRenderTask(picture, action);
		File pngPathActual = pngPath;
		// A name without the suffix gets .png appended, so fract becomes fract.png; the check is
		// case-sensitive, so a name ending in .PNG also gets the suffix.
		if (!pngPathActual.toString().endsWith(".png")) {
			pngPathActual = new File(pngPathActual.toString() + ".png");
		}
		pictureComputer.pngFile = pngPathActual;
		(pictureThread = new Thread(pictureComputer)).start();
		
		// The action chosen by setAction decides which of the two done steps ends this loop.
		resultState = picture.getProgress();
		while(resultState.step != ProcessState.Step.GENERATING_PNG_DONE &&
				resultState.step != ProcessState.Step.GENERATING_IMAGE_DONE) {
			
			System.out.println(resultState.step);
			System.out.println(resultState.percent);
			
			// Execute onUpdate() on the main thread
			if (onUpdate != null) {
				
				Platform.runLater(new Runnable() {
					@Override
					public final void run() {
						onUpdate.run();
					}
				});
			}
			
			// Get next state
			resultState = picture.getProgress();
			
			Thread.sleep(30);
		}
		
		System.out.println(resultState.step);
		System.out.println(resultState.percent);
		
		// Cleanup
		
		resultState = picture.getProgress();
		
		// Cancellation is read from the final progress state, so exactly one of onCancel and
		// onSuccess is posted.
		if (resultState.isCancelled()) {
			
			if (onCancel != null) {
				
				Platform.runLater(new Runnable() {
					@Override
					public final void run() {
						onCancel.run();
					}
				});
			}
			
		} else {
			
			if (onSuccess != null) {
				
				// sceneImage is set only when an onSuccess callback exists; otherwise
				// getSceneImage stays null.
				sceneImage = picture.image;
				
				Platform.runLater(new Runnable() {
					@Override
					public final void run() {
						onSuccess.run();
					}
				});
			}
		}
		
		// Debug
		
		System.out.println("---------------------------------------");
		System.out.println("Done.");
		System.out.println("Matrix computing time: " + (totalTime / 1e3) + "s.");
		System.out.println(Runtime.getRuntime().availableProcessors());
		
		return null;
	}

	/**
	 * Replaces the palette taken in the constructor; it must be set before the task runs for call
	 * to use it.
	 */
	public void setPalette(Palette palette) {
		this.palette = palette;
	}
}
