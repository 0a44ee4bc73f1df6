/*
 * Shows an image inside a region that maps pixels to a plane of units, with zoom by scroll wheel
 * and pan by dragging. The circle position is the visible area, its radius covering half the
 * field's lesser side; imagePosition places the image in the same units. Scroll and drag call
 * setPosition and then checkPositions, which turns both circles into the image view's pixel
 * layout, size and clip. Handlers do nothing until an image is set, and layout waits until both
 * circles are set.
 */
package ws.priridor.ui.controls;

import fractal2.Circle;

import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

public class MainField extends Region {

    private static final double BASE_MAGNIFICATION_FACTOR = 1.2;
    /**
     * Last pointer position in field pixels, set on press and moved to the current point after
     * each drag event, so each drag step pans only by the movement since the previous event.
     */
    private Double mouseInitialX;
    private Double mouseInitialY;
    private boolean isDragging = false;
    /** The position of the field. */
    private Circle position;
    /** The position of the image. */
    private Circle imagePosition;
    /** Image being displayed. */
    private ImageView ivPicture = new ImageView();
    /**
     * Optional callbacks, null when unset: onChangePosition runs from setPosition when its flag is
     * true, onOperation after each zoom and on mouse release, but not during drag steps.
     */
    public Runnable onChangePosition;
    public Runnable onOperation;

