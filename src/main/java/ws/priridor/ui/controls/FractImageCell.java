package ws.priridor.ui.controls;

import app.Settings;

import fractal.Coloring;

import java.io.File;

import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.GridCell;

/**
 * Grid cell showing a cached thumbnail and the item's name. Clicking it makes it the grid's
 * selected cell.
 */
class FractImageCell extends GridCell<Coloring> {
    public FractImageCell(FractalImageGridView aGridView) {
        super();
        gridView = aGridView;

        getStyleClass().add("fractal-image-grid-cell");

        final FractImageCell me = this;

        setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                gridView.setSelectedCell(me);
            }
        });
    }

    private FractalImageGridView gridView = null;

    /**
     * The grid refreshes each cell through an empty update on every layout pass. A cell keeps
     * its highlight through it: restyling it there would lay the grid out again, without end.
     */
    @Override
    public void updateSelected(boolean aSelected) {
        if (aSelected || !isEmpty()) {
            super.updateSelected(aSelected);
        }
    }

    @Override
    protected void updateItem(Coloring item, boolean empty) {
        super.updateItem(item, empty);

        if (item != null) {
            // Path is <user dir>/cache/thumbnails/<id>.png, e.g. id 42 gives 42.png and
            // -42 gives -42.png.
            File thumbnailFile = new File(Settings.getUserDir().
                    resolve("cache").
                    resolve("thumbnails").
                    resolve(Long.valueOf(item.id).toString() + ".png").toString());

            VBox vbox = new VBox();

            setStyle("-fx-padding: 5px 10px 5px 10px;");

            // Without background loading the image is loaded in the constructor, so errorProperty
            // is already final here. A missing file gets a same-size grey placeholder, which keeps
            // the grid layout intact.
            Image image = new Image(thumbnailFile.toURI().toString());

            if (!image.errorProperty().getValue()) {
                ImageView iv = new ImageView(image);
                iv.setFitWidth(gridView.getThumbnailWidth());
                iv.setFitHeight(gridView.getThumbnailHeight());
                iv.setStyle("-fx-background-color: #d0d0d0");
                vbox.getChildren().add(iv);
            } else {
                Pane pane = new Pane();
                pane.setPrefSize(gridView.getThumbnailWidth(), gridView.getThumbnailHeight());
                pane.setStyle("-fx-background-color: #d0d0d0");
                vbox.getChildren().add(pane);
            }

            Label lblName = new Label();
            lblName.setText(item.name);
            lblName.setMaxWidth(gridView.getThumbnailWidth());
            vbox.getChildren().add(lblName);

            setGraphic(vbox);

            // Cells are reused as the grid scrolls, so the highlight is reattached to whichever
            // cell now shows the selected item.
            if (gridView.getSelectedImageId() == item.id) {
                gridView.setSelectedCell(this);
            } else if (isSelected()) {
                updateSelected(false);
            }
        } else {
            setText("NULL");
        }
    }
}
