/*
 * Tests the fractal editor window on the FX thread. The tests cover drawing, panning and zooming
 * with mouse events, adding palette stops, undo and redo, the zero colour, the iterations bound
 * and saving back to the database. openEditor loads FractalEditForm.fxml into a 900x600 stage kept
 * in a field, and closeEditor hides that stage after each test. drawn presses Draw and polls until
 * the MainField holds an image. newZ2 and mouse are also used by the other UI tests.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTest;
import app.ResourceManager;

import fractal.Color2;
import fractal.Coloring;
import fractal.FractalParams;
import fractal.Palette;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ws.priridor.ui.controls.MainField;

public class FractalEditFormTest extends FxTest {
	
	private Stage stage;
	
	/**
	 * The image has centre -0.7,0, radius 1.3 and range 0..256; the drag and zoom expectations
	 * below are worked from these numbers.
	 */
	static Coloring newZ2(int aIterations) {
		
		Palette palette = new Palette();
		palette.loadDefaults();
		return new Coloring(new FractalParams(-0.7, 0.0, 1.3, FractalParams.FormulaType.Z2, aIterations, 2.0, 1000),
				palette, Coloring.PaletteMethod.CIRCULAR, 0, 256);
	}
	
	/**
	 * Opens the editor the way the main window and My fractals do, without waiting for it.
	 */
	private FractalEditFormController openEditor(Coloring aImage, boolean aIsSaved) throws Exception {
		
		return onFx(() -> {
			FXMLLoader loader = new FXMLLoader(MainFormController.class.getResource("FractalEditForm.fxml"), ResourceManager.getBundle());
			Parent root = loader.load();
			FractalEditFormController controller = loader.getController();
			controller.loadImage(aImage);
			// The stage is kept in a field so that closeEditor can hide it after each test.
			stage = new Stage();
			stage.setScene(new Scene(root, 900, 600));
			controller.setIsSaved(aIsSaved);
			controller.setStage(stage);
			stage.show();
			return controller;
		});
	}
	
	@AfterEach
	public void closeEditor() throws Exception {
		
		onFx(() -> { stage.hide(); return null; });
	}
	
	private MainField drawn(FractalEditFormController aEditor) throws Exception {
		
		MainField field = onFx(() -> {
			aEditor.onBtnDraw(new ActionEvent());
			return (MainField) stage.getScene().lookup(".fractal_field");
		});
		// The picture does not exist right after Draw, so the field is polled up to 600 times at
		// 50 ms (about 30 s) until it has an image.
		for (int i = 0; i < 600 && onFx(() -> field.getImage()) == null; i++) {
			Thread.sleep(50);
		}
		return field;
	}
	
	static void mouse(Node aNode, javafx.event.EventType<MouseEvent> aType, double aX, double aY) {
		
		// The event has button PRIMARY, click count 1 and the primary button held, with no
		// modifier keys; scene and screen coordinates are both set to aX, aY.
		aNode.fireEvent(new MouseEvent(aType, aX, aY, aX, aY, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));
	}
	
	private static void scroll(MainField aField, double aDeltaY) {
		
		// The scroll is fired at the field's centre, with deltaY and totalDeltaY both set to
		// aDeltaY.
		aField.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, aField.getWidth() / 2, aField.getHeight() / 2, 0, 0,
				false, false, false, false, false, false, 0, aDeltaY, 0, aDeltaY,
				ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
	}
	
	@Test
	public void drawPutsAPictureIntoTheField() throws Exception {
		
		FractalEditFormController editor = openEditor(newZ2(256), false);
		MainField field = drawn(editor);
		
		assertNotNull(onFx(() -> field.getImage()));
		assertFalse(onFx(() -> editor.paneProcess2.isVisible() || editor.lbDiap.getText().isEmpty()));
	}
	
	@Test
	public void dragPansAndTheWheelZooms() throws Exception {
		
		FractalEditFormController editor = openEditor(newZ2(256), false);
		MainField field = drawn(editor);
		onFx(() -> {
			// upp is units per pixel, 2 × radius over the shorter side. A drag of +50 px in x and
			// +20 px in y moves the centre to x = -0.7 - 50·upp and y = +20·upp.
			double upp = 2 * 1.3 / Math.min(field.getWidth(), field.getHeight());
			mouse(field, MouseEvent.MOUSE_PRESSED, 100, 100);
			mouse(field, MouseEvent.MOUSE_DRAGGED, 150, 120);
			mouse(field, MouseEvent.MOUSE_RELEASED, 150, 120);
			assertEquals(-0.7 - 50 * upp, field.getPosition().centerX, 1e-9);
			assertEquals(20 * upp, field.getPosition().centerY, 1e-9);
			assertTrue(editor.lblPosX.getText().startsWith(String.format("X: %6.17e", field.getPosition().centerX)));
			
			scroll(field, 40);
			// A deltaY of 40 is one zoom step, dividing the radius by 1.2 (1.3·40/48 = 1.3/1.2).
			assertEquals(1.3 * 40 / 48, field.getPosition().radius, 1e-9);
			assertFalse(editor.btnUndo.isDisable());
			
			// Each 40 of deltaY zooms by the same step, and a scroll without one keeps the radius
			scroll(field, 120);
			// A deltaY of 120 adds three more steps, so the radius is 1.3/1.2^4 after four steps
			// in all.
			assertEquals(1.3 / Math.pow(1.2, 4), field.getPosition().radius, 1e-9);
			scroll(field, 0);
			assertEquals(1.3 / Math.pow(1.2, 4), field.getPosition().radius, 1e-9);
			return null;
		});
	}
	
	@Test
	public void aPaletteWithoutStopsDrawsInItsZeroColour() throws Exception {
		
		Coloring image = newZ2(256);
		image.palette = new Palette();
		image.palette.baseColor = new Color2((short) 0, (short) 255, (short) 0);
		MainField field = drawn(openEditor(image, false));
		
		// With no stops and a base colour of 0,255,0, the pixel at 10,10 is drawn in Color.LIME.
		assertEquals(Color.LIME, onFx(() -> field.getImage().getPixelReader().getColor(10, 10)));
	}
	
	@Test
	public void clickOnThePaletteGradientAddsAColour() throws Exception {
		
		FractalEditFormController editor = openEditor(newZ2(256), false);
		onFx(() -> {
			Node gradient = stage.getScene().lookup(".palette_gradient");
			// The thumbs are counted before the press at x = 300, so exactly one more thumb shows
			// that one stop was added.
			int thumbs = stage.getScene().getRoot().lookupAll(".colors_slider_thumb").size();
			mouse(gradient, MouseEvent.MOUSE_PRESSED, 300, 5);
			assertEquals(thumbs + 1, stage.getScene().getRoot().lookupAll(".colors_slider_thumb").size());
			assertFalse(editor.btnUndo.isDisable());
			return null;
		});
	}
	
	@Test
	public void undoAndRedoRestoreTheParameters() throws Exception {
		
		FractalEditFormController editor = openEditor(newZ2(256), false);
		onFx(() -> {
			editor.tfIterations.setText("500");
			// Each change is recorded as its own history step, so every undo below reverts exactly
			// one change.
			editor.addOperationHistoryItem();
			editor.cbSmoothGradient.setSelected(false);
			editor.addOperationHistoryItem();
			
			editor.onBtnUndo(new ActionEvent());
			assertTrue(editor.cbSmoothGradient.isSelected());
			assertEquals("500", editor.tfIterations.getText());
			editor.onBtnUndo(new ActionEvent());
			assertEquals("256", editor.tfIterations.getText());
			// After both undos the editor is back at its start state, and Undo is disabled.
			assertTrue(editor.btnUndo.isDisable());
			
			editor.onBtnRedo(new ActionEvent());
			editor.onBtnRedo(new ActionEvent());
			assertEquals("500", editor.tfIterations.getText());
			assertFalse(editor.cbSmoothGradient.isSelected());
			assertTrue(editor.btnRedo.isDisable());
			return null;
		});
	}
	
	@Test
	public void zeroColourChangeIsAnUndoStep() throws Exception {
		
		FractalEditFormController editor = openEditor(newZ2(256), false);
		onFx(() -> {
			// The second ColorPicker found in the scene is used as the zero colour picker. Firing
			// an action on it commits the change as an undo step.
			ColorPicker zeroColorPicker = (ColorPicker) stage.getScene().getRoot().lookupAll(".color-picker").toArray()[1];
			zeroColorPicker.setValue(Color.LIME);
			zeroColorPicker.fireEvent(new ActionEvent());
			assertFalse(editor.btnUndo.isDisable());
			
			editor.onBtnUndo(new ActionEvent());
			// Undo restores the colour the picker held before the change, black.
			assertEquals(Color.BLACK, zeroColorPicker.getValue());
			return null;
		});
	}
	
	@Test
	public void iterationsAreClampedToTheirBounds() throws Exception {
		
		// 99999 is above the iterations bound, so the field shows 32000 after loading.
		FractalEditFormController editor = openEditor(newZ2(99999), false);
		assertEquals("32000", onFx(() -> editor.tfIterations.getText()));
	}
	
	@Test
	public void saveUpdatesTheLoadedFractalsRow() throws Exception {
		
		Coloring stored = ResourceManager.database.saveImage(newZ2(256), true);
		// The image is loaded back from the database and marked as saved, so saving must update
		// its row rather than add a new one.
		FractalEditFormController editor = openEditor(ResourceManager.database.loadImage(stored.id), true);
		onFx(() -> {
			editor.tfIterations.setText("700");
			editor.tfImageName.setText("Edited");
			editor.addOperationHistoryItem();
			editor.saveImage();
			return null;
		});
		// The loop polls up to 200 times at 50 ms (about 10 s) until the editor reports the save
		// as done.
		for (int i = 0; i < 200 && !onFx(() -> editor.getIsSaved()); i++) {
			Thread.sleep(50);
		}
		
		Coloring updated = ResourceManager.database.loadImage(stored.id);
		assertEquals(700, updated.fractal.iterations.intValue());
		assertEquals("Edited", updated.getName());
		// There is still only one row, so the save updated the existing image in place.
		assertEquals(1, ResourceManager.database.listImages("_id").size());
	}
}
