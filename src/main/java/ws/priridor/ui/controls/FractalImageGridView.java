/*
 * Grid of colorings that tracks one selected item. Its cells, built by the cell factory, show
 * thumbnails at a size set through this control. A cell click, or a cell showing the selected id,
 * calls setSelectedCell. That call moves the highlight and reports the item through
 * setSelectedImage and onSelectionChange. Thumbnail sizes must be set before cells render, since
 * cells read them for their image and label widths.
 */
package ws.priridor.ui.controls;

import fractal.Coloring;

import impl.org.controlsfx.skin.GridViewSkin;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.util.Callback;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;

public class FractalImageGridView extends GridView<Coloring> {
    public FractalImageGridView() {
        super();

        getStyleClass().add("fractal-image-grid-view");
        setVerticalCellSpacing(5);
        setHorizontalCellSpacing(5);

        imageCellMap = new HashMap<Coloring, FractImageCell>();

        setCellFactory(new Callback<GridView<Coloring>, GridCell<Coloring>>() {
            @Override
            public GridCell<Coloring> call(GridView<Coloring> gridView) {
                // The cast requires the grid passed in to be a FractalImageGridView.
                return new FractImageCell((FractalImageGridView) gridView);
            }
        });
    }

    private Double thumbnailWidth = null;
    private Double thumbnailHeight = null;
    private Coloring selectedImage = null;
    private FractImageCell selectedCell = null;
    private Map<Coloring, FractImageCell> imageCellMap = null;
    private Runnable onSelectionChange = null;

    public void setOnSelectionChange(Runnable onSelectionChange) {
        this.onSelectionChange = onSelectionChange;
    }

    public Double getThumbnailWidth() {
        return thumbnailWidth;
    }

    public Double getThumbnailHeight() {
        return thumbnailHeight;
    }

    public void setThumbnailWidth(double value) {
        thumbnailWidth = value;
        // The extra 20 px covers the cell's 10 px left and right padding; for example, a thumbnail
        // 160 wide gives a cell 180 wide.
        setCellWidth(thumbnailWidth + 20);
    }

    public void setThumbnailHeight(double value) {
        thumbnailHeight = value;
        // The extra 30 px covers the cell's 5 px top and bottom padding plus the name label under
        // the image.
        setCellHeight(thumbnailHeight + 30);
    }

    public Coloring getSelectedImage() {
        if (selectedImage != null) {
            return selectedImage;
        } else {
            return null;
        }
    }

    public long getSelectedImageId() {
        if (selectedImage != null) {
            return selectedImage.id;
        } else {
            // 0 stands for no selection; cells compare this id with their item's id to decide
            // whether to take the highlight.
            return 0;
        }
    }

    public void setSelectedImage(Coloring aImage) {
        selectedImage = aImage;
        // Fires on every call, even when the item is the same, since cells call setSelectedCell
        // whenever they show the selected item.
        if (onSelectionChange != null) {
            onSelectionChange.run();
        }
    }

    /**
     * Clears the previous cell's highlight first, unless it shows aCell's item too: the grid
     * measures rows with a hidden copy of them, and its cell and the shown one would otherwise
     * take the highlight from each other on every layout pass. aCell must not be null, and the
     * change is reported through setSelectedImage.
     */
    public void setSelectedCell(FractImageCell aCell) {
        if (selectedCell != null && selectedCell.getItem() != aCell.getItem()) {
            selectedCell.updateSelected(false);
        }
        selectedCell = aCell;
        selectedCell.updateSelected(true);
        setSelectedImage(selectedCell.getItem());
    }

    public void replaceItems(ObservableList<Coloring> value) {
        imageCellMap.clear();
        setItems(value);
    }

    /**
     * Rebuilds the cells through the skin, which must already be installed and be a GridViewSkin.
     */
    public void refresh() {
        ((GridViewSkin)getSkin()).updateGridViewItems();
    }
}
