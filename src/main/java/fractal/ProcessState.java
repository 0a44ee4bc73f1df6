package fractal;

public final class ProcessState {
	
	/**
	 * Steps of image generation.
	 */
	public static enum Step {
		INIT, GETTING_IMAGE_FROM_DB,
		COMPUTING_MATRIX,COMPUTING_MATRIX_DONE,
		BUILDING_PALETTE_ARRAY, BUILDING_PALETTE_ARRAY_DONE,
		GENERATING_BITMAP,RESIZING_BITMAP,GENERATING_BITMAP_DONE,
		GENERATING_PNG,GENERATING_PNG_DONE,
		GENERATING_IMAGE_DONE,
		SCALING_PNG, 
		APPLYING_PALETTE, APPLYING_PALETTE_DONE,
		DONE,
		ERROR_OUT_OF_MEMORY,
		ERROR_FILE_NOT_FOUND
	}
	
	/**
	 * Step which is currently computing or last completed.<br>
	 */
	public Step step = Step.INIT;
	
	/**
	 * Intermediate = true means that the current step is not final yet.
	 */
	public boolean intermediate = true;
	
	/**
	 * Done percents of the current step.
	 */
	public float percent = 0;
	
	private int total,processed;

	private boolean cancelled = false;
	
	public ProcessState() {
		percent = 0;
		cancelled = false;
	}
	
	
	/**
	 * Returns <code>true</code> if cancellation request was submitted by user.
	 * @return true if cancellation request was submitted by user.
	 */
	public final boolean isCancelled() {
		boolean tmp;
		synchronized (this) {
			tmp=this.cancelled;
			// Also wakes any thread waiting on this state's monitor.
			notifyAll();
		}
		return tmp;
	}
	
	/**
	 * Submits cancellation request. By cancellation, user just sets
	 * a flag; running operations check it and stop.
	 */
	public final void cancel() {
		synchronized (this) {
			this.cancelled = true;
			notifyAll();
		}
	}

	/**
	 * True once a final step is reached: the image or PNG is made, or the whole process is done.
	 */
	public final boolean isDone() {
		return step == Step.GENERATING_IMAGE_DONE || step == Step.GENERATING_PNG_DONE || step == Step.DONE;
	}

	public final void update(ProcessState.Step step, float percentValue, boolean isFinal) {
		synchronized (this) {
			this.step = step;
			percent = percentValue;
			// isFinal=true clears intermediate, marking the step as finished.
			intermediate = !isFinal;
			notifyAll();
		}
	}
	
	public final void startStep(ProcessState.Step step, int value) {
		synchronized (this) {
			this.step = step;
			// Sets the total that advance() measures against; percent restarts at 0.
			total = value;
			processed = 0;
			percent = 0;
			intermediate = true;
		}
	}
	
	/** Advances within current step
	 * 
	 */
	public final void advance(int additionalValue) {
		synchronized (this) {
			processed += additionalValue;
			// Progress is capped at the total: with total 5000, an advance of 1001 yields 20.02
			// percent, and overshooting stops at 100.
			if (processed > total)
				processed = total;
			percent = 100f * processed / this.total;
		}
	}
	
}
