/*
 * Each test builds its form on the FX thread through load. load loads the view with the current
 * bundle, puts it into a new Scene on the given stage and returns its controller. The last test
 * restores the default theme and clears the stylesheet cache, because ResourceManager.settings is
 * shared by every test in the class.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTest;
import app.ResourceManager;
import app.settings.SettingsStore;

import fractal.Coloring;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.controlsfx.control.GridCell;
import org.junit.jupiter.api.Test;

import ws.priridor.ui.controls.FractalImageGridView;

/**
 * The main window, My fractals and Settings, each loaded from its view as the program loads it.
 */
public class FormsTest extends FxTest {
	
	private static <T> T load(String aView, Stage aStage) throws Exception {
		
		FXMLLoader loader = new FXMLLoader(MainFormController.class.getResource(aView), ResourceManager.getBundle());
		Parent root = loader.load();
		aStage.setScene(new Scene(root));
		return loader.getController();
	}
	
	@Test
	public void mainFormLoadsWithItsIcons() throws Exception {
		
		onFx(() -> {
			MainFormController controller = load("MainForm.fxml", new Stage());
			// The button's graphic is a Label holding a single glyph, and its text comes from the
			// English bundle.
			assertEquals("\uf00b", ((Label) controller.btnOpenAll.getGraphic()).getText());
			assertEquals("My fractals", controller.btnOpenAll.getText());
			return null;
		});
	}
	
	@Test
	public void myFractalsListsNewestFirstAndEnablesButtonsOnSelection() throws Exception {
		
		// The unnamed image is saved first and "New" last, so a newest-first list must show "New"
		// at index 0.
		ResourceManager.database.saveImage(FractalEditFormTest.newZ2(100), true);
		Coloring newest = FractalEditFormTest.newZ2(200);
		newest.name = "New";
		ResourceManager.database.saveImage(newest, true);
		onFx(() -> {
			Stage stage = new Stage();
			ImagesFormController controller = load("ImagesForm.fxml", stage);
			controller.setStage(stage);
			FractalImageGridView grid = (FractalImageGridView) controller.flvPane.getChildren().get(0);
			ObservableList<Coloring> items = grid.getItems();
			assertEquals("New", items.get(0).getName());
			// With nothing selected, Load, Delete and Export all start disabled; selecting any
			// image enables all three.
			assertTrue(controller.btnLoad.isDisable() && controller.btnDelete.isDisable() && controller.btnExport.isDisable());
			
			grid.setSelectedImage(items.get(1));
			assertTrue(!controller.btnLoad.isDisable() && !controller.btnDelete.isDisable() && !controller.btnExport.isDisable());
			
			// A clicked cell keeps its highlight while the grid measures its row with a hidden copy
			GridCell<Coloring> shown = grid.getCellFactory().call(grid);
			GridCell<Coloring> measuring = grid.getCellFactory().call(grid);
			// Both cells are bound to the grid and later set to index 0. After shown is clicked,
			// moving measuring onto the same index must not take the selection or highlight away
			// from shown.
			shown.updateGridView(grid);
			measuring.updateGridView(grid);
			shown.updateIndex(0);
			FractalEditFormTest.mouse(shown, MouseEvent.MOUSE_CLICKED, 5, 5);
			measuring.updateIndex(0);
			assertTrue(shown.isSelected());
			assertEquals(items.get(0), grid.getSelectedImage());
			return null;
		});
	}
	
	@Test
	public void settingsPreviewTheThemeAndSaveOnOkOrRestoreOnCancel() throws Exception {
		
		onFx(() -> {
			Stage stage = new Stage();
			SettingsFormController controller = load("SettingsForm.fxml", stage);
			controller.setStage(stage);
			stage.show();
			
			// Selecting the second theme applies the dark stylesheet to the stage at once, before
			// OK is pressed.
			controller.chbThemes.getSelectionModel().select(1);
			assertTrue(stage.getScene().getStylesheets().get(0).endsWith("theme_dark.css"));
			controller.onBtnCancel(new ActionEvent());
			// After Cancel, the stored theme is still the default, so the preview was never
			// written to the settings.
			assertEquals("theme_default.css", ResourceManager.settings.getThemeFile());
			
			stage = new Stage();
			controller = load("SettingsForm.fxml", stage);
			controller.setStage(stage);
			stage.show();
			controller.chbThemes.getSelectionModel().select(1);
			controller.chbLanguages.getSelectionModel().select(1);
			controller.opBtnOk(new ActionEvent());
			return null;
		});
		
		// A new store reads the settings.ini that FxTest placed beside the database file. This
		// proves OK wrote both choices to disk, not just to memory.
		SettingsStore saved = new SettingsStore(ResourceManager.database.dbPath.resolveSibling("settings.ini"));
		assertEquals("theme_dark.css", saved.getThemeFile());
		assertEquals("ru", saved.getLangCode());
		
		// The next tests draw with the default theme again
		ResourceManager.settings.setString("themeFile", "theme_default.css");
		ResourceManager.clearStylesheetCache();
	}
}
