/*
 * Runs the export-to-PNG dialog. The user picks a target file, width, height and quality level,
 * and the controller copies the view settings of the current Coloring into a new
 * FractalParameters, then renders it with PicGenTask on a background thread. The target lives in
 * pngPath, which setExportPath and checkExportDir keep in step with tfFilePath and the file
 * chooser, and its folder is saved as exportDir when the window is closed. setImage must be called
 * before the file or export button is used, since both read the image.
 */
package app.ui;

import app.FractalParameters;
import app.HintTooltips;
import app.PicGenTask;
import app.ResourceManager;

import fractal.ActionKind;
import fractal.Coloring;
import fractal.ProcessState;

import fractal2.Circle;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ExportFormController extends BaseFormController {

    public Label lblQualityValue;
    public Label lblPercent;
    public Button btnFilePath;
    /**
     * The most recent export task; the cancel button stops this one.
     */
    private PicGenTask pictureGeneratingTask;
    /**
     * Target file for the next export, rebuilt on every path change.
     */
    private File pngPath;
    public StackPane paneProcess;
    public Label lblStep;
    public ProgressBar pbProgress;
    public Button btnCancelProcess;
    public TextField tfWidth;
    public TextField tfHeight;
    public Slider slQuality;
    /**
     * Source of the view settings and the suggested file name; null until setImage is called.
     */
    private Coloring image = null;
    public Button btnExport;
    public TextField tfFilePath;
    private FileChooser fileChooser;
    /**
     * Folder and file name last given to setExportPath; checkExportDir may swap the folder for the
     * user data folder.
     */
    private String initialDirectory = null;
    private String initialFileName = null;

    @FXML
    protected void initialize() {
        setSettingsKey("exportWindow");

        fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle(ResourceManager.getBundle().getString("title.exportToPng"));

        // Falls back to "userdata" when no export folder was saved; checkExportDir then replaces
        // any folder that does not exist.
        String exportDir = ResourceManager.settings.getString("exportDir", "userdata");
        setExportPath(exportDir, "fractal.png");

        slQuality.valueProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable,
                                Number oldValue, Number newValue) {

                // Rounds the slider value to a level from 1 to 4; any other rounded value leaves
                // the label empty.
                String labelText = "";
                int newValueInt = Math.round(newValue.floatValue());

                switch (newValueInt) {
                    case 1:
                        labelText = ResourceManager.getBundle().getString("txt.low");
                        break;
                    case 2:
                        labelText = ResourceManager.getBundle().getString("txt.medium");
                        break;
                    case 3:
                        labelText = ResourceManager.getBundle().getString("txt.high");
                        break;
                    case 4:
                        labelText = ResourceManager.getBundle().getString("txt.veryHigh");
                        break;
                }
                lblQualityValue.setText(labelText);
            }
        });
        // A change listener fires only on a real change, so setting 2 and then 4 guarantees at
        // least one event and leaves the label showing the level-4 text, whatever value the slider
        // started with.
        slQuality.valueProperty().setValue(2);
        slQuality.valueProperty().setValue(4);

        setButtonIcons();
        // Runs after the base class has set its close handler and replaces it, so closing this
        // window stores the export folder rather than the window position.
        setOnSetStage(new Runnable() {
            @Override
            public void run() {
                stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        // pngPath is set during initialize, so its parent is the folder of the
                        // last chosen file.
                        ResourceManager.settings.setString("exportDir", pngPath.getParent().toString());
                    }
                });
            }
        });
    }

    protected void setButtonIcons() {
        HintTooltips.setButtonIcon(btnFilePath, "\uf1c5");
        btnFilePath.getStyleClass().add("file_path_button");
        btnFilePath.getStyleClass().add("button_with_icon_4");

        HintTooltips.setButtonIcon(btnExport, "\uf1c5");
        btnExport.getStyleClass().add("button_with_icon_3");
    }

    public void setImage(Coloring aImage) {
        image = aImage;
    }

    /**
     * Falls back to the user data folder when the current folder is missing or is a plain file,
     * keeping the file name. For example, a deleted folder holding fractal.png becomes fractal.png
     * in the user data folder.
     */
    private void checkExportDir() {
        File exportDir = new File(initialDirectory);
        if (!exportDir.exists() || !exportDir.isDirectory()) {
            initialDirectory = ResourceManager.settings.getUserDataDirName();
            if (initialFileName != null) {
                pngPath = new File(initialDirectory, initialFileName);
                tfFilePath.setText(pngPath.getAbsolutePath());
            }
            fileChooser.setInitialDirectory(new File(initialDirectory));
        }
    }

    public void setExportPath(String aDirectory, String aFileName) {
        initialDirectory = aDirectory;
        // Runs before initialFileName is updated, so a fallback here rebuilds pngPath with the
        // previous name; the lines below then rebuild it with the new one.
        checkExportDir();
        initialFileName = aFileName;
        fileChooser.setInitialDirectory(new File(initialDirectory));
        fileChooser.setInitialFileName(initialFileName);
        pngPath = new File(initialDirectory, initialFileName);
        tfFilePath.setText(pngPath.getAbsolutePath());
    }

    public void onBtnFilePath(ActionEvent actionEvent) {
        checkExportDir();

        // The image must be set before this is used, because its name is the suggested file name.
        fileChooser.setInitialFileName(image.getName());
        Stage stage = (Stage) btnExport.getScene().getWindow();
        File userPngPath = fileChooser.showSaveDialog(stage);

        if (userPngPath != null) {
            // Appends the extension when it is missing. The check is case sensitive, so "pic"
            // becomes "pic.png" and "pic.PNG" becomes "pic.PNG.png".
            if (!userPngPath.toString().endsWith(".png")) {
                userPngPath = new File(userPngPath.toString() + ".png");
            }
            setExportPath(userPngPath.getParent().toString(), userPngPath.getName());
        }
    }

    public void onBtnExport(ActionEvent actionEvent) {
        Integer picWidth;
        Integer picHeight;
        Integer oversamplingRate;
        // Rechecks the folder, since it may have been removed after it was chosen.
        checkExportDir();

        try {
            // Width and height must be whole numbers; text such as "800.5" or an empty field shows
            // the warning instead.
            picWidth = Integer.valueOf(tfWidth.getText());
            picHeight = Integer.valueOf(tfHeight.getText());
            // The rounded quality level is passed on as the supersampling rate.
            oversamplingRate = (int) Math.round(slQuality.getValue());
        } catch (NumberFormatException e) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            ResourceManager.applyStylesheets((Stage) alert.getDialogPane().getScene().getWindow());
            alert.setTitle(ResourceManager.getBundle().getString("title.error"));
            alert.setHeaderText(ResourceManager.getBundle().getString("msg.wrongNumberFormat"));
            alert.setContentText(null);

            // size each dialog button to its own text
            DialogPane dp = alert.getDialogPane();
            dp.getButtonTypes().stream().map(dp::lookupButton)
                    .forEach(node -> ButtonBar.setButtonUniformSize(node, false));

            alert.showAndWait();
            return;
        }

        FractalParameters params = new FractalParameters();
        // Copies the source image's view: centre and radius, formula type, iteration count,
        // palette and palette method.
        params.setPosition(new Circle(image.fractal.x, image.fractal.y, image.fractal.radius));
        params.fractalType = image.fractal.formulaType;
        params.maxIterations = image.fractal.iterations;
        // Any positive smoothFactor turns smoothing on.
        params.smooth = (image.fractal.smoothFactor > 0);

        params.setPalette(image.palette);
        params.wrapMode = image.paletteMethod;

        params.matrixMin = image.minMatrixValue;
        params.matrixMax = image.maxMatrixValue;
        // Automatic range is off, so the export uses the source image's matrix minimum and
        // maximum.
        params.autoRange = false;

        params.setSize(picWidth, picHeight);
        params.supersampling = oversamplingRate;

        params.label = image.getName();
        // Labels the export with the source's name and links it to the source by its id.
        params.parentId = image.id;

        pictureGeneratingTask = new PicGenTask(params);

        // The progress overlay stays shown and enabled until the task reports success or cancel.
        paneProcess.setVisible(true);
        paneProcess.setDisable(false);

        pictureGeneratingTask.setOnUpdate(new Runnable() {
            @Override
            public void run() {
                final ProcessState state = pictureGeneratingTask.getProcessState();
                // The bar takes a fraction, so 45.67 percent becomes 0.4567, while the label is
                // rounded to one decimal and shows 45.7%.
                final float progress = state.percent / 100f;

                // Updates that arrive after completion are ignored, so the last values stay until
                // the overlay is hidden.
                if (!state.isDone()) {
                    lblStep.setText(ResourceManager.getStepText(state.step));
                    lblPercent.setText(Math.round(state.percent * 10d) / 10d + "%");
                    pbProgress.setProgress(progress);
                }
            }
        });

        pictureGeneratingTask.setOnSuccess(new Runnable() {
            @Override
            public void run() {
                paneProcess.setVisible(false);
                paneProcess.setDisable(true);
            }
        });
        pictureGeneratingTask.setOnCancel(new Runnable() {
            @Override
            public void run() {
                paneProcess.setVisible(false);
                paneProcess.setDisable(true);
            }
        });

        pictureGeneratingTask.setAction(ActionKind.Action.GENERATE_PNG);
        pictureGeneratingTask.setPngPath(pngPath);

        // Rendering runs on its own thread so the dialog stays responsive; each click starts a new
        // task and a new thread.
        Thread t = new Thread(pictureGeneratingTask);
        t.start();
    }

    /**
     * Only meaningful after an export has started, since pictureGeneratingTask is null before the
     * first one.
     */
    public void onBtnCancelProcess(ActionEvent actionEvent) {
        pictureGeneratingTask.stop();
    }
}
