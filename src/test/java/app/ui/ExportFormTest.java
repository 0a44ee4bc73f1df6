/*
 * Drives the export window end to end. On the FX thread it loads ExportForm.fxml, gives the form a
 * Z2 image, fills in folder, name, size and quality, and presses Export. Off the FX thread it
 * waits for the progress pane to hide, then checks the size of the written PNG.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTest;
import app.ResourceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class ExportFormTest extends FxTest {
	
	@Test
	public void exportWritesThePngOfTheAskedSize() throws Exception {
		
		File dir = Files.createTempDirectory("export").toFile();
		File png = new File(dir, "picture.png");
		Stage stage = onFx(() -> {
			FXMLLoader loader = new FXMLLoader(MainFormController.class.getResource("ExportForm.fxml"), ResourceManager.getBundle());
			Parent root = loader.load();
			ExportFormController controller = loader.getController();
			controller.setImage(FractalEditFormTest.newZ2(300));
			Stage exportStage = new Stage();
			exportStage.setScene(new Scene(root));
			controller.setStage(exportStage);
			exportStage.show();
			
			// Folder and base name are given separately, and the file expected afterwards is
			// picture.png in that folder.
			controller.setExportPath(dir.getPath(), "picture");
			controller.tfWidth.setText("150");
			controller.tfHeight.setText("90");
			controller.slQuality.setValue(3);
			controller.onBtnExport(new ActionEvent());
			return exportStage;
		});
		// The loop polls up to 600 times at 50 ms (about 30 s) while the .process_pane is visible.
		// Each check runs on the FX thread through onFx.
		for (int i = 0; i < 600 && onFx(() -> stage.getScene().lookup(".process_pane").isVisible()); i++) {
			Thread.sleep(50);
		}
		
		BufferedImage image = ImageIO.read(png);
		assertEquals(150, image.getWidth());
		assertEquals(90, image.getHeight());
		onFx(() -> { stage.hide(); return null; });
	}
}
