package ws.priridor.ui;

import app.HintTooltips;
import app.ResourceManager;

import fractal.Color2;
import fractal.Palette;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import ws.priridor.ui.controls.ColorsSlider;
import ws.priridor.ui.controls.ColorsSliderThumb;
import ws.priridor.ui.controls.PaletteGradient;

/**
 * 
 * This is a user control + embeded logic for editing palette's gradient.
 * 
 */
public class PaletteEditor {

	// The palette
	private Palette palette = null;

	// Parent element
	private javafx.scene.layout.Pane element;

	// Drawn rectangular gradient
	private PaletteGradient paletteGradient;

	// Rectangular scale
	private Region paletteScale;

	// Slider to adjust colors positions
	private ColorsSlider colorsSlider;

	// Color edit panel is here
	private javafx.scene.layout.HBox colorEditPanel;

	// Color picker for color of current thumb
	private ColorPicker colorPicker;

	// Button to remove current color
	private javafx.scene.control.Button btnRemoveColor;

	// Zero color panel
	private javafx.scene.layout.HBox zeroColorHbox;

	// Zero color picker
	private ColorPicker zeroColorPicker;

	// Operation occured inside Palette editor
	private Runnable onOperation;

	// Managed hash to determine "touched" state of the palette
	private String paletteIdHash;

	// Padding from element edges
	private double paddingX, paddingY;

	// Geometry of gradiant rectangling
	private double gradientX, gradientY, gradientWidth;
	private double gradientHeight = 20;

	// Geometry of palette scale
	private double paletteScaleX, paletteScaleY, paletteScaleWidth, paletteScaleHeight;

	// Geometry of palette slider
	private double paletteSliderX, paletteSliderY, paletteSliderWidth, paletteSliderHeight;

	// Geometry of color edit panel
	private double colorEditPanelX, colorEditPanelY, colorEditPanelWidth, colorEditPanelHeight;

	// Geometry of zero color picker
	private double zeroColorPickerX, zeroColorPickerY;

	/**
	 * 
	 * Constructor with the parent element.
	 * 
	 * @param aElement. Parent is a Pane.
	 */
	public PaletteEditor(Pane aElement) {
		// wire parent element
		element = aElement;
		element.getStyleClass().add("palette_editor");
		// no gradient yet
		paletteGradient = null;
		// no scale yet
		paletteScale = null;
		// no slider yet
		colorsSlider = null;
		// listen element change
		InvalidationListener il = new InvalidationListener() {
			public void invalidated(javafx.beans.Observable o) {
				// Layout runs only once both sizes are positive, which skips the zero-size passes
				// before the pane is shown.
				if (element.getWidth() > 0 && element.getHeight() > 0) {
					onResize();
				}
			}
		};
		element.widthProperty().addListener(il);
		element.heightProperty().addListener(il);
		// create controls
		createControls();
		// Load default palette
		Palette pal = new Palette();
		pal.loadDefaults();
		// Must follow createControls, because setPalette pushes stops into the slider, the
		// gradient and the zero color picker.
		setPalette(pal);
		// default values
		onOperation = null;
		// Starting from null means the first checked change always differs from it and fires
		// onOperation.
		paletteIdHash = null;
		// create hints
		createHints();
	}

	/**
	 * 
	 * Install hint tooltips
	 * 
	 */
	private void createHints() {
		// Called after createControls so that paletteGradient already exists.
		HintTooltips.installHint(paletteGradient, HintTooltips.TooltipType.ADD_COLOR);
	}

	/**
	 * 
	 * Set a Runnable that will be executed after any change of palette.
	 * 
	 * @param onOperation
	 */
	public void setOnOperation(Runnable onOperation) {
		this.onOperation = onOperation;
	}