    public MainField() {
        super();
        this.getChildren().add(ivPicture);
        ivPicture.setFitWidth(300);
        ivPicture.setFitHeight(300);
        ivPicture.setImage(null);

        this.getStyleClass().add("fractal_field");
        // Kept because inside the anonymous handlers below, this means the handler, not the field.
        final MainField me = this;
        // Filters run in the capture phase, so the field handles these events before its image
        // view child.
        this.addEventFilter(ScrollEvent.SCROLL, new EventHandler<ScrollEvent>() {
            @Override
            public void handle(ScrollEvent event) {
                if (ivPicture.getImage() == null) {
                    return;
                }
                // Scrolling up shrinks the radius and scrolling down grows it, by 1.2 for each 40 of
                // deltaY. For example, deltaY 40 gives 1/1.2 ≈ 0.83, deltaY -40 gives 1.2 and 0 gives 1.
                Double magFactor = Math.pow(BASE_MAGNIFICATION_FACTOR, -event.getDeltaY() / 40);
                // Clamps the zoom so the new radius lands exactly on the 5.4e-14 floor: the factor
                // becomes 5.4e-14 / radius.
                if (me.position.radius * magFactor < 5.4e-14) {
                    magFactor = magFactor * 5.4e-14 / (me.position.radius * magFactor);
                }
                Double mouseX = event.getX();
                Double mouseY = event.getY();
                Double fieldLesserSideLength = me.getWidth() > me.getHeight()? me.getHeight() : me.getWidth();
                // Units per pixel. With a 400 by 300 field and radius 1.5, upp is 3 / 300 = 0.01.
                Double upp = 2 * me.position.radius / fieldLesserSideLength;

                Double fieldCenterX = me.getWidth() / 2;
                Double fieldCenterY = me.getHeight() / 2;

                // Pointer in units, y flipped since screen y grows downward. With the numbers
                // above and the pointer at (300, 150), mouseX_u is centerX + 1 and mouseY_u is
                // centerY.
                Double mouseX_u = me.position.centerX - (fieldCenterX - mouseX) * upp;
                Double mouseY_u = me.position.centerY + (fieldCenterY - mouseY) * upp;

                Double deltaX_u = me.position.centerX - mouseX_u;
                Double deltaY_u = me.position.centerY - mouseY_u;

                // Scaling the center's offset from the pointer by the radius factor keeps the
                // point under the pointer fixed. With offset -1 and factor 1.2, the new center
                // lies 1.2 units left of the pointer.
                Double deltaX2_u = deltaX_u * magFactor;
                Double deltaY2_u = deltaY_u * magFactor;


                // setPosition clamps the radius and fires onChangePosition; checkPositions then
                // moves the image to match.
                me.setPosition(new Circle(mouseX_u + deltaX2_u, mouseY_u + deltaY2_u, me.position.radius * magFactor));

                me.checkPositions();
                if (me.onOperation != null) {
                    me.onOperation.run();
                }
            }
        });


        this.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (ivPicture.getImage() == null) {
                    return;
                }
                mouseInitialX = event.getX();
                mouseInitialY = event.getY();
                me.isDragging = true;
                System.out.println("MOUSE_PRESSED: " + mouseInitialX + ":" + mouseInitialY);
            }
        });
        this.addEventFilter(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (ivPicture.getImage() == null) {
                    return;
                }
                Double mouseX = event.getX();
                Double mouseY = event.getY();
                Double fieldLesserSideLength = me.getWidth() > me.getHeight()? me.getHeight() : me.getWidth();
                Double upp = 2 * me.position.radius / fieldLesserSideLength;

                Double deltaX = mouseX - mouseInitialX;
                Double deltaY = mouseY - mouseInitialY;

                // Pixels become units, y negated. The center moves opposite to the pointer, so
                // content follows the drag: 10 pixels right at upp 0.01 lowers centerX by 0.1.
                Double deltaX_u = deltaX * upp;
                Double deltaY_u = - deltaY * upp;

                mouseInitialX = mouseX;
                mouseInitialY = mouseY;
                me.setPosition(new Circle(me.position.centerX - deltaX_u, me.position.centerY - deltaY_u, me.position.radius));
                me.checkPositions();
            }
        });
        this.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (ivPicture.getImage() == null) {
                    return;
                }
                me.isDragging = false;
                if (me.onOperation != null) {
                    me.onOperation.run();
                }
            }
        });
    }


    /**
     * Width and height feed upp and the field center, so the image is laid out again on each
     * resize.
     */
    @Override
    public void resize(double aWidth, double aHeight) {
        super.resize(aWidth, aHeight);
        this.checkPositions();
    }

    /**
     * Copies values into its own Circle, created on first use, so later changes to aPosition do
     * not move the view; getPosition returns that internal object. Radii below 5.4e-14 are raised
     * to it.
     */
    public void setPosition(Circle aPosition, boolean aRunEvent) {
        if (position == null) {
            position = new Circle(0.0, 0.0, 0.0);
        }
        position.centerX = aPosition.centerX;
        position.centerY = aPosition.centerY;
        position.radius = aPosition.radius;
        if (position.radius < 5.4e-14) {
            position.radius = 5.4e-14;
        }
        if ((onChangePosition != null) && (aRunEvent)) {
            onChangePosition.run();
        }
    }

    public void setPosition(Circle aPosition) {
        setPosition(aPosition, true);
    }
    public Circle getPosition() {
        return position;
    }
    public void setOnChangePosition(Runnable onChangePosition) {
        this.onChangePosition = onChangePosition;
    }
    public void setOnOperation(Runnable onOperation) {
        this.onOperation = onOperation;
    }


    public float getFieldWidth() {
        return 0;
    }
    public float getFieldHeight() {
        return 0;
    }


    /**
     * Resets the fit size to 300 by 300; checkPositions replaces it only when both circles are
     * set.
     */
    private void setImage(Image aImage, boolean aCheckPositions) {
        ivPicture.setImage(aImage);
        ivPicture.setFitWidth(300);
        ivPicture.setFitHeight(300);

        if (aCheckPositions) {
            checkPositions();
        }

    }
    public Image getImage() {
        return ivPicture.getImage();
    }
    public void setImage(Image aImage) {
        setImage(aImage, true);
    }

    /**
     * Copies values like setPosition, but fires no callback and has no radius floor.
     */
    private void setImagePosition(Circle aPosition, boolean aCheckPositions) {
        if (imagePosition == null) {
            imagePosition = new Circle(0.0, 0.0, 0.0);
        }
        imagePosition.centerX = aPosition.centerX;
        imagePosition.centerY = aPosition.centerY;
        imagePosition.radius = aPosition.radius;
        if (aCheckPositions) {
            checkPositions();
        }
    }
    public void setImagePosition(Circle aPosition) {
        setImagePosition(aPosition, true);
    }
    public Circle getImagePosition() {
        return imagePosition;
    }

    public void checkPositions() {
        if (position == null) {
            return;
        }
        if (imagePosition == null) {
            return;
        }
        System.out.println("Check positions");

        if (ivPicture.getImage() == null) {
            return;
        }
        Double picAR = ivPicture.getImage().getWidth() / ivPicture.getImage().getHeight();

        // scale, that depends on the side length
        // Units Per Pixel
        Double fieldLesserSideLength = this.getWidth() > this.getHeight()? this.getHeight() : this.getWidth();
        Double upp = 2 * position.radius / fieldLesserSideLength;

        Double fieldCenterX = this.getWidth() / 2;
        Double fieldCenterY = this.getHeight() / 2;

        Double dX_u = imagePosition.centerX - position.centerX;
        Double dY_u = imagePosition.centerY - position.centerY;

        // Image center in pixels: the unit offset from the view center divided by upp, y flipped.
        Double picCenterX = fieldCenterX + dX_u / upp;
        Double picCenterY = fieldCenterY - dY_u / upp;
        Double picR = imagePosition.radius / upp;
        Double picRX = picAR > 1? picR * picAR : picR;
        // imagePosition.radius maps to half the image's shorter side, the longer side stretched by
        // the aspect ratio: a 400 by 200 image with picR 100 gets picRX 200 and picRY 100.
        Double picRY = picAR > 1? picR : picR / picAR;

        Double picLeftX =  picCenterX - picRX;
        Double picTopY =  picCenterY - picRY;
        Double picWidth =  2 * picRX;
        Double picHeight =  2 * picRY;

        ivPicture.setLayoutX(picLeftX);
        ivPicture.setLayoutY(picTopY);
        ivPicture.setPreserveRatio(true);
        ivPicture.setFitWidth(picWidth);
        ivPicture.setFitHeight(picHeight);
        //Image Clipping to this MainField
        Rectangle clip = new Rectangle(this.getWidth(), this.getHeight());
        // The clip uses the image view's local coordinates, so shifting it by minus the image's
        // top-left covers the field's bounds and hides image parts outside the field.
        clip.setLayoutX(-picLeftX);
        clip.setLayoutY(-picTopY);
        ivPicture.setClip(clip);
    }

    public void resetScale() {
    }
}
