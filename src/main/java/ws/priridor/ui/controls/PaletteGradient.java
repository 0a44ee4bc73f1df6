/*
 * Paints a palette as a horizontal gradient on a canvas filling the region, one vertical line per
 * pixel column. It repaints on resize, on setPalette and after a stop is removed; with no palette
 * nothing is drawn.
 */
package ws.priridor.ui.controls;

import fractal.Color2;
import fractal.Palette;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public class PaletteGradient extends Region {

    private Canvas canvas = null;
    private Palette palette = null;

	public PaletteGradient() {
        super();
        canvas = new Canvas();
        getChildren().add(canvas);
	}

	@Override
	public void resize(double aWidth, double aHeight) {
		super.resize(aWidth, aHeight);
		canvas.setLayoutX(0);
		canvas.setLayoutY(0);
        canvas.setWidth(aWidth);
        canvas.setHeight(aHeight);

        drawPalette();
	}

    public void setPalette(Palette aPalette) {
        this.palette = aPalette;
        drawPalette();
    }

    public void drawPaletteGradient(Palette palette, double left, double top, double right, double bottom, GraphicsContext gc) {
        gc.setLineWidth(1);
        // Leaves a one-pixel border on each side. For example, left 0 and right 200 draw columns 1
        // to 198.
        int x1 = (int) Math.floor(left) + 1;
        int x2 = (int) Math.ceil(right) - 2;
        for (int i = x1; i <= x2; i++) {
            Color2 col = palette.colorAt(i, x1, x2);
            gc.setStroke(Color.rgb(col.red.shortValue(), col.green.shortValue(), col.blue.shortValue(), 1));
            // Adding 0.5 centers each 1-pixel line on one column; the 1.5 insets leave a one-pixel
            // border at top and bottom.
            gc.strokeLine(i + 0.5, top + 1.5, i + 0.5, bottom - 1.5);
        }
    }

    public void drawPalette() {
        if (palette != null) {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            drawPaletteGradient(palette, 0, 0, canvas.getWidth(), canvas.getHeight(), gc );
        }
    }

    /**
     * Returns false only when no palette is set; otherwise true, whatever removeStop did.
     */
    public boolean removeColor(Double colorIdx) {
        if (palette != null) {
            palette.removeStop(colorIdx);
            drawPalette();
            return true;
        } else {
            return false;
        }
    }
}
