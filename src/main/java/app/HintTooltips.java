/*
 * Builds rich JavaFX tooltips for settings controls and offers small UI helpers, plus a plain
 * holder for fractal parameters, an image and its position. installHint picks content by an
 * integer code from TooltipType and pulls text from the resource bundles and pictures from
 * classpath resources next to Main. It stacks them in a VBox with the hint_content style class and
 * installs a new Tooltip on the control. shortenTooltipDelay reaches into JavaFX tooltip internals
 * to replace the timer that decides when a tooltip appears. The instance fields share no state
 * with the static helpers and are set only through the constructors and setters.
 */
package app;

import java.lang.reflect.Field;

import fractal2.Circle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class HintTooltips {

    /**
     * Integer codes accepted by installHint; any other value installs no tooltip.
     */
    public static final class TooltipType {
        public static final int PALETTE_METHOD = 1;
        public static final int PALETTE_METHOD_SIMPLE = 2;
        public static final int PALETTE_METHOD_CIRCULAR = 3;
        public static final int ITERATIONS = 4;
        public static final int SMOOTH_GRADIENT = 5;
        public static final int MATRIX_RANGE = 6;
        public static final int ADD_COLOR = 7;
        public static final int Z2_IMAGE = 8;

        /**
         * All codes in declaration order, from PALETTE_METHOD at index 0 to Z2_IMAGE at index 7.
         */
        private static final int[] VALUES = {PALETTE_METHOD, PALETTE_METHOD_SIMPLE, PALETTE_METHOD_CIRCULAR,
                ITERATIONS, SMOOTH_GRADIENT, MATRIX_RANGE, ADD_COLOR, Z2_IMAGE};

        public static int[] values() {
            // Returns a copy, so a caller that sorts or overwrites the result cannot change
            // VALUES.
            return VALUES.clone();
        }
    }

    // Replaces the tooltip activation delay through reflection on JavaFX internals.
    public static void shortenTooltipDelay(Tooltip tooltip) {
        try {
            // Reads the tooltip's behavior object and then its activation timer. getDeclaredField
            // searches only the exact runtime class it is called on, so a failed lookup lands in
            // the catch, prints the trace and leaves the default delay in place.
            Field fieldBehavior = tooltip.getClass().getDeclaredField("BEHAVIOR");
            fieldBehavior.setAccessible(true);
            Object objBehavior = fieldBehavior.get(tooltip);

            Field fieldTimer = objBehavior.getClass().getDeclaredField("activationTimer");
            fieldTimer.setAccessible(true);
            Timeline objTimer = (Timeline) fieldTimer.get(objBehavior);

            // After the clear, the timeline holds a single key frame at 500 ms, so its run length
            // becomes half a second.
            objTimer.getKeyFrames().clear();
            objTimer.getKeyFrames().add(new KeyFrame(new Duration(500.0)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same caption styling as the inline caption labels in installHint; only the
     * smooth-gradient hint uses it.
     */
    private static Label createCaption(String aCaption) {
        Label lblCaption = new Label(aCaption);
        lblCaption.getStyleClass().add("caption");
        return lblCaption;
    }

    public static void installHint(Region aControl, int aTooltipValue) {
        // Any NullPointerException raised while building or installing the content is swallowed,
        // and the control is left without this hint.
        try {
            Node content;
            switch (aTooltipValue) {
                // The three palette codes share one hint that shows both the simple and the
                // circular method.
                case TooltipType.PALETTE_METHOD:
                case TooltipType.PALETTE_METHOD_SIMPLE:
                case TooltipType.PALETTE_METHOD_CIRCULAR:
                    // Caption labels get the caption style class, and the empty labels act as
                    // blank rows between sections.
                    Label lblCaption = new Label(ResourceManager.getBundle().getString("caption.paletteMethod"));
                    lblCaption.getStyleClass().add("caption");
                    content = new VBox(
                            new Label(ResourceManager.getHintsBundle().getString("paletteMethod")),

                            new Label(""),
                            lblCaption,

                            new Label(ResourceManager.getBundle().getString("caption.paletteMethod.simple")),
                            new ImageView(new Image(Main.class.getResourceAsStream("resources/hints/images/palette_method_simple.png"))),

                            new Label(""),
                            new Label(ResourceManager.getBundle().getString("caption.paletteMethod.circular")),
                            new ImageView(new Image(Main.class.getResourceAsStream("resources/hints/images/palette_method_circular.png"))));
                    break;

                case TooltipType.ITERATIONS:
                    // The iteration counts 256 and 1024 are fixed in the caption text, next to the
                    // iter256.png and iter1024.png pictures.
                    Label lblCaptionValue = new Label(ResourceManager.getBundle().getString("caption.iterations") + ": 256");
                    lblCaptionValue.getStyleClass().add("caption");

                    Label lblCaptionValue2 = new Label(ResourceManager.getBundle().getString("caption.iterations") + ": 1024");
                    lblCaptionValue2.getStyleClass().add("caption");
                    content = new VBox(
                            new Label(ResourceManager.getHintsBundle().getString("iterations")),

                            new Label(""),
                            lblCaptionValue,
                            new ImageView(new Image(Main.class.getResourceAsStream("resources/hints/images/iter256.png"))),

                            new Label(""),
                            lblCaptionValue2,
                            new ImageView(new Image(Main.class.getResourceAsStream("resources/hints/images/iter1024.png"))));
                    break;

                case TooltipType.SMOOTH_GRADIENT:
                    content = new VBox(
                            createCaption(ResourceManager.getHintsBundle().getString("off")),
                            new ImageView(new Image(Main.class.getResourceAsStream("resources/hints/images/smooth_gradient_off.png"))),

                            new Label(""),
                            createCaption(ResourceManager.getHintsBundle().getString("on")),
                            new ImageView(new Image(Main.class.getResourceAsStream("resources/hints/images/smooth_gradient_on.png"))));
                    break;

                case TooltipType.MATRIX_RANGE:
                    content = new VBox(
                            new Label(ResourceManager.getHintsBundle().getString("matrixRange")));
                    break;

                case TooltipType.ADD_COLOR:
                    content = new VBox(
                            new Label(ResourceManager.getHintsBundle().getString("addColor")));
                    break;

                case TooltipType.Z2_IMAGE:
                    // Shows only the picture, with no text.
                    Image image = new Image(Main.class.getResourceAsStream("resources/images/z2.png"));
                    ImageView ivImage = new ImageView(image);
                    content = new VBox(ivImage);
                    break;

                default:
                    // Unknown codes, for example 0 or 9, return before any tooltip is created.
                    return;
            }

            content.getStyleClass().add("hint_content");
            Tooltip tooltip = new Tooltip();
            tooltip.setGraphic(content);
            Tooltip.install(aControl, tooltip);
        } catch (NullPointerException e) {
            // Do nothing.
            return;
        }
    }

    /**
     * Tries whole-number parsing first, then falls back to decimal text rounded half up. For
     * example, "12" gives 12, "3.6" gives 4, "2.5" gives 3 and "abc" gives 0.
     */
    public static Integer parseInt(String aText) {
        try {
            return Integer.valueOf(aText);
        } catch (NumberFormatException e) {
            try {
                return (int) Math.round(Double.valueOf(aText));
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    /**
     * The given string becomes the button's graphic through a label with the icon style class, so
     * its look comes from the stylesheet.
     */
    public static void setButtonIcon(Button aButton, String aIconUnicodeValue) {
        Label label = new Label(aIconUnicodeValue);
        label.getStyleClass().add("icon");
        aButton.setGraphic(label);
    }

    /**
     * Instance state only; none of the static helpers read it.
     */
    private FractalParameters parameters = null;
    private Image image = null;
    private Circle imagePosition = null;

    public HintTooltips() {
        parameters = null;
    }

    public HintTooltips(FractalParameters aParams) {
        parameters = aParams;
    }

    public FractalParameters getParameters() {
        return parameters;
    }

    public void setParameters(FractalParameters parameters) {
        this.parameters = parameters;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Circle getImagePosition() {
        return imagePosition;
    }

    public void setImagePosition(Circle imagePosition) {
        this.imagePosition = imagePosition;
    }

}
