/*
 * Draggable marker for one color: a pentagon drawn on a canvas, with its tip on the x position of
 * its value in the parent. Mouse filters turn a horizontal drag past a small threshold into moves
 * that snap to whole pixels and stay inside the x range. Each move converts x back to a value and
 * reports it through onValueChange, and a click without a drag toggles selection through onSelect.
 * setXRange, setValueRange and setValue place the thumb from a value through valToX without
 * raising onValueChange.
 */
package ws.priridor.ui.controls;

import fractal.Color2;

import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public class ColorsSliderThumb extends Region {
    //==============================================================================================
    // Конфигурация
    //==============================================================================================

    public final static int MOVE_THRESHOLD = 5;

    public final static int WIDTH = 17;
    public final static int HEIGHT = 24;

    //==============================================================================================
    // Инициализация и свойства
    //==============================================================================================

    public ColorsSliderThumb() {
        canvas = new Canvas();

        getChildren().add(canvas);

        setPrefSize(WIDTH, HEIGHT);

        // Shifts the shape left by half its width, so its tip at local x 8.5 lands exactly on
        // layoutX; since valToX and dragging set layoutX to n + 0.5, the tip falls on a pixel
        // center.
        setTranslateX(-WIDTH / 2.0);

        final ColorsSliderThumb me = this;

        addEventFilter(MouseEvent.ANY, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Consuming in a filter stops each mouse event here: the canvas below and the
                // slider's handlers never see it, while the other filters on this node still run.
                mouseEvent.consume();
            }
        });

        addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Scene coordinates are stored, not local ones, because the thumb itself moves
                // during the drag and local coordinates would shift with it.
                mouseInitialX = mouseEvent.getSceneX();
                mouseInitialY = mouseEvent.getSceneY();
                initialLayoutX = me.getLayoutX();
                initialLayoutY = me.getLayoutY();

                isDragging = false;
            }
        });

        addEventFilter(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Only horizontal travel counts: with the press at scene x 100, a drag to 104
                // leaves the thumb still, and 105 starts moving it. Once started, the move goes on
                // until release, even if the mouse comes back.
                if (!isDragging && (Math.abs(mouseInitialX - mouseEvent.getSceneX()) >= MOVE_THRESHOLD)) {
                    isDragging = true;
                }

                if (isDragging) {
                    double newLayoutX = initialLayoutX + mouseEvent.getSceneX() - mouseInitialX;

                    if (newLayoutX < x1) {
                        newLayoutX = x1;
                    } else if (newLayoutX > x2) {
                        newLayoutX = x2;
                    }

                    // Snaps to a pixel center: a value clamped to 200 becomes 200.5, which xToVal
                    // maps back to value2.
                    newLayoutX = Math.round(newLayoutX) + 0.5;
                    me.setLayoutX(newLayoutX);
                    me.refreshValue();
                    // refreshValue records the old value and lets the listener accept or revert
                    // the new one; setValue then places the thumb again from whichever value
                    // remains.
                    me.setValue(value);
                }
            }
        });

        addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (isDragging) {
                    // The flag is cleared before refreshValue so its listener sees a finished move
                    // rather than a drag step.
                    isDragging = false;
                    me.refreshValue();
                } else {
                    // A press and release with less horizontal travel than the threshold counts as
                    // a click, which toggles selection and fires onSelect.
                    me.setSelected(!me.isSelected());
                }
            }
        });

        getStyleClass().add("colors_slider_thumb");
    }

    private Canvas canvas = null;

    private double value = 0.0; // текущее значение (цвета)
    private double oldValue = 0.0; // предыдущее значение (цвета)
    private Color2 color = null; // текущий цвет
    private double x1 = 0, x2 = 0;  // границы допустимых координат
    private double value1 = 0, value2 = 0;  // границы допустимых значений (цветов)
    private double mouseInitialX; // координаты мыши в момент нажатия
    private double mouseInitialY;
    private double initialLayoutX; // координаты ползунка в момент нажатия
    private double initialLayoutY;
    private boolean isDragging; // можно ли переносить ползунок
    private boolean isSelected = false;

    private Runnable onValueChange = null;
    private Runnable onSelect = null;

    //==============================================================================================
    // Размеры
    //==============================================================================================

    @Override
    public void resize(double aWidth, double aHeight) {
        super.resize(aWidth, aHeight);

        canvas.setLayoutX(0);
        canvas.setLayoutY(0);
        canvas.setWidth(aWidth);
        canvas.setHeight(aHeight);

        // drawThumb reads color, so setColor must have run before the first layout.
        drawThumb();
    }

    public void drawThumb() {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, WIDTH, HEIGHT);

        gc.setStroke(Color.BLACK);
        gc.setFill(Color.rgb(
                color.red.shortValue(),
                color.green.shortValue(),
                color.blue.shortValue()
        ));

        // Five points: the tip at top center, then down the left side, across the bottom and up
        // the right side. The half-pixel offsets put the 1 px stroke on pixel centers.
        double[] xPoints = {
                WIDTH / 2.0,
                0.5,
                0.5,
                WIDTH - 0.5,
                WIDTH - 0.5,
        };

        double[] yPoints = {
                0.5,
                ((double)WIDTH) / 2,
                HEIGHT - 0.5,
                HEIGHT - 0.5,
                ((double)WIDTH) / 2
        };

        gc.fillPolygon(xPoints, yPoints, 5);
        gc.strokePolygon(xPoints, yPoints, 5);
    }

    private double xToVal(double aX) {
        // An empty x range maps every x to 0 instead of dividing by zero.
        if ((x2 - x1) == 0) {
            return 0;
        }
        // aX is a pixel center, as valToX and dragging snap it, so its half pixel is taken off
        // first: x2 + 0.5 gives value2.
        return value1 + (value2 - value1) * (aX - 0.5 - x1) / (x2 - x1);
    }

    private double valToX(double aVal) {
        double result;
        if ((value2 - value1) == 0) {
            result = 0;
        } else {
            // Linear map. For example, with an x range of 0 to 200 and a value range of 0 to 1,
            // value 0.25 gives 50, which is rounded to 50.5; xToVal turns 50.5 back into 0.25.
            result = x1 + (x2 - x1) * (aVal - value1) / (value2 - value1);
        }
        result = Math.round(result) + 0.5;
        return result;
    }

    public void setOnSelect(Runnable onSelect) {
        this.onSelect = onSelect;
    }

    public void setSelected(boolean aSelected, boolean aRunOnSelect) {
        isSelected = aSelected;
        pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), isSelected);
        if (aRunOnSelect && (onSelect != null)) {
            onSelect.run();
        }
    }

    public void setSelected(boolean aSelected) {
        setSelected(aSelected, true);
    }

    public boolean isSelected() {
        return isSelected;
    }


    //==============================================================================================
    // Обновление значения
    //==============================================================================================

    private void refreshValue() {
        double newValue = xToVal(getLayoutX());
        // The previous value is kept so the listener can re-key its entry or put the thumb back
        // with setValue(getOldValue()).
        oldValue = value;
        value = newValue;
        if (onValueChange != null) {
            onValueChange.run();
        }
    }

    //==============================================================================================
    // Установка параметров
    //==============================================================================================

    public void setXRange(double aX1, double aX2) {
        if ((x1 != aX1) || (x2 != aX2)) {
            x1 = aX1;
            x2 = aX2;
            setLayoutX(valToX(value));
        }
    }

    public void setValueRange(double aValue1, double aValue2) {
        value1 = aValue1;
        value2 = aValue2;
    }

    public void setValue(double aValue) {
        // Raises no callback and leaves oldValue as it is, so a listener can call it to revert
        // without triggering itself again.
        value = aValue;
        setLayoutX(valToX(value));
    }

    public void setColor(Color2 aColor) {
        color = aColor;
        drawThumb();
    }

    public double getValue() {
        return value;
    }

    public double getOldValue() {
        return oldValue;
    }

    public Color2 getColor() {
        return color;
    }

    public boolean getIsDragging() {
        return isDragging;
    }

    public void setOnValueChange(Runnable onValueChange) {
        this.onValueChange = onValueChange;
    }
}
