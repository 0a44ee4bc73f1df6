/*
 * Controller for the fractal editor window. `initialize` builds and wires the controls, then the
 * form and `fractalParameters` are kept in step: `setParameters` pushes values into the controls,
 * and `readFractalParametersFromGui` or `getFractalParametersFromGui` reads them back. Drawing and
 * thumbnail rendering run a `PicGenTask` on a new thread, with `onCancel` holding the stop action
 * of whichever task is running. Saving runs database calls on a new thread and goes back to the FX
 * thread through `Platform.runLater`. Every recorded edit adds a snapshot to `operationHistory`,
 * which drives undo, redo and the saved flag. `setStage` must follow `initialize`, because it
 * reads the history that `initialize` creates.
 */
package app.ui;

import app.DatabaseTask;
import app.HintTooltips;
import app.Main;
import app.PicGenTask;
import app.ResourceManager;
import app.Settings;
import app.BoundedStack;
import app.FractalParameters;
import app.settings.WindowPosition;

import fractal.ActionKind;
import fractal.Coloring;
import fractal.FractalParams;
import fractal.IterationMatrix;
import fractal.ProcessState;

import fractal2.Circle;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.controlsfx.control.PopOver;

import ws.priridor.ui.PaletteEditor;
import ws.priridor.ui.controls.MainField;

/**
 * Edits one fractal at a time; the undo history stores the parameters of each recorded state and,
 * once drawn, its picture.
 */
public class FractalEditFormController extends BaseFormController {
    
    public AnchorPane mainFieldWrapper;
    public TextField tfIterations;
    public ChoiceBox chbPaletteMethod;
    public TextField tfMinPaletteValue;
    public TextField tfMaxPaletteValue;
    public Label lbDiap;
    /**
     * Smallest matrix value from the last successful draw; null until a draw finishes. The
     * auto-range checkbox copies it into the minimum field.
     */
    private Integer currentMinMatrixValue = null;
    private Integer currentMaxMatrixValue = null;
    public CheckBox cbSmoothGradient;
    public CheckBox cbAutoAdjustDiap;
    public Slider slQuality;
    public TextField tfImageName;
    public Button btnUndo;
    public Button btnRedo;
    public StackPane paneProcess2;
    public Label lblProcessMessage;

    public Label lblPosX;
    public Label lblPosY;
    public Label lblPosR;
    public Slider slIterations;
    public Label lblQualityValue;
    public Button btnSave;
    public Button btnSaveAs;
    public Button btnExport;
    public Button btnDraw;
    public Button btnDraw2;
    public HBox btnDraw2Wrapper;

    public AnchorPane rootNode;
    

    @FXML
    private StackPane paneProcess;
    @FXML
    private ProgressBar pbProgress;
    public Label lblPercent;
    @FXML
    private Label lblStep;
    public Label lblIterations;
    public Label lbDiapCaption; 
    
    /**
     * Bounds that updateIterationsSliderPosition clamps the iterations field to; on the log2
     * slider they sit at about 1.585 and 14.97.
     */
    public static final int MIN_ITERATIONS = 3;
    public static final int MAX_ITERATIONS = 32000;

    /**
     * Custom canvas that shows the rendered picture and reports position changes and operations
     * back through the runnables set in initialize.
     */
    private MainField mainField;

    @FXML
    private Pane panePaletteEditor;
    private PaletteEditor paletteEditor;
    private PicGenTask pictureGeneratingTask;
    /**
     * Stop action for the running draw, thumbnail or import task, or null when none is running;
     * onBtnCancelProcess runs it.
     */
    private Runnable onCancel;

    /**
     * A single Circle reused by setPosition, which copies values into it instead of keeping the
     * caller's object.
     */
    private Circle fractalPosition;
    private FractalParameters fractalParameters = null;

    /**
     * paletteMethods and paletteMethodNames are parallel lists, so choice-box index i selects
     * paletteMethods.get(i); formulaTypes and formulaTypeNames are paired the same way.
     */
    private ArrayList<Coloring.PaletteMethod> paletteMethods;
    private ArrayList<String> paletteMethodNames;
    private ArrayList<FractalParams.FormulaType> formulaTypes;
    private ArrayList<String> formulaTypeNames;
    
    /**
     * Matrix produced by the last successful draw, handed to the next PicGenTask.
     */
    private IterationMatrix cacheMatrix;
    private FractalParameters debugParams;

    /**
     * Undo history: `top` counts the active entries, entry top-1 is the current state, and entries
     * from index top onward can be redone.
     */
    private BoundedStack<HintTooltips> operationHistory;
    /**
     * The history entry that was current at the last save; getIsSaved compares it with the current
     * entry by identity.
     */
    private HintTooltips savedHistoryItem = null;
    /**
     * When false, addOperationHistoryItem does nothing, so code that sets controls itself does not
     * add history entries.
     */
    private boolean toRecordHistory = true;
    /**
     * Parameters read from the form right after the last successful draw; set to null whenever the
     * history is reset.
     */
    private FractalParameters drawnParams;

    /**
     * Adds each method and its localized caption in the same order, which keeps the two lists
     * aligned for getSelectedPaletteMethod.
     */
    private void fillPaletteMethods() {
        paletteMethods = new ArrayList<Coloring.PaletteMethod>();
        paletteMethodNames = new ArrayList<String>();
        paletteMethods.add(Coloring.PaletteMethod.SIMPLE);
        paletteMethodNames.add(ResourceManager.getBundle().getString("caption.paletteMethod.simple"));
        paletteMethods.add(Coloring.PaletteMethod.CIRCULAR);
        paletteMethodNames.add(ResourceManager.getBundle().getString("caption.paletteMethod.circular"));
        
        chbPaletteMethod.setItems(FXCollections.observableArrayList(paletteMethodNames));
    }
    
    /**
     * Builds the aligned formula lists for Z2, Z3 and Z4; the selected formula itself comes from
     * fractalParameters, not from these lists.
     */
    private void fillFormulaTypes() {
        formulaTypes = new ArrayList<FractalParams.FormulaType>();
        formulaTypeNames = new ArrayList<String>();
        formulaTypes.add(FractalParams.FormulaType.Z2);
        formulaTypeNames.add("Z2");
        
        formulaTypes.add(FractalParams.FormulaType.Z3);
        formulaTypeNames.add("Z3");
        
        formulaTypes.add(FractalParams.FormulaType.Z4);
        formulaTypeNames.add("Z4");
    }
    

