/*
 * Groups the settings for colouring a fractal: the fractal parameters, a palette, the way the
 * palette is applied, and the range of matrix values mapped onto it. It also has record fields
 * (id, guid, name, date, app guid), which start as -1 or empty strings. The nested enum converts
 * stored numeric ids back to palette methods.
 */
package fractal;

/**
 * Класс - параметры окрашивания фрактала
 */
public final class Coloring {

    public FractalParams fractal;
    public Palette palette;
    public PaletteMethod paletteMethod;
    public Integer minMatrixValue;
    public Integer maxMatrixValue;

    public long id;
    public String guid;
    public String name;
    public String dt, appGuid;

    /**
     * Перечисление - способы раскрашивания палитрой
     */
    public static enum PaletteMethod {

        SIMPLE(0, "simple"),
        CIRCULAR(1, "circular"),
        FULL_INTERPOLATION(2, "full_interpolation");
        public final int id;
        private final String caption;

        private PaletteMethod(int _ID, String _CAPTION) {
            this.id = _ID;
            this.caption = _CAPTION;
        }

        /**
         * Checks each constant in turn. An id with no match, such as 7, returns SIMPLE rather than
         * null.
         */
        public static PaletteMethod fromId(int _ID) {
            PaletteMethod ret = SIMPLE;
            for (PaletteMethod item : PaletteMethod.values().clone()) {
                if (item.id == _ID) {
                    ret = item;
                    break;
                }
            }
            return ret;
        }

    }

    /**
     * Конструктор параметров окрашивания
     * @param _FRACTAL
     * @param _PALETTE
     * @param _PALETTE_METHOD
     * @param _MIN_MATRIX_VALUE
     * @param _MAX_MATRIX_VALUE
     */
    public Coloring(FractalParams _FRACTAL, Palette _PALETTE, PaletteMethod _PALETTE_METHOD, Integer _MIN_MATRIX_VALUE, Integer _MAX_MATRIX_VALUE) {
        this.fractal = _FRACTAL;
        this.palette = _PALETTE;
        this.paletteMethod = _PALETTE_METHOD;
        this.minMatrixValue = _MIN_MATRIX_VALUE;
        this.maxMatrixValue = _MAX_MATRIX_VALUE;
        // Id -1 and empty strings are the starting values until these record fields are assigned.
        this.id = -1;
        this.guid = "";
        this.name = "";
        this.dt = "";
        this.appGuid = "";
    }

    /**
     * Конструктор параметров окрашивания по умолчанию
     */
    public Coloring() {
        // The defaults leave fractal and palette null, use CIRCULAR, and map matrix values 0 to 1.
        this(null, null, PaletteMethod.CIRCULAR, 0, 1);
    }

    /**
     * Returns an empty string in place of null, because the public name field can be set to null.
     */
    public final String getName() {
        return (name == null) ? "" : name;
    }

}
