/*
 * Runs one rendering step for a picture, chosen by the action given at construction: computing the
 * matrix, applying the palette to the bitmap, or turning the colored bitmap into a JavaFX image or
 * a PNG file. The image and PNG steps first read the picture's progress object for cancellation,
 * then report the step as done at 100 with the final flag.
 */
package fractal2;

import fractal.ActionKind;
import fractal.ProcessState;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;

/**
 * 
 * Render task to perform rendering of single Picture
 * 
 */
public final class PictureRenderTask extends ActionKind {

	/**
	 * PNG to export
	 */
	public File pngFile;


	/**
	 * The picture's progress object becomes the task's process state, so the constructor needs a
	 * picture whose progress is not null.
	 */
	public PictureRenderTask(FractalPicture aPicture, ActionKind.Action anAction) {
		picture = aPicture;
		processState = picture.progress;
		action = anAction;
		// start process
		processState.intermediate = true;
		// The PNG step writes to fract.png, relative to the working directory, unless this field
		// is reassigned before run.
		pngFile = new File("fract.png");
	}

	/**
	 * Computation is here.
	 */
	@Override
	public final void run() {
		if (action == ActionKind.Action.COMPUTE_MATRIX) {
			picture.computeMatrix();
			return;
		}
		if (action == ActionKind.Action.GENERATE_BITMAP) {
			picture.applyPalette();
			return;
		}
		if (action == ActionKind.Action.GENERATE_IMAGE) {
			picture.applyPalette();
			FractalPicture fractalPicture = (FractalPicture) picture;
			boolean cancelled = false;
			if (fractalPicture.progress != null) {
				cancelled = fractalPicture.progress.isCancelled();
			}

			if (!cancelled) {
				// generate final image
				fractalPicture.toBufferedImage();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
					// The PNG bytes are encoded in memory and read back below, so the result
					// becomes a JavaFX Image without writing any file.
					ImageIO.write(fractalPicture.toBufferedImage(), "png", os);
					os.flush();
				} catch (IOException e) {
				}
				ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
				fractalPicture.image = new Image(is);
			}
			fractalPicture.progress.update(ProcessState.Step.GENERATING_IMAGE_DONE, 100, true);
			return;
		}

		if (action == ActionKind.Action.GENERATE_PNG) {
			picture.applyPalette();
			FractalPicture fractalPicture = (FractalPicture) picture;
			boolean cancelled = false;
			if (fractalPicture.progress != null) {
				cancelled = fractalPicture.progress.isCancelled();
			}
			if (cancelled == false) {
				BufferedImage img = fractalPicture.toBufferedImage();
				try {
					ImageIO.write(img, "png", pngFile);
				} catch (IOException e) {
					System.out.println("IOException");
				}
			}
			fractalPicture.progress.update(ProcessState.Step.GENERATING_PNG_DONE, 100, true);
		}

	}
}
