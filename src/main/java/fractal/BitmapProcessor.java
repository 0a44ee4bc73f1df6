/*
 * Turns a fractal view into an RGB pixel buffer in two calls that must run in order. computeMatrix
 * fills the shared IterationMatrix with iteration counts by splitting its rows across worker
 * threads. applyPalette then maps each count to a colour and, when oversampling is above 1,
 * averages blocks down to the requested size. One ProcessState is shared by the processor and the
 * matrix, so both stages report progress and honour cancellation through it. pick256Color
 * interpolates the palette stops for one count, and applyPalette caches its result per count.
 */
package fractal;

public class BitmapProcessor {
	
    private Coloring image;
    public IterationMatrix matrix;

    protected Integer width;
    protected Integer height;
    protected int oversampling;
	private short[] palette;
	
    protected short[] pixels;
    
    public ProcessState progress;

    
    /**
     * The matrix is built at the oversampled resolution, and its progress listener is this
     * processor's state, so cancelling progress also stops matrix computation.
     */
    private BitmapProcessor(Coloring image, Integer width, Integer height, int oversamplingFactor, IterationMatrix matrix) {
   		this.image = image;
    	this.width = width;
    	this.height = height;
    	this.matrix = new IterationMatrix(this.image.fractal,width*oversamplingFactor, height*oversamplingFactor);
    	this.oversampling = oversamplingFactor;
    	this.progress = new ProcessState();
		this.matrix.progressListener = this.progress;
	}
    
	public BitmapProcessor(Coloring image, Integer width, Integer height, int oversamplingFactor) {
		this(image, width, height, oversamplingFactor, null);
	}
    
    /**
     * Returns current state of this image processing
     */
    public final ProcessState getProgress() {
		// Copies the state under its lock, so callers read a step and percent that belong together
		// without holding the live object; the copy is marked cancelled only by calling cancel on
		// it.
		ProcessState newState = new ProcessState();
		synchronized (this.progress) {
			newState.step = this.progress.step;
			newState.percent = this.progress.percent;
			if (this.progress.isCancelled())
				newState.cancel();
		}
		return newState;
    }
    
