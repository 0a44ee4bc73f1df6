/*
 * Shows the stored images in a thumbnail grid and lets the user open, delete or export the
 * selected one. The grid is built in code and placed in flvPane, and every change of its selection
 * calls checkControls. The load, delete and export buttons are therefore enabled only while an
 * image is selected. Load and export each fetch the image again from the database by id and open a
 * modal window that blocks until it closes. After the editor closes, or after a delete succeeds,
 * the list is read again from the database.
 */
package app.ui;

import app.HintTooltips;
import app.ResourceManager;

import app.db.PresetDatabase;

import fractal.Coloring;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import ws.priridor.ui.controls.FractalImageGridView;

public class ImagesFormController extends BaseFormController {
    public Button btnLoad;
    public Button btnDelete;
    public Button btnExport;

    public AnchorPane flvPane;

    private FractalImageGridView imgsGrid = null;

    @FXML
    protected void initialize() {
        setSettingsKey("myFractals");
        setButtonIcons();

        // The grid is not declared in the FXML, so it must be created here and added to flvPane by
        // hand; its thumbnails are 200 by 130.
        imgsGrid = new FractalImageGridView();
        imgsGrid.setThumbnailWidth(200);
        imgsGrid.setThumbnailHeight(130);
        // Without this callback the buttons would keep the enabled state from the last explicit
        // check when the user picks or clears an item.
        imgsGrid.setOnSelectionChange(new Runnable() {
            @Override
            public void run() {
                checkControls();
            }
        });

        flvPane.getChildren().add(imgsGrid);

        // Anchoring all four sides at 0 makes the grid fill flvPane and resize with it.
        AnchorPane.setTopAnchor(imgsGrid, 0.0);
        AnchorPane.setBottomAnchor(imgsGrid, 0.0);
        AnchorPane.setLeftAnchor(imgsGrid, 0.0);
        AnchorPane.setRightAnchor(imgsGrid, 0.0);

        // Runs after the grid is attached, so the first fill and button check see the real grid
        // rather than null.
        refreshImagesList();
    }

    protected void setButtonIcons() {
        HintTooltips.setButtonIcon(btnDelete, "\uf2ed");
        btnDelete.getStyleClass().add("button_with_icon_3");

        HintTooltips.setButtonIcon(btnExport, "\uf1c5");
        btnExport.getStyleClass().add("button_with_icon_3");
    }

    /**
     * Reads every image with the ordering string "_id DESC", wraps the result in an observable
     * list and replaces the grid's items in one step. The buttons are then checked again, because
     * replacing the items can change what is selected.
     */
    public void loadImages() {
        PresetDatabase db;
        ArrayList<Coloring> arr;
        ObservableList<Coloring> items;

        db = ResourceManager.database;
        arr = db.listImages("_id DESC");

        items = FXCollections.observableArrayList();
        items.addAll(arr);

        imgsGrid.replaceItems(items);

        checkControls();
    }

    private void refreshImagesList() {
        loadImages();
        checkControls();
    }

    /**
     * The three buttons are always switched together: all enabled when the grid has a selection,
     * all disabled when it returns null.
     */
    private void checkControls() {
        Coloring selImage;

        selImage = imgsGrid.getSelectedImage();
        if (selImage != null) {
            btnLoad.setDisable(false);
            btnDelete.setDisable(false);
            btnExport.setDisable(false);
        } else {
            btnLoad.setDisable(true);
            btnDelete.setDisable(true);
            btnExport.setDisable(true);
        }
    }

