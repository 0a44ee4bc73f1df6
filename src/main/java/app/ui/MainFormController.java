/*
 * Controls the main window, which opens the other forms: the image list, the fractal editor,
 * settings and about. Each form is opened the same way: its FXML is loaded with the shared
 * resource bundle, and its controller is taken from the loader. The controller is then given a new
 * application-modal Stage, and showAndWait blocks here until that window closes. The three
 * new-image handlers each build a starting image with the default palette and open it in the
 * editor as not yet saved.
 */
package app.ui;

import app.HintTooltips;
import app.ResourceManager;

import fractal.Coloring;
import fractal.FractalParams;
import fractal.Palette;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MainFormController extends BaseFormController {
    public Button btnSettings;
    public Button btnOpenAll;

    private Stage stage;

    @FXML
    protected void initialize() {
        setButtonIcons();
    }

    protected void setButtonIcons() {
        HintTooltips.setButtonIcon(btnSettings, "\uf013");
        btnSettings.getStyleClass().add("button_with_icon_1");

        HintTooltips.setButtonIcon(btnOpenAll, "\uf00b");
        btnOpenAll.getStyleClass().add("button_with_icon_1");
    }

    /**
     * Opens the image list under the localized title title.myFractals. The list controller then
     * handles loading, deleting and exporting images by itself.
     */
    public void onBtnOpenAll(ActionEvent actionEvent) {
        try {
            Parent root;
            FXMLLoader fxmlImagesFormLoader;
            ImagesFormController fxmlImagesFormController;

            fxmlImagesFormLoader = new FXMLLoader(getClass().getResource("ImagesForm.fxml"), ResourceManager.getBundle());
            root = fxmlImagesFormLoader.load();
            fxmlImagesFormController = fxmlImagesFormLoader.getController();
            Scene scene = new Scene(root);
            Stage stage = new Stage();
            stage.setTitle(ResourceManager.getBundle().getString("title.myFractals"));
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            fxmlImagesFormController.setStage(stage);

            stage.showAndWait();
        } catch (IOException e1) {
            System.out.println(e1);
        }
    }

    /**
     * setIsSaved(false) marks the image as not yet stored, which sets it apart from images opened
     * from the image list. No title is set here, unlike the other windows this class opens.
     */
    private void openNewImage(Coloring aImage) {
        try {
            Parent root;
            FXMLLoader fxmlFormLoader;
            FractalEditFormController fxmlFormController;

            fxmlFormLoader = new FXMLLoader(getClass().getResource("FractalEditForm.fxml"), ResourceManager.getBundle());
            root = fxmlFormLoader.load();
            fxmlFormController = fxmlFormLoader.getController();
            fxmlFormController.loadImage(aImage);

            Scene scene = new Scene(root);
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            fxmlFormController.setIsSaved(false);
            fxmlFormController.setStage(stage);

            stage.showAndWait();
        }
        catch (IOException e1) {
            System.out.println(e1);
        }
    }

    /**
     * The three new-image handlers differ only in the first FractalParams argument and the formula
     * type. Z2 passes -0.7 where Z3 and Z4 pass 0.0. Every other argument, and the Coloring
     * arguments CIRCULAR, 0 and 256, are the same in all three.
     */
    public void onBtnNewZ2(ActionEvent actionEvent) {
        FractalParams fractal;
        Palette palette;
        Coloring image;

        fractal = new FractalParams(-0.7, 0.0, 1.3, FractalParams.FormulaType.Z2, 256, 2.0, 1000);
        // loadDefaults fills the new palette before the Coloring is built. Each handler builds its
        // own palette, so new images share no palette object.
        palette = new Palette();
        palette.loadDefaults();
        image = new Coloring(fractal, palette, Coloring.PaletteMethod.CIRCULAR, 0, 256);
        openNewImage(image);
    }

    public void onBtnNewZ3(ActionEvent actionEvent) {
        FractalParams fractal;
        Palette palette;
        Coloring image;

        fractal = new FractalParams(0.0, 0.0, 1.3, FractalParams.FormulaType.Z3, 256, 2.0, 1000);
        palette = new Palette();
        palette.loadDefaults();
        image = new Coloring(fractal, palette, Coloring.PaletteMethod.CIRCULAR, 0, 256);
        openNewImage(image);
    }

    public void onBtnNewZ4(ActionEvent actionEvent) {
        FractalParams fractal;
        Palette palette;
        Coloring image;

        fractal = new FractalParams(0.0, 0.0, 1.3, FractalParams.FormulaType.Z4, 256, 2.0, 1000);
        palette = new Palette();
        palette.loadDefaults();
        image = new Coloring(fractal, palette, Coloring.PaletteMethod.CIRCULAR, 0, 256);
        openNewImage(image);
    }

    /**
     * The settings window gets the fixed size 545 by 365 through setWindowSize once its stage is
     * set.
     */
    public void onBtnSettings(ActionEvent actionEvent) {
        try {
            Parent root;
            FXMLLoader fxmlFormLoader;
            SettingsFormController fxmlFormController;

            fxmlFormLoader = new FXMLLoader(getClass().getResource("SettingsForm.fxml"), ResourceManager.getBundle());
            root = fxmlFormLoader.load();
            fxmlFormController = fxmlFormLoader.getController();
            Scene scene = new Scene(root);
            Stage stage = new Stage();
            stage.setTitle(ResourceManager.getBundle().getString("title.settings"));
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            fxmlFormController.setStage(stage);
            fxmlFormController.setWindowSize(545.0, 365.0);

            stage.showAndWait();
        } catch (IOException e1) {
            System.out.println(e1);
        }
    }

    /**
     * The about window uses the utility style and cannot be resized. initStyle has to be called
     * before the stage is first shown.
     */
    public void onBtnAbout(ActionEvent actionEvent) {
        try {
            Parent root;
            FXMLLoader fxmlFormLoader;
            AboutFormController fxmlFormController;

            fxmlFormLoader = new FXMLLoader(getClass().getResource("AboutForm.fxml"), ResourceManager.getBundle());
            root = fxmlFormLoader.load();
            fxmlFormController = fxmlFormLoader.getController();
            Scene scene = new Scene(root);
            Stage stage = new Stage();
            stage.setTitle(ResourceManager.getBundle().getString("title.about"));
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initStyle(StageStyle.UTILITY);
            stage.setResizable(false);
            fxmlFormController.setStage(stage);

            stage.showAndWait();
        } catch (IOException e1) {
            System.out.println(e1);
        }
    }
}
