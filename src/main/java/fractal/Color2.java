package fractal;

/**
 * Класс - цвет (название + красный + зеленый + голубой)
 */
public final class Color2 {

    public String name;
    public Short red, green, blue;
    
    public long id;
    public String dt, appGuid;

    /**
     * Конструктор цвета
     * @param _NAME
     * @param _RED
     * @param _GREEN
     * @param _BLUE
     */
    private Color2(String _NAME, Short _RED, Short _GREEN, Short _BLUE) {
        this.name = _NAME;
        this.red = _RED;
        this.green = _GREEN;
        this.blue = _BLUE;
        // -1 and empty strings are the starting values for every new color.
        this.id = -1;
        this.dt = "";
        this.appGuid = "";
    }
    
    /**
     * Конструктор цвета без названия
     * @param _RED
     * @param _GREEN
     * @param _BLUE 
     */
    public Color2(Short _RED, Short _GREEN, Short _BLUE) {
        this("", _RED, _GREEN, _BLUE);
    }
    
    /**
     * Конструктор цвета по умолчанию
     */
    public Color2() {
        this((short) 0, (short) 0, (short) 0);
    }

}