    /**
     * Opens the editor for an image that is already stored, so setIsSaved(true) is passed; new
     * images from the main form pass false. The stage is given to the controller before
     * showAndWait, so the editor can close its own window. The code after showAndWait runs only
     * once the editor closes, and the list is then refreshed so that anything the editor stored
     * shows up.
     */
    public void onBtnLoad(ActionEvent actionEvent) {
        Coloring selectedImage;

        selectedImage = imgsGrid.getSelectedImage();
        if (selectedImage != null) {
            try {
                Parent root;
                FXMLLoader fxmlFormLoader;
                FractalEditFormController fxmlFormController;

                Coloring image;
                PresetDatabase db;

                fxmlFormLoader = new FXMLLoader(getClass().getResource("FractalEditForm.fxml"), ResourceManager.getBundle());
                root = fxmlFormLoader.load();
                fxmlFormController = fxmlFormLoader.getController();

                db = ResourceManager.database;
                // The editor gets the image reloaded from the database by the grid item's
                // id.
                image = db.loadImage(selectedImage.id);
                fxmlFormController.loadImage(image);
                fxmlFormController.setIsSaved(true);

                Scene scene = new Scene(root);
                Stage stage = new Stage();
                stage.setScene(scene);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.initStyle(StageStyle.DECORATED);
                fxmlFormController.setStage(stage);

                stage.showAndWait();

                imgsGrid.refresh();
                refreshImagesList();
            } catch (IOException ex) {
                System.out.println(ex);
            }
        }
    }

    public int getInt() {
        return 23;
    }

    /**
     * Returns true only when the user presses OK. The name is quoted only when it is non-null and
     * non-empty: a name Spiral gives Delete fractal "Spiral"?, and an empty or null name gives
     * Delete fractal?.
     */
    private boolean askUserIfDeleteImage(String aName) {
        Alert alert;
        Optional result;
        DialogPane dp;

        alert = new Alert(Alert.AlertType.CONFIRMATION);
        // The dialog gets its own window, so the application stylesheets must be applied to it
        // separately, or it would show unthemed.
        ResourceManager.applyStylesheets((Stage) alert.getDialogPane().getScene().getWindow());

        alert.setTitle("Delete fractal?");
        alert.setHeaderText(null);
        alert.setGraphic(null);
        alert.setContentText("Delete fractal" + ((aName != null && !aName.equals("")) ? (" \"" + aName + "\"") : "") + "?");
        dp = alert.getDialogPane();
        // Turns off uniform sizing for each of the dialog's buttons, so every button takes the
        // width of its own text.
        dp.getButtonTypes().stream().map(dp::lookupButton).forEach(node -> ButtonBar.setButtonUniformSize(node, false));

        result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            return true;
        }
        return false;
    }

    /**
     * Nothing changes unless the user confirms and deleteImage reports success. After a failed
     * delete, the grid and its selection stay as they were.
     */
    public void onBtnDelete(ActionEvent actionEvent) {
        Coloring selectedImage;
        PresetDatabase db;

        selectedImage = imgsGrid.getSelectedImage();
        // The image name is shown in the confirmation.
        if (selectedImage != null
            && askUserIfDeleteImage(selectedImage.getName())) {
            db = ResourceManager.database;
            if (db.deleteImage(selectedImage)) {
                // The selection is cleared before the reload, so the grid does not keep pointing
                // at the removed image.
                imgsGrid.setSelectedImage(null);
                loadImages();
            }
        }
    }

    /**
     * Loads the stored image by id and passes it to a modal export window that blocks
     * until closed.
     */
    public void onBtnExport(ActionEvent actionEvent) {
        Coloring selectedImage;

        selectedImage = imgsGrid.getSelectedImage();
        if (selectedImage != null) {
            try {
                Coloring image;
                PresetDatabase db;

                db = ResourceManager.database;
                image = db.loadImage(selectedImage.id);

                Parent root;
                FXMLLoader fxmlLoader;
                ExportFormController controller;

                fxmlLoader = new FXMLLoader(getClass().getResource("ExportForm.fxml"), ResourceManager.getBundle());
                root = fxmlLoader.load();
                controller = fxmlLoader.getController();
                // The image is handed over before the window is shown, so the export form has it
                // from the start.
                controller.setImage(image);

                Scene scene = new Scene(root);
                Stage stage = new Stage();
                stage.setTitle("Export to PNG");
                stage.setScene(scene);
                stage.initModality(Modality.APPLICATION_MODAL);
                controller.setStage(stage);

                stage.showAndWait();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
