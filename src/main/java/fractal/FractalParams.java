package fractal;

/**
 * Класс - параметры фрактала простой формулы
 */
public final class FractalParams {

    public Double x, y, radius;
    public FormulaType formulaType; //степень
    public Integer iterations; //количество итераций
    public Double bailoutRadius; //радиус «убегания»
    public Integer smoothFactor; //множитель гладкости
    
    public long id;
    public String guid, dt, appGuid;

    /**
     * Перечисление - типы формул
     */
    public static enum FormulaType {

        Z2(0), Z3(1), Z4(2);
        public final int id;

        public static FormulaType[] copyValues() {
            return FormulaType.values().clone();
        }

        private FormulaType(int _ID) {
            this.id = _ID;
        }

        /**
         * Falls back to Z2 when no constant has the given id, so an unknown value never yields
         * null.
         */
        public static FormulaType fromId(int _ID) {
            FormulaType ret = Z2;
            for (FormulaType item : FormulaType.copyValues()) {
                if (item.id == _ID) {
                    ret = item;
                    break;
                }
            }
            return ret;
        }

    }

    /**
     * Конструктор параметров фрактала - простой формулы
     * @param _X
     * @param _Y
     * @param _RADIUS
     * @param _FORMULA_TYPE
     * @param _ITERATIONS
     * @param _BAILOUT_RADIUS
     * @param _SMOOTH_FACTOR 
     */
    public FractalParams(Double _X, Double _Y, Double _RADIUS, FormulaType _FORMULA_TYPE, Integer _ITERATIONS, Double _BAILOUT_RADIUS, Integer _SMOOTH_FACTOR) {
        this.x = _X;
        this.y = _Y;
        this.radius = _RADIUS;
        this.formulaType = _FORMULA_TYPE;
        this.iterations = _ITERATIONS;
        this.bailoutRadius = _BAILOUT_RADIUS;
        this.smoothFactor = _SMOOTH_FACTOR;
        this.id = -1;
        this.guid = "";
        this.dt = "";
        this.appGuid = "";
    }

    /**
     * Конструктор по умолчанию
     */
    public FractalParams() {
        this(0.0, 0.0, 1.3, FormulaType.Z2, 256, 2.0, 0);
    }

}