	/**
	 * 
	 * Create gradient rectangling control
	 * 
	 */
	private void createGradientControl() {
		paletteGradient = new PaletteGradient();
		paletteGradient.getStyleClass().add("palette_gradient");
		element.getChildren().add(paletteGradient);
		// install color adder, it adds new color when clicking on the regular
		// color
		final PaletteEditor me = this;
		// A filter on MOUSE_PRESSED sees the press before handlers on the gradient's children. The
		// click position becomes a stop position from 0 to 1. For example, x = 150 on a 300-wide
		// gradient gives 0.5.
		paletteGradient.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				Double colorIdx = event.getX() / me.paletteGradient.getWidth();
				// The new stop takes the color already shown at the clicked pixel.
				Color2 col = me.palette.colorAt((int) event.getX(), 0, (int) me.paletteGradient.getWidth());
				// The palette gets the stop only if the slider accepted it, which keeps the slider
				// and the palette in step.
				if (me.colorsSlider.addColor(colorIdx, col)) {
					// add color to palette
					me.palette.addStop(colorIdx, col);
					// redraw palette
					me.paletteGradient.setPalette(me.palette);
					me.checkOnOperation();
				}
				System.out.println(colorIdx);
				System.out.println(col);
			}
		});
	}

	/**
	 * 
	 * Create palette scale control
	 * 
	 */
	private void createPaletteScaleControl() {
		paletteScale = new Region();
		paletteScale.getStyleClass().add("palette_scale");
		element.getChildren().add(paletteScale);
	}

	/**
	 * 
	 * Redraw palette gradient
	 * 
	 */
	private void redrawPalette() {
		// set stops from the slider
		palette.setStops(colorsSlider.getColors());
		// draw the palette
		paletteGradient.setPalette(palette);
	}

	/**
	 * 
	 * Create palette sliding control
	 * 
	 */
	private void createPaletteSliderControl() {
		colorsSlider = new ColorsSlider();
		colorsSlider.getStyleClass().add("colors_slider");
		final PaletteEditor me = this;
		// Both slider changes and drags go through redrawPalette, which replaces the palette stops
		// with the slider's colors. The slider is the source of the stops.
		colorsSlider.setOnColorsChange(new Runnable() {
			@Override
			public void run() {
				System.out.println("Colors changed");
				// redraw palette
				me.redrawPalette();
			}
		});
		// Slider operations go through checkOnOperation, so the callback fires only when the
		// palette hash changed.
		colorsSlider.setOnOperation(new Runnable() {
			@Override
			public void run() {
				me.checkOnOperation();
			}
		});
		colorsSlider.setOnColorDrag(new Runnable() {
			@Override
			public void run() {
				System.out.println("A color has been dragged");
				// redraw palette
				me.redrawPalette();
			}
		});
		colorsSlider.setOnSelectionChange(new Runnable() {
			@Override
			public void run() {
				me.onChangeSelection();
			}
		});
		element.getChildren().add(colorsSlider);
	}

	/**
	 * 
	 * Selection has been changed on the slider
	 * 
	 */
	private void onChangeSelection() {
		ColorsSliderThumb selectedThumb;
		// The edit panel is shown only while a thumb is selected.
		if ((selectedThumb = colorsSlider.getSelectedThumb()) != null) {
			System.out.println("Selected: " + selectedThumb.getValue());
			colorEditPanel.setVisible(true);
			// set color
			Color2 col = selectedThumb.getColor();
			colorPicker.setValue(Color.rgb(col.red, col.green, col.blue));
		} else {
			System.out.println("No color is selected");
			colorEditPanel.setVisible(false);
		}
	}

	/**
	 * Show message when user cannot delete color, because there should be at
	 * least 2 colors in palette
	 */
	private void showCannotDeleteColorMessage() {
        // showAndWait blocks until the warning is dismissed.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        // apply userStyles
        ResourceManager.applyStylesheets((Stage) alert.getDialogPane().getScene().getWindow());        
        alert.setTitle(ResourceManager.getBundle().getString("dialog.cannotDeleteColorTitle"));
		alert.setHeaderText(null);
		alert.setContentText(ResourceManager.getBundle().getString("dialog.cannotDeleteColor"));
		alert.showAndWait();
	}

	/**
	 * 
	 * Create color edit panel
	 * 
	 */
	private void createColorEditPanel() {
		colorEditPanel = new HBox();
		// Kept hidden until a thumb is selected.
		colorEditPanel.setVisible(false);
		colorEditPanel.getStyleClass().add("color_edit_panel");
		element.getChildren().add(colorEditPanel);
		final PaletteEditor me = this;
		// add 'selected color' label
		Label lbCaption = new Label();
		lbCaption.setText(ResourceManager.getBundle().getString("caption.selectedColor"));
		lbCaption.getStyleClass().add("caption");
		colorEditPanel.getChildren().add(lbCaption);
		// add color picker for color
		colorPicker = new ColorPicker();
		colorPicker.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// if thumb is selected
				ColorsSliderThumb thumb;
				if ((thumb = me.colorsSlider.getSelectedThumb()) != null) {
					// set color to the color editor
					Color cpColor = me.colorPicker.getValue();
					// Picker channels from 0.0 to 1.0 are scaled to 0 to 255 and truncated. For
					// example, 0.5 gives 127.
					Color2 col = new Color2((short) (cpColor.getRed() * 255), (short) (cpColor.getGreen() * 255),
							(short) (cpColor.getBlue() * 255));
					// update color in the slider
					me.colorsSlider.updateColor(thumb.getValue(), col);
					// update color in palette
					me.palette.replaceStop(thumb.getValue(), col);
					// update palette gradient rectangle
					me.paletteGradient.setPalette(me.palette);
					me.checkOnOperation();
				}
			}
		});
		colorEditPanel.getChildren().add(colorPicker);
		// add delete button
		btnRemoveColor = new Button();
		btnRemoveColor.setText(ResourceManager.getBundle().getString("btn.deleteColor"));
		btnRemoveColor.getStyleClass().add("remove_color_button");
		HintTooltips.setButtonIcon(btnRemoveColor, "\uf00d");
		btnRemoveColor.getStyleClass().add("button_with_icon_2");
		btnRemoveColor.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// it is impossible to delete color because there should be at
				// least 2 colors in palette
				if (me.colorsSlider.getColors().size() <= 2) {
					me.showCannotDeleteColorMessage();
					return;
				}
				// if thumb is selected
				ColorsSliderThumb thumb;
				if ((thumb = me.colorsSlider.getSelectedThumb()) != null) {
					// The position is saved before removal so the gradient drops the same stop.
					Double colorIdx = thumb.getValue();
					// remove color and it's thumb from the slider
					if (me.colorsSlider.removeColor(thumb.getValue())) {
						// remove color from gradient
						me.paletteGradient.removeColor(colorIdx);
						// hide editor
						me.colorEditPanel.setVisible(false);
						me.checkOnOperation();
					}
				}
			}
		});
		colorEditPanel.getChildren().add(btnRemoveColor);
		// spacing between items of colorEditPanel
		colorEditPanel.setSpacing(10);
	}

	/**
	 * 
	 * Resize gradient control
	 * 
	 */
	private void resizeGradientControl() {
		// The gradient is redrawn after resizing so it fills the new width.
		paletteGradient.setLayoutX(gradientX);
		paletteGradient.setLayoutY(gradientY);
		paletteGradient.setPrefSize(gradientWidth, gradientHeight);
		// redraw palette
		paletteGradient.drawPalette();
	}

	/**
	 * 
	 * Resize palette scale
	 * 
	 */
	private void resizePaletteScaleControl() {
		paletteScale.setLayoutX(paletteScaleX);
		paletteScale.setLayoutY(paletteScaleY);
		paletteScale.setPrefSize(paletteScaleWidth, paletteScaleHeight);
	}

	/**
	 * 
	 * Resize palette slider
	 * 
	 */
	private void resizePaletteSliderControl() {
		colorsSlider.setLayoutX(paletteSliderX);
		colorsSlider.setLayoutY(paletteSliderY);
		colorsSlider.setPrefSize(paletteSliderWidth, paletteSliderHeight);
	}

	/**
	 * 
	 * Resize color edit panel
	 * 
	 */
	private void resizeColorEditPanel() {
		colorEditPanel.setLayoutX(colorEditPanelX);
		colorEditPanel.setLayoutY(colorEditPanelY);
		colorEditPanel.setPrefSize(colorEditPanelWidth, colorEditPanelHeight);
	}

	/**
	 * 
	 * Move zero color picker
	 * 
	 */
	private void resizeZeroColorPicker() {
		zeroColorHbox.setLayoutX(zeroColorPickerX);
		zeroColorHbox.setLayoutY(zeroColorPickerY);
	}

	/**
	 * 
	 * Compute control sizes
	 * 
	 */
	private void computeControlSizes() {
		// compute padding from parent
		paddingX = 15;
		paddingY = 10;
		// set gradient geometry
		gradientWidth = element.getWidth() - 2 * paddingX;
		gradientHeight = 20;
		gradientX = paddingX;
		gradientY = paddingY;
		// set palette scale
		paletteScaleX = paddingX;
		// The scale starts 10 below the gradient's bottom, at y = 40 with the current values.
		paletteScaleY = gradientY + gradientHeight + 10;
		paletteScaleWidth = gradientWidth;
		paletteScaleHeight = 15;
		// set palette slider
		paletteSliderX = paddingX;
		// The slider runs from y = 32 to 40, between the gradient and the scale.
		paletteSliderY = gradientY + gradientHeight + 2;
		paletteSliderWidth = gradientWidth;
		paletteSliderHeight = 8;
		// set edit panel
		colorEditPanelX = paddingX;
		// With the current values the panel sits at y = 40 + 15 + 20 = 75.
		colorEditPanelY = paletteScaleY + paletteScaleHeight + 20;
		colorEditPanelWidth = gradientWidth;
		colorEditPanelHeight = 30;
		// set zero picker
		zeroColorPickerX = paddingX;
		// The zero color picker sits 5 below the edit panel, at y = 110.
		zeroColorPickerY = colorEditPanelY + colorEditPanelHeight + 5;
	}

	/**
	 * 
	 * Resize element
	 * 
	 */
	private void resizeControls() {
		// compute sizes
		computeControlSizes();
		// resize gradient
		resizeGradientControl();
		// move scale
		resizePaletteScaleControl();
		// move slider
		resizePaletteSliderControl();
		// move edit panel
		resizeColorEditPanel();
		// move zero color picker
		resizeZeroColorPicker();
	}

	/**
	 * 
	 * Create controls when element is created.
	 * 
	 */
	private void createControls() {
		// Each control is appended to the element in turn, so later ones are drawn above earlier
		// ones.
		createGradientControl();
		createPaletteScaleControl();
		createPaletteSliderControl();
		createColorEditPanel();
		final PaletteEditor me = this;
		// zero color panel
		zeroColorHbox = new HBox();
		// caption label
		Label zeroColorLabel = new Label();
		zeroColorLabel.setText(ResourceManager.getBundle().getString("caption.zeroColor"));
		zeroColorLabel.getStyleClass().add("caption");
		zeroColorHbox.getChildren().add(zeroColorLabel);
		// color picker
		zeroColorPicker = new ColorPicker();
		zeroColorPicker.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The zero color is stored only when getPalette reads the picker, which
				// checkOnOperation does.
				me.checkOnOperation();
			}
		});
		zeroColorHbox.getChildren().add(zeroColorPicker);
		// add it to element
		element.getChildren().add(zeroColorHbox);
	}

	/**
	 * 
	 * Set palette data to palette editor.
	 * 
	 * @param aPalette. Palette data.
	 */
	public void setPalette(Palette aPalette) {
		// create palette
		palette = aPalette.copy();
		// set new stops
		colorsSlider.setColors(palette.getStops());
		// redraw gradient
		paletteGradient.setPalette(palette);
		// hide editor
		colorEditPanel.setVisible(false);
		// set zero color
		Color2 col = palette.baseColor;
		// Color.rgb expects each channel from 0 to 255.
		zeroColorPicker.setValue(Color.rgb(col.red, col.green, col.blue));
	}

	/**
	 * 
	 * Get palette data from palette editor.
	 * 
	 * @return Palette data.
	 */
	public Palette getPalette() {
		// Copies the zero picker's color into baseColor, then returns the editor's own palette
		// object, not a copy.
		Color cpColor = zeroColorPicker.getValue();
		Color2 col = new Color2((short) (cpColor.getRed() * 255), (short) (cpColor.getGreen() * 255),
				(short) (cpColor.getBlue() * 255));
		palette.baseColor = col;
		// baseColor is a field, so the cached hash is cleared here for getHash to see the change
		palette.hashCache = "";
		return palette;
	}

	/**
	 * 
	 * Run the operation callback if the palette hash has changed.
	 * 
	 */
	private void checkOnOperation() {
		Palette pal;
		if (onOperation != null && (pal = getPalette()) != null) {
			String idHash = pal.getHash();
			// The callback fires only when the hash differs from the last one that fired, so an
			// edit that leaves the palette equal triggers nothing.
			if (!idHash.equals(paletteIdHash)) {
				paletteIdHash = idHash;
				// operation
				onOperation.run();
			}
		}
	}

	/**
	 * 
	 * Element has changed size
	 * 
	 */
	private void onResize() {
		// resize all controls
		resizeControls();
	}
}
