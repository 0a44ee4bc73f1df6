/*
 * Holds the settings for one fractal picture: the view circle, formula, iteration limit, palette
 * and colouring range, output size and supersampling. The constructor fills in defaults, and
 * setSize changes only the dimensions that are given.
 */
package app;

import fractal.Coloring;
import fractal.FractalParams;
import fractal.Palette;
import fractal2.Circle;

public final class FractalParameters {
	
	public Circle                      position    = new Circle(-0.7, 0.0, 1.3);
	public Integer                     maxIterations;
	public Boolean                     smooth;
	public FractalParams.FormulaType   fractalType = FractalParams.FormulaType.Z2;
	public Palette                     palette;
	public Coloring.PaletteMethod      wrapMode;
	public Integer                     matrixMin;
	public Integer                     matrixMax;
	public Boolean                     autoRange;
	public Integer                     pictureWidth;
	public Integer                     pictureHeight;
	public Integer                     supersampling;
	public Long parentId;
	public String label;
	
	public FractalParameters() {
		
		maxIterations = 256;
		smooth = true;
		palette = new Palette();
		palette.loadDefaults();
		wrapMode = Coloring.PaletteMethod.CIRCULAR;
		matrixMin = 0;
		// The colouring range starts at 0..maxIterations, so with the default 256 iterations
		// matrixMax is 256; changing maxIterations later does not move it.
		matrixMax = maxIterations;
		autoRange = false;
		pictureWidth = 640;
		pictureHeight = 480;
		supersampling = 1;
		parentId = -1L;
		label = "";
	}
	
	public final void setPalette(Palette aPalette) {
		palette = aPalette.copy();
	}
	
	public final void setPosition(Circle aPosition) {
		position = aPosition.copy();
	}
	
	public final void setSize(Integer aWidth, Integer aHeight) {
		
		if (aWidth != null) {
			pictureWidth = aWidth;
		}
		if (aHeight != null) {
			pictureHeight = aHeight;
		}
	}
	
	/**
	 * With smoothing, matrix values carry a factor of 1000; PicGenTask divides by this level to
	 * turn the range back into iteration counts.
	 */
	public final Integer getSmoothnessLevel() {
		
		return (smooth ? 1000 : 0);
	}
}