	/**
     * Generates iteration matrix based on matrix.fractal values
     */
    public final void computeMatrix() {
    	IterationMatrix m = matrix;
    	
		// Computes only while computed is false; it is set to true at the end, so a repeat call
		// just reports COMPUTING_MATRIX_DONE.
		if (!m.computed) {
			double cX1;
	    	double cY1;
	    	double cX2;
	    	double cY2;
	    	// widen the view along the longer side to keep the aspect ratio
	    	double winRatio = (double)m.width/m.height;
			// Example: a 200 by 100 matrix centred at (0,0) with radius 1 gives winRatio 2, so x
			// spans -2 to 2 and y spans -1 to 1.
			if (winRatio > 1) {
				cX1 = m.fractal.x - m.fractal.radius*winRatio;
				cX2 = m.fractal.x + m.fractal.radius*winRatio;
				cY1 = m.fractal.y - m.fractal.radius;
				cY2 = m.fractal.y + m.fractal.radius;
			} else if (winRatio < 1) {
				cX1 = m.fractal.x - m.fractal.radius;
				cX2 = m.fractal.x + m.fractal.radius;
				cY1 = m.fractal.y - m.fractal.radius/winRatio;
				cY2 = m.fractal.y + m.fractal.radius/winRatio;
			} else {
				cX1 = m.fractal.x - m.fractal.radius;
				cX2 = m.fractal.x + m.fractal.radius;
				cY1 = m.fractal.y - m.fractal.radius;
				cY2 = m.fractal.y + m.fractal.radius;
			}
	    	m.computed = false;
	    	if (m.progressListener != null)
	    		m.progressListener.startStep(ProcessState.Step.COMPUTING_MATRIX,m.width*m.height);
		    int t, rowsPerThread, lastThreadRows;
	
			// Every thread but the last gets rowsPerThread rows, and the last gets the remainder:
			// 10 rows on 3 threads gives 3, 3, 4. threadCount must be at least 1, or this divides
			// by zero.
			rowsPerThread = m.height / (m.threadCount);
			lastThreadRows = m.height - rowsPerThread * (m.threadCount - 1);
			MatrixWorker ws[] = new MatrixWorker[m.threadCount];
			Thread tw[] = new Thread[m.threadCount];
			int lastIndex=0;
	
		    // Each stage below runs only if no cancellation has been requested, so a cancel
		    // between stages skips the remaining ones.
		    if (!m.progressListener.isCancelled())
				for (t = 0; t < m.threadCount; t++) {
					int n;
		
					n = (t == m.threadCount - 1) ? lastThreadRows : rowsPerThread;
					// lastIndex is the first row of this worker's band, so the bands are
					// contiguous and each row falls in exactly one band.
					ws[t] = new MatrixWorker(m,lastIndex, n, cX1, cX2, cY1, cY2);
					lastIndex += n;
				}
			if (!m.progressListener.isCancelled()) {
				for (t = 0; t < m.threadCount; t++) {
					tw[t] = new Thread(ws[t]);
					tw[t].start();
				}
			}
			if (!m.progressListener.isCancelled())
				for (t = 0; t < m.threadCount; t++) {
					// Waits on each worker's monitor until it reports finished; isFinished is
					// checked again after every wake-up, so an early wake-up just waits again.
					synchronized (ws[t]) {
				    	 while (!ws[t].isFinished()) {
				             try {
				                 ws[t].wait();
				             } catch (InterruptedException e) {}
				         }
					}
				}
		    if (!m.progressListener.isCancelled()) {
			    int destinationPos = 0;
				for (t = 0; t < m.threadCount; t++) {
					// Bands are copied back in thread order, which is row order, so worker t's
					// rows land at width times the number of rows before its band.
					System.arraycopy(
							ws[t].results,
							0,
							m.values,
							m.width * destinationPos,
							m.width * ws[t].numberOfLines);
					// -1 marks an unset minimum or maximum, so the first worker's values are taken
					// as they are and later workers can only widen the range.
					if (m.minValue == -1 || ws[t].minValue < m.minValue)
						m.minValue = ws[t].minValue;
					if (m.maxValue == -1 || ws[t].maxValue > m.maxValue)
						m.maxValue = ws[t].maxValue;
					destinationPos += ws[t].numberOfLines;
				}
		    }
			m.computed = true;
			m.progressListener.update(ProcessState.Step.COMPUTING_MATRIX_DONE, 100, true);
		} else {
			progress.update(ProcessState.Step.COMPUTING_MATRIX_DONE, 100, true);
		}
    }

