/*
 * Horizontal control that places one draggable thumb per color at a position from 0 to 1, scaled
 * to the control's width. Colors and thumbs sit in two maps keyed by the same position. addColor
 * builds each thumb and wires its callbacks, which re-key both maps when the thumb reaches a free
 * position and snap it back when the position is taken. Drag steps raise onColorDrag, finished
 * moves raise onColorsChange then onOperation, and selecting a thumb clears the others and raises
 * onSelectionChange.
 */
package ws.priridor.ui.controls;

import fractal.Color2;

import java.util.Map;
import java.util.TreeMap;

import javafx.scene.layout.Region;

public class ColorsSlider extends Region {
    //==============================================================================================
    // Инициализация и установка свойств
    //==============================================================================================

    public ColorsSlider() {
        // TreeMap keeps entries ordered by position, so iteration and getColors run from left to
        // right.
        this.colors = new TreeMap<Double, Color2>();
        this.thumbs = new TreeMap<Double, ColorsSliderThumb>();
    }

    /**
     * colors and thumbs share the same keys. addColor, removeColor, setColors and moveColor always
     * change both maps together.
     */
    private TreeMap<Double, Color2> colors;
    private TreeMap<Double, ColorsSliderThumb> thumbs;
    private ColorsSliderThumb selectedThumb = null;
    private Runnable onColorsChange = null;
    private Runnable onOperation = null;
    private Runnable onColorDrag = null;
    private Runnable onSelectionChange = null;

    public void setOnColorsChange(Runnable onColorsChange) {
        this.onColorsChange = onColorsChange;
    }

    public void setOnOperation(Runnable onOperation) {
        this.onOperation = onOperation;
    }

    public void setOnColorDrag(Runnable onColorDrag) {
        this.onColorDrag = onColorDrag;
    }

    public void setOnSelectionChange(Runnable onSelectionChange) {
        this.onSelectionChange = onSelectionChange;
    }

    //==============================================================================================
    // Размеры
    //==============================================================================================

    @Override
    public void resize(double aWidth, double aHeight) {
        super.resize(aWidth, aHeight);
        // Thumbs made before the first layout got a width of 0; this gives them the real range,
        // and setXRange moves any thumb whose range changed to its position.
        fixThumbRanges();
    }

    private double xToVal(double aX) {
        return aX / getWidth();
    }

    private double valToX(double aVal) {
        return getWidth() * aVal;
    }

    private void fixThumbRanges() {
        for (Map.Entry<Double, ColorsSliderThumb> entry : thumbs.entrySet()) {
            ColorsSliderThumb thumb = entry.getValue();
            thumb.setXRange(0, getWidth());
        }
    }

    //==============================================================================================
    // Управление ползунками (селекшн)
    //==============================================================================================

    private void unselectThumbs(ColorsSliderThumb aSelectedThumb) {
        for (Map.Entry<Double, ColorsSliderThumb> entry : thumbs.entrySet()) {
            ColorsSliderThumb curThumb = entry.getValue();
            if (curThumb != aSelectedThumb) {
                // Passing false keeps the other thumbs from firing their onSelect, which would
                // each report a null selection to onSelectionChange.
                curThumb.setSelected(false, false);
            }
        }
    }

    private void onChangeSelection(ColorsSliderThumb aSelectedThumb) {
        selectedThumb = aSelectedThumb;
        if (onSelectionChange != null) {
            onSelectionChange.run();
        }
    }

    public ColorsSliderThumb getSelectedThumb() {
        return selectedThumb;
    }

    //==============================================================================================
    // Добавление цветов
    //==============================================================================================

    private void moveColor(Double aOldValue, Double aNewValue) {
        // Runs only when the target position is free: the color and thumb are taken out under the
        // old key and stored under the new one. If the target is taken, both maps stay unchanged.
        if (colors.get(aNewValue) == null) {
            colors.put(aNewValue, colors.remove(aOldValue));
            thumbs.put(aNewValue, thumbs.remove(aOldValue));
        }
    }

