package fractal;

/**
 * Runnable that performs a single image generation step.
 * Only {@link ActionKind.Action#COMPUTE_MATRIX COMPUTE_MATRIX} is performed by {@link #run()}.
 */
public class  ActionKind implements Runnable {
	public  enum  Action {
		COMPUTE_MATRIX, GENERATE_BITMAP, GENERATE_PNG, GENERATE_IMAGE, APPLY_PALETTE
	}
	
	protected   BitmapProcessor picture;
	protected   ProcessState processState = null;
	protected   Action action;
	private   boolean started = false;
	
	/**
	 * Sets number of threads used to compute the iteration matrix.
	 * @param numberOfThreads must be &gt;=1.
	 */
	public final  void setThreadCount(int numberOfThreads) {
		// Set it before computing, and to at least 1, or the row split divides by zero.
		picture.matrix.threadCount = numberOfThreads;
	}
	
	/**
	 * Executes {@link BitmapProcessor#computeMatrix()}.
	 * @return true if step is performed or false.
	 */
	private boolean runMatrixStep() {
		// Any other Action does nothing here and returns false.
		if (action == Action.COMPUTE_MATRIX) {
			picture.computeMatrix();
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Generates fractal matrix only.<br>
	 */
	@Override
	public void run() {
		// The return value is ignored, so run() completes silently for steps other than
		// COMPUTE_MATRIX.
		runMatrixStep();
	}

}
