package fractal2;

/**
 *
 * A circle given by its center and radius.
 * 
 */
public final class Circle {
    
    public Double centerX, centerY, radius;
    
    public Circle(Double aX, Double aY, Double aRadius) {
        centerX = aX;
        centerY = aY;
        radius = aRadius;
    }

    /**
     * 
     * Get deep copy
     * 
     * @return copy of circle
     */
    public final Circle copy() {
        // Double values are immutable, so sharing them keeps the copy independent.
        return new Circle(centerX, centerY, radius);
    }
}
