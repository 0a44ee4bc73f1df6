package fractal2;

import fractal.Coloring;
import fractal.BitmapProcessor;
import fractal.ProcessState;

import java.awt.image.BufferedImage;

import javafx.scene.image.Image;

/**
 *
 * The picture.
 * Converts the computed bitmap into an image.
 * 
 */
public final class FractalPicture extends BitmapProcessor {
    /**
     * JavaFX image generated from the bitmap.
     */
    public Image image;

    public FractalPicture(Coloring aColoring, Integer aWidth, Integer aHeight, int aOversamplingFactor) {
        super(aColoring, aWidth, aHeight, aOversamplingFactor);
    }

    /**
     * Packs the bitmap into a width x height RGB image. The bitmap holds three values per pixel,
     * in red, green, blue order.
     */
    BufferedImage toBufferedImage() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // points counts that was already processed
        long pointsCntAll, pointsCntReady, pointsCnt;
        // The bitmap is already scaled down to width x height here.
        pointsCntAll = width * height;
        pointsCntReady = 0;
        pointsCnt = 0;

        // start process state
        if (progress != null) {
            synchronized (progress) {
                progress.intermediate = true;
            }
        }

        // create image
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Row-major index with three entries per pixel. For example, with width 100, pixel
                // (2, 1) starts at 3 * (1 * 100 + 2) = 306.
                int bitmapIndex = 3 * (j * width + i);
                int colorVal = (pixels[bitmapIndex] << 16) + (pixels[bitmapIndex + 1] << 8) + (pixels[bitmapIndex + 2]);
                img.setRGB(i, j, colorVal);

                // increment points count ready
                if (progress != null) {
                    pointsCnt++;
                    // Progress is published only after more than ten million pixels, so the shared
                    // state is not touched for every pixel.
                    if (pointsCnt > 10000000) {
                        pointsCntReady += pointsCnt;
                        pointsCnt = 0;
                        // update process state
                        progress.update(ProcessState.Step.GENERATING_PNG, 100 * pointsCntReady / pointsCntAll, false);
                    }
                }
            }
        }
        return img;
    }
}