    public void setColors(TreeMap<Double, Color2> aColors) {
        for (Map.Entry<Double, Color2> entry : colors.entrySet()) {
            Double colorIdx = entry.getKey();
            ColorsSliderThumb thumb = thumbs.get(colorIdx);
            getChildren().remove(thumb);
        }
        thumbs.clear();
        colors.clear();

        for (Map.Entry<Double, Color2> entry : aColors.entrySet()) {
            Double colorIdx = entry.getKey();
            Color2 color = entry.getValue();
            // Each entry gets a fresh thumb through addColor; onColorsChange fires once after all
            // of them, not once per entry.
            addColor(colorIdx, color);
        }

        if (onColorsChange != null) {
            onColorsChange.run();
        }
    }

    public boolean addColor(Double aColorIdx, Color2 aColor) {
        // A position that already holds a color is refused with false, so one position never gets
        // two thumbs.
        if (colors.get(aColorIdx) == null) {
            colors.put(aColorIdx, aColor);

            ColorsSliderThumb thumb = new ColorsSliderThumb();
            thumb.setXRange(0, getWidth());
            // setValueRange must come before setValue, which maps the value to x through it.
            // Before the first layout the width is 0, so the thumb sits at x 0.5 until resize
            // gives it the real range.
            thumb.setValueRange(0, 1);
            thumb.setValue(aColorIdx);
            thumb.setColor(aColor);

            final ColorsSlider me = this;

            thumb.setOnValueChange(new Runnable() {
                @Override
                public void run() {
                    // The thumb's value has already changed here. Dragging onto another color's
                    // exact position finds that key taken, so the thumb returns to its old value.
                    // On release the value equals the last dragged one and its key holds this
                    // thumb's own color, so the else branch runs and changes nothing.
                    if (me.colors.get(thumb.getValue()) == null) {
                        me.moveColor(thumb.getOldValue(), thumb.getValue());
                    } else {
                        thumb.setValue(thumb.getOldValue());
                    }

                    // The thumb clears its dragging flag before its release update, so drag steps
                    // raise only onColorDrag and the release raises onColorsChange and
                    // onOperation.
                    if (thumb.getIsDragging()) {
                        if (me.onColorDrag != null) {
                            me.onColorDrag.run();
                        }
                    } else {
                        if (me.onColorsChange != null) {
                            me.onColorsChange.run();
                        }
                        if (me.onOperation != null) {
                            me.onOperation.run();
                        }
                    }
                }
            });

            thumb.setOnSelect(new Runnable() {
                @Override
                public void run() {
                    // The thumb's state is already toggled when this runs, so deselecting the
                    // current thumb reports null as the selection.
                    if (thumb.isSelected()) {
                        me.unselectThumbs(thumb);
                        me.onChangeSelection(thumb);
                    } else {
                        me.onChangeSelection(null);
                    }
                }
            });

            getChildren().add(thumb);
            thumbs.put(aColorIdx, thumb);

            return true;
        }
        return false;
    }

    public boolean removeColor(double aColorIdx) {
        // The double is boxed for the map lookups; removal raises none of the slider's callbacks,
        // unlike setColors.
        if (colors.get(aColorIdx) != null) {
            ColorsSliderThumb thumb = thumbs.remove(aColorIdx);
            colors.remove(aColorIdx);
            getChildren().remove(thumb);
            return true;
        }
        return false;
    }

    public boolean updateColor(Double aColorIdx, Color2 aColor) {
        if (colors.get(aColorIdx) != null) {
            // Only an existing position is updated; its thumb is redrawn with the new color and no
            // callback fires.
            colors.put(aColorIdx, aColor);

            ColorsSliderThumb thumb = thumbs.get(aColorIdx);
            thumb.setColor(aColor);

            return true;
        }
        return false;
    }

    public TreeMap<Double, Color2> getColors() {
        // Returns the map itself, not a copy, ordered by position.
        return colors;
    }
}