    @FXML
    protected void initialize() {
        
        // Key under which setStage restores the window position and the close handler stores it.
        setSettingsKey("fractalEditor");
        
        // Must run before setParameters below, because setParameters searches paletteMethods to
        // select the choice-box entry.
        fillPaletteMethods();
        fillFormulaTypes();

        // Anchored at zero on all four sides, so the field fills the wrapper, and the wrapper's
        // size is later used as the picture size.
        mainField = new MainField();
        mainFieldWrapper.getChildren().add(mainField);
        AnchorPane.setTopAnchor(mainField, 0.0);
        AnchorPane.setBottomAnchor(mainField, 0.0);
        AnchorPane.setLeftAnchor(mainField, 0.0);
        AnchorPane.setRightAnchor(mainField, 0.0);
        // Panning or zooming the field goes through setPosition with updating on, so
        // fractalParameters follows the visible position.
        mainField.setOnChangePosition(new Runnable() {
            public void run() {
                setPosition(mainField.getPosition());
            }
        });
        mainField.setOnOperation(new Runnable() {
            public void run() {
                addOperationHistoryItem();
            }
        });

        // Created before setParameters, which calls paletteEditor.setPalette.
        paletteEditor = new PaletteEditor(panePaletteEditor);

        // Runs before any of the recording handlers below are attached and before the history
        // exists, so filling the controls here records nothing.
        setParameters(new FractalParameters());
        
        onCancel = null;
        
        // Holds up to 10 states. The first entry is the initial form, so undo stays disabled until
        // a second state is recorded.
        operationHistory = new BoundedStack<>(10);
        operationHistory.clear();
        drawnParams = null;
        addOperationHistoryItem();
        
        paletteEditor.setOnOperation(new Runnable() {
            public void run() {
                addOperationHistoryItem();
            }
        });
        
        // Text edits are recorded only when the field loses focus, not on every keystroke.
        addFocusedPropertyListener(tfImageName);
        
        addFocusedPropertyListener(tfMinPaletteValue);
        addFocusedPropertyListener(tfMaxPaletteValue);
        
        // A checkbox or choice change made by the user is recorded at once.
        cbSmoothGradient.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                addOperationHistoryItem();
            }
        });

        chbPaletteMethod.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                addOperationHistoryItem();
            }
        });
        
        // Recording is paused while both range fields are overwritten, and the change is then
        // recorded once by the call after. Without a finished draw the fields keep their values.
        // Clearing the box records nothing here.
        cbAutoAdjustDiap.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                System.out.println("cbAutoAdjustDiap: " + cbAutoAdjustDiap.isSelected());
                if (cbAutoAdjustDiap.isSelected()) {
                    setRecordHistory(false);
                    if (currentMinMatrixValue != null && currentMaxMatrixValue != null) {
                        tfMinPaletteValue.setText(currentMinMatrixValue.toString());
                        tfMaxPaletteValue.setText(currentMaxMatrixValue.toString());
                    }
                    setRecordHistory(true);
                    addOperationHistoryItem();
                } 
            }
        });
        
        // Unlike the action handler, this listener also fires when setParameters sets the box, so
        // the range fields are enabled or disabled to match loaded parameters.
        cbAutoAdjustDiap.selectedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> ov, Boolean a, Boolean b) {
                if (b) {
                    tfMinPaletteValue.setDisable(true);
                    tfMaxPaletteValue.setDisable(true);
                } else {
                    tfMinPaletteValue.setDisable(false);
                    tfMaxPaletteValue.setDisable(false);
                }
            }
          });

        
        // The slider holds log2 of the iteration count; for example, slider value 10 writes "1024"
        // into the field.
        slIterations.valueProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
                tfIterations.setText(getIterationsFromLogScale(newValue.doubleValue()).toString());
            }
        });

        // Records one entry when the mouse is released, instead of one per value change during a
        // drag.
        slIterations.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                addOperationHistoryItem();
            }
        });
        
        // Runs on both gain and loss of focus, before the step below records the clamped value.
        tfIterations.focusedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    updateIterationsSliderPosition();
                }
            });
        
        addFocusedPropertyListener(tfIterations);
        
        // Returns empty text for every tick, which hides the tick labels; lblQualityValue shows
        // the level name instead.
        slQuality.setLabelFormatter(new StringConverter<Double>() {
            @Override
            public String toString(Double object) {
                return "";
            }

            @Override
            public Double fromString(String string) {
                return null;
            }

        });
        
        // Values 1 to 4 name the quality levels; any other rounded value leaves the caption empty.
        slQuality.valueProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
                int newValueInt = (int) Math.round(newValue.floatValue());
                String newText = "";
                switch (newValueInt) {
                    case 1: newText = ResourceManager.getBundle().getString("txt.low"); break;
                    case 2: newText = ResourceManager.getBundle().getString("txt.medium"); break;
                    case 3: newText = ResourceManager.getBundle().getString("txt.high"); break;
                    case 4: newText = ResourceManager.getBundle().getString("txt.veryHigh"); break;
                }
                lblQualityValue.setText(newText);
            }
        });

        // Setting 2 and then 1 makes the value change at least once, so the listener fires and the
        // caption is filled even if the slider already stood at 1.
        slQuality.valueProperty().setValue(2d);
        slQuality.valueProperty().setValue(1d);
        
        setButtonIcons(); 
        Label lblName = new Label("John Doe");
        Label lblStreet = new Label("123 Hello Street");
        Label lblCityStateZip = new Label("MadeUpCity, XX 55555");
        VBox vBox = new VBox(lblName, lblStreet, lblCityStateZip);
        vBox.getStyleClass().add("tooltip_content");
        
        WebView browser = new WebView();
        WebEngine webEngine = browser.getEngine();
        URL url = Main.class.getResource("resources/html/exp001.html");
        webEngine.load(url.toString());
        browser.setPrefSize(300.0, 300.0);
                
        PopOver popOver = new PopOver(vBox);
        popOver.setAnimated(false);
        popOver.setTitle("");
        popOver.setHeaderAlwaysVisible(false);
        popOver.setCloseButtonEnabled(false);
        popOver.setAutoHide(false);
        popOver.setAutoFix(false);
        popOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_RIGHT);
        
        // Hints are attached last, once every control they refer to exists.
        createHints();
    
    }
    
    private void createHints() {

        // The minimum and maximum range fields get different hint types; the iterations label,
        // slider and field all share one type.
        HintTooltips.installHint(chbPaletteMethod, HintTooltips.TooltipType.PALETTE_METHOD);
        
        HintTooltips.installHint(tfMinPaletteValue, HintTooltips.TooltipType.PALETTE_METHOD_SIMPLE);
        HintTooltips.installHint(tfMaxPaletteValue, HintTooltips.TooltipType.PALETTE_METHOD_CIRCULAR);
        
        HintTooltips.installHint(lblIterations, HintTooltips.TooltipType.ITERATIONS);
        HintTooltips.installHint(slIterations, HintTooltips.TooltipType.ITERATIONS);
        HintTooltips.installHint(tfIterations, HintTooltips.TooltipType.ITERATIONS);

        HintTooltips.installHint(cbSmoothGradient, HintTooltips.TooltipType.SMOOTH_GRADIENT);
        
        HintTooltips.installHint(lbDiapCaption, HintTooltips.TooltipType.MATRIX_RANGE);
        HintTooltips.installHint(lbDiap, HintTooltips.TooltipType.MATRIX_RANGE);
        
    }

    // Shortens the tooltip activation delay via reflection
    public static void hackTooltipStartTiming(Tooltip tooltip) {
        try {
            // getDeclaredField searches only the runtime class of the tooltip, so a field declared
            // elsewhere is not found; any failure is printed and the tooltip keeps its normal
            // delay.
            Field fieldBehavior = tooltip.getClass().getDeclaredField("BEHAVIOR");
            fieldBehavior.setAccessible(true);
            Object objBehavior = fieldBehavior.get(tooltip);

            Field fieldTimer = objBehavior.getClass().getDeclaredField("activationTimer");
            fieldTimer.setAccessible(true);
            Timeline objTimer = (Timeline) fieldTimer.get(objBehavior);

            // With a single 10 ms key frame, the activation timer finishes after 10 ms, so the
            // hint appears almost at once.
            objTimer.getKeyFrames().clear();
            objTimer.getKeyFrames().add(new KeyFrame(new Duration(10)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void openManual() {
        try {
            FXMLLoader fxmlFormLoader = new FXMLLoader(getClass().getResource("WebViewForm.fxml"), ResourceManager.getBundle());
            Parent root = fxmlFormLoader.load();
            WebViewFormController fxmlFormController = fxmlFormLoader.getController();
            Scene scene = new Scene(root);
            
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            
            fxmlFormController.setStage(stage);
            
            
            stage.showAndWait();

        } catch (IOException e) {
            System.out.println(e);
        }
    }

    /**
     * Undo, redo, the save buttons and export get the icon style class; the two draw buttons get
     * only their icon glyph.
     */
    protected void setButtonIcons() {
        HintTooltips.setButtonIcon(btnUndo, "\uf0e2"); // fa-undo
        btnUndo.getStyleClass().add("button_with_icon_2");

        HintTooltips.setButtonIcon(btnRedo, "\uf01e"); // fa-repeat
        btnRedo.getStyleClass().add("button_with_icon_2");

        HintTooltips.setButtonIcon(btnSave, "\uf0c7"); // fa-save
        btnSave.getStyleClass().add("button_with_icon_2");
        
        HintTooltips.setButtonIcon(btnSaveAs, "\uf0c7"); // fa-save
        btnSaveAs.getStyleClass().add("button_with_icon_2");
        
        HintTooltips.setButtonIcon(btnExport, "\uf1c5"); // fa-file-image-o
        btnExport.getStyleClass().add("button_with_icon_2");
        
        HintTooltips.setButtonIcon(btnDraw, "\uf04b"); // fa-play
        HintTooltips.setButtonIcon(btnDraw2, "\uf04b"); // fa-play
        
    }

    /**
     * Clamps the field to MIN_ITERATIONS..MAX_ITERATIONS and writes any clamped value back before
     * moving the slider. For example, "50000" becomes "32000" and slider value ≈14.97. The slider
     * listener then rewrites the field as round(2^value), which gives back the same integer.
     */
    private void updateIterationsSliderPosition() {
        Integer val = HintTooltips.parseInt(tfIterations.getText());
        if (val < MIN_ITERATIONS) {
            val = MIN_ITERATIONS;
            tfIterations.setText(val.toString());
        } else
        if (val > MAX_ITERATIONS) {
                val = MAX_ITERATIONS;
                tfIterations.setText(val.toString());
            }
        slIterations.setValue(getPowerFromIterations(val));
     }

    /**
     * Rounds 2 to the given power; for example, 10 gives 1024 and 9.5 gives round(724.08) = 724.
     */
    private Integer getIterationsFromLogScale(Double aPower) {
        return (int) Math.round(Math.pow(2, aPower));
    }
    
    /**
     * log2 of the count; for example, 3 gives ≈1.585 and 1024 gives 10.
     */
    private Double getPowerFromIterations(Integer aIterations) {
        return Math.log(aIterations) / Math.log(2);
    }

    /**
     * Returns true only when the user picks close-without-saving. A non-empty name is inserted
     * into the header in quotes.
     */
    private boolean askUserIfCloseUnsaved(String aName) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        
        ResourceManager.applyStylesheets((Stage) alert.getDialogPane().getScene().getWindow());
        alert.setTitle(ResourceManager.getBundle().getString("dialog.fractalNotSavedTitle"));
        alert.setHeaderText(String.format(ResourceManager.getBundle().getString("dialog.fractalNotSaved"), ((aName != null) && !aName.equals("")) ? (" \"" + aName + "\"") : ""));
        alert.setContentText(ResourceManager.getBundle().getString("dialog.unsavedChanges"));

        ButtonType buttonTypeYes = new ButtonType(ResourceManager.getBundle().getString("btn.closeWithoutSaving"));
        ButtonType buttonTypeNo = new ButtonType(ResourceManager.getBundle().getString("btn.cancel"));
        
        alert.getButtonTypes().clear();
        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
        
        Button btnYes = (Button) alert.getDialogPane().lookupButton(buttonTypeYes);
        // Cancel is the default button, so pressing Enter keeps the window open.
        btnYes.setDefaultButton(false);
        Button btnNo = (Button) alert.getDialogPane().lookupButton(buttonTypeNo);
        btnNo.setDefaultButton(true);

        final DialogPane dialogPane = alert.getDialogPane();
        // Turns off uniform button sizing so each button fits its own caption.
        dialogPane.getButtonTypes().stream()
            .map(dialogPane::lookupButton)
            .forEach(node -> ButtonBar.setButtonUniformSize(node, false));

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == buttonTypeYes) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the user picks the create-preview button.
     */
    private boolean askUserIfMakeThumbnail(String aName) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        
        ResourceManager.applyStylesheets((Stage) alert.getDialogPane().getScene().getWindow());
        alert.setTitle(ResourceManager.getBundle().getString("text.makePreviewPictureQst"));
        alert.setHeaderText(ResourceManager.getBundle().getString("text.createPreviewQst"));
        alert.setContentText(ResourceManager.getBundle().getString("text.previewWillAppear"));

        ButtonType buttonTypeYes = new ButtonType(ResourceManager.getBundle().getString("btn.yesCreatePreview"));
        ButtonType buttonTypeNo = new ButtonType(ResourceManager.getBundle().getString("btn.no"));
        
        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
        
        final DialogPane dialogPane = alert.getDialogPane();
        dialogPane.getButtonTypes().stream()
            .map(dialogPane::lookupButton)
            .forEach(node -> ButtonBar.setButtonUniformSize(node, false));
        
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == buttonTypeYes){
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void setStage(Stage aStage) {
        stage = aStage;

        ResourceManager.applyStylesheets(stage);
        
        if (settingsKey != null) {
            WindowPosition wp = ResourceManager.settings.getWindowPosition(settingsKey);
            setWindowPosition(wp);
        }

        // attempt to close application window
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent t) {
                
                // The window position is stored on every close request, even when the close is
                // then cancelled.
                if (settingsKey != null) ResourceManager.settings.setWindowPosition(settingsKey, getWindowPosition());

                FractalParameters params = getFractalParametersFromGui();
                Coloring image = getImageFromFractalParameters(params);
                // Unsaved work: the close is consumed unless the user confirms closing without
                // saving.
                if (!getIsSaved()) {
                    if (!askUserIfCloseUnsaved(params.label)) {
                        t.consume();
                    }
                } else {
                    // Saved but without a thumbnail: if the user accepts, the close is consumed
                    // and the window is closed by code once rendering succeeds or is cancelled.
                    // JavaFX does not send a close request for stage.close(), so the question is
                    // not asked again. If the user declines, the window closes at once.
                    if (!thumbnailExists(image)) {
                        if (askUserIfMakeThumbnail(params.label)) {
                            runMakeThumbnail(image, new Runnable() {
                                @Override
                                public void run() {
                                    stage.close();
                                }
                            });
                            t.consume();
                        }
                    }
                }
            }
        });

        Image ico = new Image(Main.class.getResourceAsStream("resources/images/icon2.png"));
        stage.getIcons().add(ico);
        
        checkHistoryControls();
    }
    
    /**
     * Saving marks the current entry; passing false clears the mark. Since getIsSaved compares
     * identity, recording a new entry makes the state unsaved, and undoing back to the marked
     * entry makes it saved again.
     */
    public void setIsSaved(boolean aIsSaved) {
        if (aIsSaved) {
            savedHistoryItem = operationHistory.peek();
        } else {
            savedHistoryItem = null;
        }
        
        checkHistoryControls();
    }

    public boolean getIsSaved() {
        if (savedHistoryItem == operationHistory.peek()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Records an entry only when focus is lost; gaining focus does nothing.
     */
    private void addFocusedPropertyListener(Control aTf) {
        aTf.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    addOperationHistoryItem();
                }
            }
        });
    }
    
    /**
     * A message shows the blocking overlay with that text; null hides it and disables it so it no
     * longer takes input.
     */
    public void setProcess(String aMessage) {
        if (aMessage != null) {
            lblProcessMessage.setText(aMessage);
            paneProcess2.setVisible(true);
            paneProcess2.setDisable(false);
        } else {
            paneProcess2.setVisible(false);
            paneProcess2.setDisable(true);
        }
    }
    
    /**
     * Keeps the given object itself as fractalParameters, not a copy. Position is applied without
     * writing back, because it already comes from aParams.
     */
    public void setParameters(FractalParameters aParams) {
        fractalParameters = aParams;
        
        paletteEditor.setPalette(fractalParameters.palette);
        
        setPosition(fractalParameters.position, false);
        
        tfIterations.setText(fractalParameters.maxIterations.toString());
        // May clamp the displayed iteration count, but fractalParameters.maxIterations keeps its
        // value until the form is read again.
        updateIterationsSliderPosition();
        
        tfMinPaletteValue.setText(fractalParameters.matrixMin.toString());
        tfMaxPaletteValue.setText(fractalParameters.matrixMax.toString());

        // Linear search for the matching method; if none matches, the choice box keeps its
        // previous selection.
        int i = 0;
        for (Coloring.PaletteMethod pm: paletteMethods) {
            if (pm == fractalParameters.wrapMode) {
                chbPaletteMethod.getSelectionModel().select(i);
                break;
            }
            i++;
        }
        
        cbSmoothGradient.setSelected(fractalParameters.smooth);
        cbAutoAdjustDiap.setSelected(fractalParameters.autoRange);
        tfImageName.setText(fractalParameters.label);
    }
    
    /**
     * Requires a selection: with none the index is -1, which ArrayList.get rejects with an
     * exception.
     */
    private Coloring.PaletteMethod getSelectedPaletteMethod() {
        return paletteMethods.get(chbPaletteMethod.getSelectionModel().getSelectedIndex());
    }

    /**
     * No control edits the formula, so it changes only through setParameters or a restored history
     * entry.
     */
    private FractalParams.FormulaType getSelectedFormulaType() {
        return fractalParameters.fractalType;
    }

    private void updatePositionControls(Circle aPosition) {
        // %6.17e prints 17 digits after the point in exponent form; for example, 0.25 gives
        // 2.50000000000000000e-01, and a radius of 1.5 gives 1.500e+00.
        String xStr = String.format("%6.17e", aPosition.centerX);
        String yStr = String.format("%6.17e", aPosition.centerY);
        String rStr = String.format("%6.3e", aPosition.radius);
        lblPosX.setText("X: " + xStr);
        lblPosY.setText("Y: " + yStr);
        lblPosR.setText("Radius: " + rStr);
        
        // The false flag is passed to the field so this update goes to it without the field acting
        // as if the user had moved the view.
        mainField.setPosition(aPosition, false);
    }
    
    private void setPosition(Circle aPosition, boolean aUpdateFractalParameters) {
        // Created on first use, then overwritten field by field, so changes the caller later makes
        // to aPosition do not reach fractalPosition.
        if (fractalPosition == null) {
            fractalPosition = new Circle(0d, 0d, 0d);
        }
        fractalPosition.centerX = aPosition.centerX;
        fractalPosition.centerY = aPosition.centerY;
        fractalPosition.radius = aPosition.radius;
        
        updatePositionControls(fractalPosition);
        
        if (aUpdateFractalParameters) fractalParameters.setPosition(fractalPosition);
    }

    // (re)sets the actual position of the fractal (fractalPosition <- mainField.position)
    private void setPosition(Circle aPosition) {
        setPosition(aPosition, true);
    }
    
    /**
     * Updates the existing fractalParameters in place. Position is not read here because
     * setPosition keeps it current, and parentId and label stay as they are. Size is the wrapper's
     * size truncated to whole pixels.
     */
    private void readFractalParametersFromGui() {
        fractalParameters.setSize((int)mainFieldWrapper.getWidth(), (int)mainFieldWrapper.getHeight());
        fractalParameters.setPalette(paletteEditor.getPalette());
        fractalParameters.wrapMode = getSelectedPaletteMethod();
        fractalParameters.fractalType = getSelectedFormulaType();
        fractalParameters.matrixMin = HintTooltips.parseInt(tfMinPaletteValue.getText());
        fractalParameters.matrixMax = HintTooltips.parseInt(tfMaxPaletteValue.getText());
        fractalParameters.maxIterations = HintTooltips.parseInt(tfIterations.getText());
        fractalParameters.smooth = cbSmoothGradient.isSelected();
        fractalParameters.autoRange = cbAutoAdjustDiap.isSelected();
        fractalParameters.supersampling = (int) Math.round(slQuality.getValue());
    }
    
    /**
     * Renders the current form on a new thread. The cached matrix from the last draw is passed
     * along, and the overlay stays up until success or cancel.
     */
    public void onBtnDraw(ActionEvent actionEvent) {
        readFractalParametersFromGui();
        
        pictureGeneratingTask = new PicGenTask(fractalParameters);
        pictureGeneratingTask.setMatrix(cacheMatrix);

        paneProcess.setVisible(true);
        paneProcess.setDisable(false);
        
        onCancel = new Runnable() {
            @Override
            public void run() {
                pictureGeneratingTask.stop();
            }
        };

        pictureGeneratingTask.setOnUpdate(new Runnable() {
            @Override
            public void run() {
                ProcessState pictureGeneratingState = pictureGeneratingTask.getProcessState();
                float fProgress = pictureGeneratingState.percent / 100;
                if (!pictureGeneratingState.isDone()) {
                    lblStep.setText(ResourceManager.getStepText(pictureGeneratingState.step));
                    // Rounds the percent to one decimal for the label; for example, 42.37 shows as
                    // "42.4%".
                    lblPercent.setText(Math.round(pictureGeneratingState.percent * 10.0) / 10.0 + "%");
                    pbProgress.setProgress(fProgress);
                }
            }
        });        

        pictureGeneratingTask.setOnSuccess(new Runnable() {
            @Override
            public void run() {
                // Shows the picture placed at the position it was drawn for.
                Image image = pictureGeneratingTask.getSceneImage();
                mainField.setImage(image);
                mainField.setPosition(fractalPosition, false);
                mainField.setImagePosition(fractalPosition);
                paneProcess.setVisible(false);
                paneProcess.setDisable(true);
                onCancel = null;
                
                // The label shows the real matrix range as "min:max". The range fields are then
                // refreshed from fractalParameters, the object that was handed to the task.
                lbDiap.setText(
                        pictureGeneratingTask.getMatrixMinValue() 
                        + ":" + pictureGeneratingTask.getMatrixMaxValue());
                tfMinPaletteValue.setText(fractalParameters.matrixMin.toString());
                tfMaxPaletteValue.setText(fractalParameters.matrixMax.toString());
                
                // The matrix, form parameters and range of this draw are kept for the next draw
                // and for the auto-range checkbox.
                cacheMatrix = pictureGeneratingTask.getMatrix();
                
                drawnParams = getFractalParametersFromGui();
                
                currentMinMatrixValue = pictureGeneratingTask.getMatrixMinValue();
                currentMaxMatrixValue = pictureGeneratingTask.getMatrixMaxValue();
                // Attaches the picture to the current history entry, so undoing back to this state
                // shows it again without a redraw.
                HintTooltips hti = operationHistory.peek();
                if (hti != null) {
                    Image img = mainField.getImage();
                    Circle imgPos = mainField.getImagePosition();
                    if ((img != null) && (imgPos != null)) {
                        hti.setImage(img);
                        hti.setImagePosition(imgPos.copy());
                    }
                }
            }
        });
                
        pictureGeneratingTask.setOnCancel(new Runnable() {
            @Override
            public void run() {
                paneProcess.setVisible(false);
                paneProcess.setDisable(true);
                onCancel = null;
            }
        });
        
        btnDraw2Wrapper.setVisible(false);
        
        pictureGeneratingTask.setAction(ActionKind.Action.GENERATE_IMAGE);
        Thread thread = new Thread(pictureGeneratingTask);
        thread.start();
    }

    public void onBtnCancelProcess(ActionEvent actionEvent) {
        // Does nothing when no task is running.
        if (onCancel != null) onCancel.run();
    }
    
    /**
     * Turns a stored image into editor parameters and resets the history to this single state; a
     * null image is ignored.
     */
    public void loadImage(Coloring aImage) {
        if (aImage != null) {
            final FractalParameters params = new FractalParameters();
            
            Circle pos = new Circle(aImage.fractal.x, aImage.fractal.y, aImage.fractal.radius);
            params.setPosition(pos);
            
            params.fractalType = aImage.fractal.formulaType;
            params.maxIterations = aImage.fractal.iterations;
            // Smoothing is read back as any smoothFactor above zero.
            params.smooth = aImage.fractal.smoothFactor > 0;
            
            params.setPalette(aImage.palette);
            params.wrapMode = aImage.paletteMethod;
            params.matrixMin = aImage.minMatrixValue;
            params.matrixMax = aImage.maxMatrixValue;
            
            System.out.println("================= DEBUG ==================");
            // Auto-range is turned off so the stored palette range is shown as saved, not replaced
            // by the next draw.
            params.autoRange = false;
            
            System.out.println("================= DEBUG 1 ==================");
            System.out.println(fractalParameters);
            
            // Picture size and quality come from the current editor, not the stored image.
            params.setSize(fractalParameters.pictureWidth, fractalParameters.pictureHeight);
            
            System.out.println("================= DEBUG 2 ==================");
            params.supersampling = fractalParameters.supersampling;
            // The stored id becomes parentId, so a later Save updates this record instead of
            // creating a new one.
            params.parentId = aImage.id;
            params.label = aImage.getName();
            
            setParameters(params);
            
            mainField.setImage(null); // field will be drawn on
            
            // History is cleared after setParameters, so the loaded state becomes the only entry
            // and undo starts disabled.
            operationHistory.clear();
            drawnParams = null;
            addOperationHistoryItem();
        }
    }

    /**
     * The dialog starts with the current name. Returns null when the user cancels, and the entered
     * text, possibly empty, otherwise.
     */
    private String askImageName() {
        TextInputDialog dialog = new TextInputDialog(tfImageName.getText());
        
        ResourceManager.applyStylesheets((Stage) dialog.getDialogPane().getScene().getWindow());
        dialog.setTitle(ResourceManager.getBundle().getString("saveAs"));
        dialog.setContentText(ResourceManager.getBundle().getString("enterFractalName"));
        dialog.setHeaderText(null);
        dialog.setGraphic(null);
        
        final DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.getButtonTypes().stream()
            .map(dialogPane::lookupButton)
            .forEach(node -> ButtonBar.setButtonUniformSize(node, false));
        
        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()){
            return result.get();
        } else {
            return null;
        }
    }
    
    /**
     * The name comes from the name field here, not from aParams.label. parentId becomes the stored
     * image's id.
     */
    private Coloring getImageFromFractalParameters(FractalParameters aParams) {
        Coloring image = new Coloring();
        image.fractal = new FractalParams(aParams.position.centerX, aParams.position.centerY, aParams.position.radius, 
                      aParams.fractalType, aParams.maxIterations, aParams.smooth ? 2000d : 2d, // 2000 for smoothing / 2d otherwise
                      (aParams.smooth ? 1000 : 0)); // 1000 for smoothing / 0 otherwise
        image.palette = aParams.palette;
        image.paletteMethod = aParams.wrapMode;
        image.minMatrixValue = aParams.matrixMin;
        image.maxMatrixValue = aParams.matrixMax;
        image.name = tfImageName.getText();
        image.id = aParams.parentId;
        return image;
    }
    
    /**
     * Cancelling the name dialog cancels the whole save. Otherwise the entered name replaces the
     * one from the name field.
     */
    public void saveImageAs() {
        String imageName;
        if ((imageName = askImageName()) != null) {
            readFractalParametersFromGui();
        
            final Coloring image = getImageFromFractalParameters(fractalParameters);
            image.name = imageName;

            setProcess(String.format(ResourceManager.getBundle().getString("msg.savingFractal"), image.getName().equals("") ? "" : (" \"" + image.getName() + "\"")));

            // The database call runs off the FX thread, and the results are applied through
            // runLater because they change controls.
            new Thread() {
                public void run() {
                    final Coloring saveImage = ResourceManager.database.saveImage(image, true);

                    Platform.runLater(new Runnable() {
                        public void run() {
                            // On success the new id becomes parentId, so later Saves update this
                            // record. The changed label makes the new entry differ from the
                            // current one, and that entry is then marked saved. A null result only
                            // hides the overlay.
                            if (saveImage != null) {
                                fractalParameters.parentId = saveImage.id;
                                fractalParameters.label = saveImage.getName();
                                tfImageName.setText(saveImage.getName());
                                addOperationHistoryItem();
                                setIsSaved(true);
                            }
                            setProcess(null);
                        }
                    });                   
                }
            }.start();
        }
    }
    
    /**
     * The parameters of aImage's thumbnail: 200 x 130 at supersampling 4.
     */
    public static FractalParameters getThumbnailParameters(Coloring aImage) {
        Integer picWidth = 200;
        Integer picHeight = 130;
        Integer oversamplingRate = 4;

        FractalParameters fp = new FractalParameters();
        
        fp.setPosition(new Circle(aImage.fractal.x, aImage.fractal.y, aImage.fractal.radius));
        fp.fractalType = aImage.fractal.formulaType;
        fp.maxIterations = aImage.fractal.iterations;
        fp.smooth = aImage.fractal.smoothFactor > 0;
        
        fp.setPalette(aImage.palette);
        fp.wrapMode = aImage.paletteMethod;
        fp.matrixMin = aImage.minMatrixValue;
        fp.matrixMax = aImage.maxMatrixValue;
        // Auto-range is turned off so the thumbnail uses the stored palette range.
        fp.autoRange = false;
        
        fp.setSize(0, 0); // make it valid parameters
        fp.supersampling = 1;
        
        fp.label = aImage.getName();
        fp.parentId = aImage.id;
        fp.setSize(picWidth, picHeight); // actual image size
        fp.supersampling = oversamplingRate;
        return fp;
    }

    /**
     * Renders the thumbnail PNG into the thumbnail path for aImage.id. aOnFinish runs
     * after either success or cancel.
     */
    public void runMakeThumbnail(Coloring aImage, Runnable aOnFinish) {
        // Replaces the draw task in pictureGeneratingTask, so the cancel button and onCancel stop
        // this render.
        pictureGeneratingTask = new PicGenTask(getThumbnailParameters(aImage));

        paneProcess.setVisible(true);
        paneProcess.setDisable(false);
        
        pictureGeneratingTask.setOnUpdate(new Runnable() {
            @Override
            public void run() {
                ProcessState pictureGeneratingState = pictureGeneratingTask.getProcessState();
                float fProgress = pictureGeneratingState.percent / 100;
                if (!pictureGeneratingState.isDone()) {
                    lblStep.setText(ResourceManager.getStepText(pictureGeneratingState.step));
                    pbProgress.setProgress(fProgress);
                }
            }
        });        

        // Success and cancel both hide the overlay and run aOnFinish, so a close that waits on the
        // thumbnail completes either way.
        pictureGeneratingTask.setOnSuccess(new Runnable() {
            @Override
            public void run() {
                paneProcess.setVisible(false);
                paneProcess.setDisable(true);
                onCancel = null;
                if (aOnFinish != null) aOnFinish.run();
            }
        });
        
        pictureGeneratingTask.setOnCancel(new Runnable() {
            @Override
            public void run() {
                paneProcess.setVisible(false);
                paneProcess.setDisable(true);
                onCancel = null;
                if (aOnFinish != null) aOnFinish.run();
            }
        });
        
        onCancel = new Runnable() {
            @Override
            public void run() {
                pictureGeneratingTask.stop();
            }
        };
        
        File pngFile = Settings.getThumbnailPath(aImage.id);
        File parentDir = pngFile.getParentFile();
        // The PNG task draws only when the thumbnail folder exists after mkdirs. Without it, the
        // task runs stopped: it writes nothing and finishes as a cancel does, so aOnFinish runs.
        parentDir.mkdirs();
        if (parentDir.exists() && parentDir.isDirectory()) {
            pictureGeneratingTask.setAction(ActionKind.Action.GENERATE_PNG);
            pictureGeneratingTask.setPngPath(pngFile);
            Thread thread = new Thread(pictureGeneratingTask);
            thread.start();
        } else {
            pictureGeneratingTask.stop();
            new Thread(pictureGeneratingTask).start();
        }
        
    }
    
    /**
     * Returns what File.delete reports: false when the file is missing or could not be deleted.
     */
    public boolean removeThumbnail(Coloring aImage) {
        File pngFile = Settings.getThumbnailPath(aImage.id);
        return pngFile.delete();
    }
    
    /**
     * The thumbnail path depends only on the image id.
     */
    public boolean thumbnailExists(Coloring aImage) {
        File pngFile = Settings.getThumbnailPath(aImage.id);
        return pngFile.exists();
    }
    
    /**
     * An id above 0 means the fractal is already stored and is updated in place. Otherwise
     * this falls back to Save As.
     */
    public void saveImage() {
        readFractalParametersFromGui();
        final Coloring image = getImageFromFractalParameters(fractalParameters);
        // The result of updateImage is not checked; the form is marked saved once the call
        // returns.
        if (image.id > 0) {
            
            setProcess(String.format(ResourceManager.getBundle().getString("msg.savingFractal"), image.getName().equals("") ? "" : (" \"" + image.getName() + "\"")));

            new Thread() {
                public void run() {
                    ResourceManager.database.updateImage(image);
                    
                    Platform.runLater(new Runnable() {
                        public void run() {
                            addOperationHistoryItem();
                            setIsSaved(true);
                            setProcess(null);
                            
                            // remove old thumbnail if it exists
                            removeThumbnail(image);
                        }
                    });                   
                }
            }.start();
        } else {
            // Save as...
            saveImageAs();
        }
    }
    
    public void onBtnSaveAs(ActionEvent actionEvent) {
        saveImageAs();
    }

    public void onBtnSave(ActionEvent actionEvent) {
        saveImage();
    }
    
    /**
     * Builds the image from the current form and opens the export form modally; showAndWait blocks
     * until it closes, and a load failure is printed.
     */
    public void onBtnExport(ActionEvent actionEvent) {
        try {
            readFractalParametersFromGui();
            Coloring image = getImageFromFractalParameters(fractalParameters);
            
            FXMLLoader fxmlFormLoader = new FXMLLoader(getClass().getResource("ExportForm.fxml"), ResourceManager.getBundle());
            Parent root = fxmlFormLoader.load();
            ExportFormController fxmlFormController = fxmlFormLoader.getController();
            fxmlFormController.setImage(image);
            Scene scene = new Scene(root);
            
            Stage stage = new Stage();
            stage.setTitle("Export to PNG");
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            
            fxmlFormController.setStage(stage);
            
            stage.showAndWait();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    private void importDb(Path dbPath) {
        final DatabaseTask task = new DatabaseTask(dbPath);
        paneProcess.setVisible(true);
        paneProcess.setDisable(false);
        onCancel = new Runnable() {
            @Override
            public void run() {
                // Cancelling only sets the task's flag while holding its lock; the task's own
                // onCancel callback hides the overlay.
                synchronized(task.lock) {
                    task.cancelRequested = true;
                }
            }
        };

        Runnable onUpdate = new Runnable() {
            @Override
            public void run() {
                int imageCount = task.getImageCount();
                int importedCount = task.getImportedCount();
                // Progress is imported images over all images, and 0 while the total is 0. Example:
                // 3 of 12 gives 0.25 and "Importing 4 of 12...".
                float progress = imageCount > 0 ? (float) importedCount / (float) imageCount : 0;
                lblStep.setText("Importing " + (importedCount + 1) + " of " + imageCount + "...");
                pbProgress.setProgress(progress);
            }
        };
        // All callbacks are set before the thread starts.
        task.onUpdate = onUpdate;
        Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                paneProcess.setVisible(false);
                paneProcess.setDisable(true);
                onCancel = null;
            }
        };
        task.onSuccess = onSuccess;
        Runnable onCancelled = new Runnable() {
            @Override
            public void run() {
                paneProcess.setVisible(false);
                paneProcess.setDisable(true);
                onCancel = null;
            }
        };
        task.onCancel = onCancelled;
        Thread thread = new Thread(task);
        thread.start();
    }        
        
    
    public void onBtnImport(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export to PNG image");
        // The chooser starts in "userdata", relative to the working directory; a cancelled dialog
        // returns null and nothing is imported.
        fileChooser.setInitialDirectory(new File("userdata"));
        Stage stage = (Stage) mainFieldWrapper.getScene().getWindow();
        File dbFile = fileChooser.showOpenDialog(stage);
        if (dbFile != null) {
            importDb(dbFile.toPath());
        }
    }

    /**
     * Returns a new object on each call, so history snapshots are not changed by later edits.
     * Position comes from the field's current position; parentId comes from fractalParameters and
     * label from the name field.
     */
    private FractalParameters getFractalParametersFromGui() {
        FractalParameters params = new FractalParameters();
        
        Circle pos = new Circle(0d, 0d, 0d);
        Circle p0 = mainField.getPosition();
        pos.centerX = p0.centerX;
        pos.centerY = p0.centerY;
        pos.radius = p0.radius;
        
        params.setPosition(pos);
        params.setSize((int)mainFieldWrapper.getWidth(), (int)mainFieldWrapper.getHeight());
        params.setPalette(paletteEditor.getPalette());
        params.wrapMode = getSelectedPaletteMethod();
        params.fractalType = getSelectedFormulaType();
        params.matrixMin = HintTooltips.parseInt(tfMinPaletteValue.getText());
        params.matrixMax = HintTooltips.parseInt(tfMaxPaletteValue.getText());
        params.maxIterations = HintTooltips.parseInt(tfIterations.getText());
        params.smooth = cbSmoothGradient.isSelected();
        params.autoRange = cbAutoAdjustDiap.isSelected();
        params.supersampling = (int) Math.round(slQuality.getValue());
        params.parentId = fractalParameters.parentId;
        params.label = tfImageName.getText();
        return params;
    }
    
    /**
     * Returns false if either argument is null. Otherwise it returns true when type, iterations,
     * smoothing, wrap mode, range and palette hash all match. Position, size, quality, auto-range
     * and label are not compared, so identical parameters also give true.
     */
    private boolean isOnlyPositionChanged(FractalParameters a, FractalParameters b) {
        if ((a == null) || (b == null)) return false;
        if ((a.fractalType == b.fractalType)
                && (a.maxIterations.equals(b.maxIterations))
                && (a.smooth.equals(b.smooth))
                && (a.wrapMode == b.wrapMode)
                && (a.matrixMin.equals(b.matrixMin))
                && (a.matrixMax.equals(b.matrixMax))
                && (a.palette.getHash().equals(b.palette.getHash()))) {
            return true;
        } else {
            return false;
        }
    }
    
    public void checkHistoryControls() {
        // Undo button
        if (operationHistory.top <= 1) {
            btnUndo.setDisable(true);
        } else {
            btnUndo.setDisable(false);
        }

        // Redo button
        if (operationHistory.top == operationHistory.items.size()) {
            btnRedo.setDisable(true);
        } else {
            btnRedo.setDisable(false);
        }
        
        Scene s = mainFieldWrapper.getScene();
        // Before the window exists there is no scene, so the title is left alone; an unsaved state
        // adds " *" to the title.
        if (s != null) {
            Stage stage = (Stage) s.getWindow();
            if (getIsSaved()) {
                stage.setTitle("Fractalomania");
            } else {
                stage.setTitle("Fractalomania *");
            }
        }
    }
    
    /**
     * Callers turn recording off and back on around code that sets controls itself.
     */
    public void setRecordHistory(boolean aOn) {
        toRecordHistory = aOn;
    }
    
    /**
     * Adds a snapshot unless it matches the current entry. An empty history, with no current
     * entry, always gets one.
     */
    public void addOperationHistoryItem() {
        if (toRecordHistory) {
            HintTooltips hti = null;
            boolean isEqual = false;
            FractalParameters params = getFractalParametersFromGui();
            HintTooltips hti0 = operationHistory.peek();
            if ((params != null) && (hti0 != null)) {
                FractalParameters params0 = hti0.getParameters();
                // compare circle positions
                isEqual = false;
                Circle p1 = params.position;
                Circle p0 = params0.position;
                isEqual = (p0 != null)
                                && p1.centerX.equals(p0.centerX)
                                && p1.centerY.equals(p0.centerY)
                                && p1.radius.equals(p0.radius);
                // Picture size is left out of the comparison, so resizing the window alone does
                // not create an entry.
                if (isEqual) {
                    // compare other parameters except image dimensions
                    isEqual = isEqual && params.maxIterations.equals(params0.maxIterations)
                            && params.smooth.equals(params0.smooth)
                            && params.fractalType.equals(params0.fractalType)
                            && params.palette.getHash().equals(params0.palette.getHash())
                            && params.wrapMode.equals(params0.wrapMode)
                            && params.matrixMin.equals(params0.matrixMin)
                            && params.matrixMax.equals(params0.matrixMax)
                            && params.autoRange.equals(params0.autoRange)
                            && params.supersampling.equals(params0.supersampling)
                            && params.parentId.equals(params0.parentId)
                            && params.label.equals(params0.label)
                            ;
                }
            }
            if (!isEqual) {
                // A second, separate read is stored, along with a copy of the picture position, so
                // the field's later changes do not alter the entry.
                hti = new HintTooltips(getFractalParametersFromGui());
                hti.setImage(mainField.getImage());
                Circle c = mainField.getImagePosition();
                hti.setImagePosition(c != null ? c.copy() : null);
                // drop redo items, append, and trim the oldest items beyond capacity
                if (operationHistory.top < operationHistory.items.size()) {
                    operationHistory.items.subList(operationHistory.top, operationHistory.items.size()).clear();
                }
                operationHistory.items.add(hti);
                operationHistory.top++;
                // Trims the oldest entries past capacity. For example, with capacity 10, an
                // eleventh item gives top 11, so top drops by 1 to 10 and index 0 is removed.
                if (operationHistory.top > operationHistory.capacity) {
                    operationHistory.top -= operationHistory.items.size() - operationHistory.capacity;
                    operationHistory.items.subList(0, operationHistory.items.size() - operationHistory.capacity).clear();
                }
                checkHistoryControls();
            }
        }
    }
    
    /**
     * Replaces the current entry's parameters in place without adding an entry; the picture is
     * replaced only when both the image and its position are present.
     */
    public void updateCurrentHistoryItem() {
        HintTooltips hti = operationHistory.peek();
        if (hti != null) {
            hti.setParameters(getFractalParametersFromGui());
            Image img = mainField.getImage();
            Circle c = mainField.getImagePosition();
            if ((img != null) && (c != null)) {
                hti.setImage(img);
                hti.setImagePosition(c.copy());
            }
        }
    }
    
    /**
     * Loads a copy of the stored parameters, so later edits, such as setPosition changing
     * fractalParameters, do not alter the history entry. Recording is off throughout, so restoring
     * adds no entries; a null item changes nothing.
     */
    private void setHistoryItem(HintTooltips aItem) {
        if (aItem != null) {
            setRecordHistory(false);
            FractalParameters src = aItem.getParameters();
            FractalParameters params = new FractalParameters();
            params.position = src.position.copy();
            params.fractalType = src.fractalType;
            params.maxIterations = src.maxIterations;
            params.smooth = src.smooth;
            params.palette = src.palette.copy();
            params.wrapMode = src.wrapMode;
            params.matrixMin = src.matrixMin;
            params.matrixMax = src.matrixMax;
            params.pictureWidth = src.pictureWidth;
            params.pictureHeight = src.pictureHeight;
            params.autoRange = src.autoRange;
            params.parentId = src.parentId;
            params.label = src.label;
            setParameters(params);
            Image img = aItem.getImage();
            Circle c = aItem.getImagePosition();
            // Without a stored picture the field is cleared rather than keeping a picture drawn
            // for other parameters.
            if ((img != null) && (c != null)) {
                mainField.setImage(img);
                mainField.setImagePosition(c);
                mainField.setPosition(params.position, false);
                mainField.checkPositions();
            } else {
                mainField.setImage(null);
            }
            checkHistoryControls();
            setRecordHistory(true);
        }
    }
    
    public void onBtnUndo(ActionEvent actionEvent) {
        HintTooltips hti = null;
        // For example, with 4 items and top 4, top becomes 3 and entry 2 is restored; with nothing
        // to undo, the null item makes setHistoryItem do nothing.
        if ((operationHistory.items.size() > 1) && (operationHistory.top > 1)) {
            operationHistory.top--;
            hti = operationHistory.get(operationHistory.top - 1);
        }
        setHistoryItem(hti);
    }

    public void onBtnRedo(ActionEvent actionEvent) {
        HintTooltips hti = null;
        // For example, with 4 items and top 3, top becomes 4 and entry 3 is restored.
        if ((operationHistory.items.size() != 0) && (operationHistory.top != operationHistory.items.size())) {
            operationHistory.top++;
            hti = operationHistory.get(operationHistory.top - 1);
        }
        setHistoryItem(hti);
    }

}