	/** Builds color palette and applies it to image file.
	 */
	public final void applyPalette() {
		if (progress!=null) {
			synchronized (progress) {
				progress.intermediate = true;
			}
		}
	
		if (progress.isCancelled()) {
			progress.update(ProcessState.Step.APPLYING_PALETTE, 100, false);
			return;
		}
		// One RGB slot per count from minValue to maxValue; for example min 5 and max 7 give 3
		// slots in 9 shorts, and count 6 uses indices 3 to 5.
		int t = matrix.maxValue - matrix.minValue + 1;
		palette = new short[t * 3];
		// -1 marks palette entries not computed yet
		for (int n = 0; n < t; n++)
			palette[n * 3] = -1;
		if (progress.isCancelled()) {
			progress.update(ProcessState.Step.APPLYING_PALETTE, 100, false);
			return;
		}
		{
			// Full-resolution buffer of RGB triplets in the same row-major order as matrix.values,
			// so the running index k matches the matrix index.
			pixels = new short[width * height * oversampling*oversampling * 3];
	
			long pointsCntAll = width * height*oversampling*oversampling;
			long pointsCnt = 0;
			progress.startStep(ProcessState.Step.APPLYING_PALETTE,(int)pointsCntAll);
			m: {
				
				int startM = 0, k = 0, endM = height*oversampling;
			while (startM < endM) {
				int startK = 0, endK = width*oversampling;
				while (startK < endK) {
					int i;
					i = matrix.values[startM * width*oversampling + startK];
					short[] cc = new short[3];
					// A count of -1 is painted in the palette's base colour and never touches the
					// cache.
					if (i == -1) {
						cc[0] = image.palette.baseColor.red;
						cc[1] = image.palette.baseColor.green;
						cc[2] = image.palette.baseColor.blue;
					}else {
						// if probed is not in palette generate new
						if (palette[(i - matrix.minValue) * 3] == -1) {
							short[] picked = pick256Color(i);
							palette[(i - matrix.minValue) * 3] = picked[0];
							palette[(i - matrix.minValue) * 3 + 1] = picked[1];
							palette[(i - matrix.minValue) * 3 + 2] = picked[2];
						}
						cc[0] = palette[(i - matrix.minValue) * 3];
						cc[1] = palette[(i - matrix.minValue) * 3 + 1];
						cc[2] = palette[(i - matrix.minValue) * 3 + 2];
					}
					pixels[k * 3] = cc[0];
					pixels[k * 3 + 1] = cc[1];
					pixels[k * 3 + 2] = cc[2];
					k++;
					if (progress!=null) {
						pointsCnt++;
						// Progress is pushed and cancellation polled once per 1001 points rather
						// than per pixel; a cancel leaves the rest of the buffer unfilled.
						if (pointsCnt>1000) { 
							if (progress.isCancelled())
								break m;
					        progress.advance((int)pointsCnt);
					        pointsCnt = 0;
						}
					}
					startK++;
				}
				startM++;
			}
			}
			
			if (progress.isCancelled()) {
				progress.update(ProcessState.Step.APPLYING_PALETTE, 100, false);
				return;
			}
			if (oversampling!=1) {
				short[] pixelsTmp = new short[width * height * 3];
				int countK = width*oversampling;
				int countM = height*oversampling;
				pointsCnt=0;
				progress.startStep(ProcessState.Step.RESIZING_BITMAP,width*height);
	
				if (!progress.isCancelled()) {
					zm: {
					for (int m = 0;m<height;m++) {
						for (int k = 0;k<width;k++) {
							// average the oversampling x oversampling block into one pixel
							int tSum[] = new int[3];
							// Example with oversampling 2: output pixel (m,k) averages source rows
							// 2m and 2m+1 and columns 2k and 2k+1, and integer division truncates
							// the mean.
							int smallM = m*oversampling;
							int smallK = k*oversampling;
							for (int im=0;im<oversampling;im++){
								for (int ik=0;ik<oversampling;ik++) {
									int i = 3*((smallM+im)*width*oversampling+smallK+ik);
									tSum[0] += pixels[i];
									tSum[1] += pixels[i+1];
									tSum[2] += pixels[i+2];
								}
							}
							pixelsTmp[m * width*3 + k*3] = (short)(tSum[0]/(oversampling*oversampling));
							pixelsTmp[m * width*3 + k*3+1] = (short)(tSum[1]/(oversampling*oversampling));
							pixelsTmp[m * width*3 + k*3+2] = (short)(tSum[2]/(oversampling*oversampling));
							if (progress!=null) {
							pointsCnt++;
							if (pointsCnt>1000) { 
								if (progress.isCancelled())
									break zm;
						        progress.advance((int)pointsCnt);
						        pointsCnt = 0;
							}
						}
						}
					}
					}
					// The averaged buffer replaces the full-size one, so pixels holds width by
					// height triplets after this.
					pixels = pixelsTmp;
				}
			}
		}
		// isFinal is false, so the state stays marked intermediate after this step.
		progress.update(ProcessState.Step.APPLYING_PALETTE, 100, false);
	}
	

	
	 /*
     * Compute point color based on number of iteration in prior matrix
     * generation. Used by applyPalette() only.
     */
	private short[] pick256Color(int value) {
		short cc[] = new short[3];

		
		// A palette without stops paints every point in its base colour.
		if (value == -1 || image.palette.stops.isEmpty()) {
			cc[0] = image.palette.baseColor.red;
			cc[1] = image.palette.baseColor.green;
			cc[2] = image.palette.baseColor.blue;
		}
		else {
			int minVal = image.minMatrixValue;
			int maxVal = image.maxMatrixValue;
			
			// A positive smooth factor stretches the configured value range before the coefficient
			// is computed.
			if (image.fractal.smoothFactor > 0) {
				minVal *= image.fractal.smoothFactor;
				maxVal *= image.fractal.smoothFactor;
			}
			
			Double coeff;
			// FULL_INTERPOLATION spreads the palette over the counts actually found in the matrix;
			// other methods use the coloring's configured range, so counts outside it fall beyond
			// 0 to 1.
			if (image.paletteMethod == Coloring.PaletteMethod.FULL_INTERPOLATION)
				coeff = ((double) value - matrix.minValue) / (matrix.maxValue - matrix.minValue);
			else
				coeff = ((double) value - minVal) / (maxVal - minVal);
	
			// Transfer palette colors if <0,1> interval is exceeded
			if (coeff < 0.0) {
            	// For negative values CIRCULAR takes the distance below the next whole number, so
            	// -0.25 and -1.25 both become 0.75; other methods clamp to 0.
            	if (image.paletteMethod == Coloring.PaletteMethod.CIRCULAR)
            		coeff = 1.0 - (-coeff - (long) -coeff);
            	else
            		coeff = 0.0;
            } else if (coeff > 1.0) {
            	// CIRCULAR keeps the fractional part, so 2.3 becomes 0.3; other methods clamp to
            	// 1.
            	if (image.paletteMethod == Coloring.PaletteMethod.CIRCULAR)
            		coeff = coeff - (long) (double) coeff;
            	else
            		coeff = 1.0;
            }
		
			// Finds the nearest stops at or below and at or above coeff; the earlier empty check
			// guarantees at least one, and a missing side takes the other, holding the colour past
			// the outermost stop.
			Double color1key = image.palette.stops.floorKey(coeff);
			Double color2key = image.palette.stops.ceilingKey(coeff);
			
			if (color2key == null)
				color2key = color1key;
			else if (color1key == null)
				color1key = color2key;
			
			// Example: stops at 0.2 and 0.6 with coeff 0.3 give range 0.4, lower weight 0.75 and
			// upper weight 0.25; the two weights always sum to 1.
			Double range = color2key - color1key;
			// weight of the lower color
			Double x = (range - (coeff - color1key)) / range;
			// weight of the upper color
			Double y = (range - (color2key - coeff)) / range;
			
			// The keys coincide when coeff hits a stop exactly or lies outside all stops; range is
			// then zero and the weights would not be numbers, so the stop's colour is used as is.
			if (color1key == color2key) {
				cc[0] = image.palette.stops.get(color1key).red;
				cc[1] = image.palette.stops.get(color1key).green;
				cc[2] = image.palette.stops.get(color1key).blue;
			} else {
				cc[0] = (short) Math.round(image.palette.stops.get(color1key).red * x + image.palette.stops.get(color2key).red * y);
				cc[1] = (short) Math.round(image.palette.stops.get(color1key).green * x + image.palette.stops.get(color2key).green * y);
				cc[2] = (short) Math.round(image.palette.stops.get(color1key).blue * x + image.palette.stops.get(color2key).blue * y);
			}
			
		}
		return cc;
	}

}
