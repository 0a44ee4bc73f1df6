/*
 * Computes escape-time iteration counts for a band of consecutive rows of an IterationMatrix. Each
 * pixel is mapped to a point c on the complex plane, and z is iterated from zero as z^2, z^3 or
 * z^4 plus c. Counts go into the worker's own results array together with the band's min and max.
 * At the end of run, the finished flag is set under the worker's lock and notifyAll is called,
 * which signals that those fields are complete. When the matrix has a progress listener, it is
 * polled for cancellation and given progress every 1000 points.
 */
package fractal;

/**
 * Класс вычислений итераций матрицы
 */
public final class MatrixWorker implements Runnable {

    private boolean finished = false;
    private IterationMatrix matrix;
    private double minReal, maxReal, minImag, maxImag;
    private int firstLine;
    int numberOfLines;
    int[] results;
    int minValue;
    int maxValue;

    /**
     * Конструктор класса вычислений итераций матрицы
     * @param matrix
     * @param firstLine
     * @param numberOfLines
     * @param _MIN_X
     * @param _MAX_X
     * @param _MIN_Y
     * @param _MAX_Y 
     */
    public MatrixWorker(IterationMatrix matrix, int firstLine, int numberOfLines, double _MIN_X, double _MAX_X, double _MIN_Y, double _MAX_Y) {
        this.minReal = _MIN_X;
        this.maxReal = _MAX_X;
        this.minImag = _MIN_Y;
        this.maxImag = _MAX_Y;
        this.firstLine = firstLine;
        this.numberOfLines = numberOfLines;
        this.matrix = matrix;
        // Holds only this band: numberOfLines rows of matrix.width values, so index 0 is pixel (0,
        // firstLine).
        this.results = new int[this.matrix.width * numberOfLines];
        // -1 means no escaped point has been seen yet.
        this.minValue = -1;
        this.maxValue = -1;
    }

    /**
     * Признак завершения вычислений
     * @return 
     */
    public final boolean isFinished() {
        boolean ret;
        // Reads the flag under the same lock that run uses to set it, so another thread sees the
        // final value.
        synchronized (this) {
            ret = finished;
        }
        return ret;
    }

    @Override
    public final void run() {
        // Dividing by width-1 maps x=0 to minReal and x=width-1 to maxReal. For example, -2..1
        // over 4 pixels gives a step of 1.0.
        final double STEP_X = (maxReal - minReal) / (matrix.width - 1);
        final double STEP_Y = (maxImag - minImag) / (matrix.height - 1);
        int pointsCnt = 0;
        rows:
        for (int y = firstLine; y < firstLine + numberOfLines; y++) {
            for (int x = 0; x < matrix.width; x++) {
                double cx = minReal + STEP_X * x; //преобразование x0 экранное -> x0 матема
                // Y is subtracted from maxImag because screen rows grow downward, so row 0 maps to
                // maxImag.
                double cy = maxImag - STEP_Y * y; //преобразование y0 экранное -> y0 матема
                int idx = (y - firstLine) * matrix.width + x;
                // Stays -1 for points that never pass the bailout within the iteration limit.
                int n = -1; //номер итерации
                // Comparing the squared magnitude with bailout squared avoids a square root. With
                // bailout 2.0 the test is |z|^2 > 4.
                double bailout2 = matrix.fractal.bailoutRadius * matrix.fractal.bailoutRadius;
                int iterations = matrix.fractal.iterations;
                int smoothFactor = matrix.fractal.smoothFactor;
                double[] z = {0.0, 0.0};
                double zx2 = 0.0;
                double zy2 = 0.0;
                switch (matrix.fractal.formulaType) {
                    case Z2: //S(i+1) = S(i)^2 + C
                        for (int i = 0; i < iterations; i++) {
                            zx2 = z[0] * z[0];
                            zy2 = z[1] * z[1];
                            double xtemp = zx2 - zy2 + cx;
                            z[1] = 2.0 * z[0] * z[1] + cy;
                            z[0] = xtemp;
                            // The test uses zx2 and zy2 from before this step's update, so n is
                            // the first index whose input z had already escaped. That input
                            // magnitude also feeds the smoothing below.
                            if ((zx2 + zy2) > bailout2) {
                                n = i;
                                break;
                            }
                        }
                        // Smoothing subtracts log2(log|z| / log R) from n and scales the result by
                        // smoothFactor. For example, n 5, |z|^2 16 and bailout2 4 give 5 - log2(2)
                        // = 4, which becomes 40 with factor 10. With factor 0 the raw n is kept.
                        if ((n > 0) && (smoothFactor > 0)) {
                            double smooth = n - (Math.log(0.5 * Math.log(zx2 + zy2)) - Math.log(0.5 * Math.log(bailout2))) / Math.log(2.0);
                            n = Math.round((float) smooth * smoothFactor);
                        }
                        //z[0] - real output value; z[1] - imaginary output value; zx2 + zy2 - output norma
                        break;
                    case Z3: //S(i+1) = S(i)^3 + C
                        for (int i = 0; i < iterations; i++) {
                            zx2 = z[0] * z[0];
                            zy2 = z[1] * z[1];
                            // The real part of z^3 is x^3-3xy^2 and the imaginary part is
                            // 3x^2y-y^3. xtemp holds the new real part so that the next line still
                            // reads the old z[0].
                            double xtemp = z[0] * z[0] * z[0] - 3.0 * z[0] * z[1] * z[1];
                            z[1] = 3.0 * z[0] * z[0] * z[1] - z[1] * z[1] * z[1];
                            z[0] = xtemp + cx;
                            z[1] = z[1] + cy;
                            if ((zx2 + zy2) > bailout2) {
                                n = i;
                                break;
                            }
                        }
                        if ((n > 0.0) && (smoothFactor > 0)) {
                            // Same smoothing as Z2, but with log base 3 to match the growth of
                            // z^3.
                            double smooth = n - (Math.log(0.5 * Math.log(zx2 + zy2)) - Math.log(0.5 * Math.log(bailout2))) / Math.log(3.0);
                            n = Math.round((float) smooth * smoothFactor);
                        }
                        break;
                    case Z4: //S(i+1) = S(i)^4 + C
                        for (int i = 0; i < iterations; i++) {
                            zx2 = z[0] * z[0];
                            zy2 = z[1] * z[1];
                            // The real part of z^4 is x^4-6x^2y^2+y^4 and the imaginary part is
                            // 4x^3y-4xy^3, both taken from the old z.
                            double xtemp = z[0] * z[0] * z[0] * z[0]
                                           - 6.0 * z[0] * z[0] * z[1] * z[1]
                                           + z[1] * z[1] * z[1] * z[1];
                            z[1] = 4.0 * z[0] * z[0] * z[0] * z[1] - 4.0 * z[0] * z[1] * z[1] * z[1];
                            z[0] = xtemp + cx;
                            z[1] = z[1] + cy;
                            if ((zx2 + zy2) > bailout2) {
                                n = i;
                                break;
                            }
                        }
                        if ((n > 0.0) && (smoothFactor > 0)) {
                            double smooth = n - (Math.log(0.5 * Math.log(zx2 + zy2)) - Math.log(0.5 * Math.log(bailout2))) / Math.log(4.0);
                            n = Math.round((float) smooth * smoothFactor);
                        }
                        break;
                    // Not reached for the three defined types. A null formulaType throws
                    // NullPointerException at the switch.
                    default:
                        break;
                }
                int result = n;
                results[idx] = result;
                // Non-escaping points (-1) are left out of the band's min and max.
                if (result != -1) {
                    if ((minValue == -1) || (result < minValue)) {
                        minValue = result;
                    }
                    if ((maxValue == -1) || (result > maxValue)) {
                        maxValue = result;
                    }
                }
                // Points are counted only when a listener is attached. Every 1000 points the
                // listener is checked for cancellation and then told how many points were done.
                if (matrix.progressListener != null) {
                    pointsCnt++;
                    if (pointsCnt >= 1000) {
                        // прерывание всего расчёта по запросу слушателя
                        if (matrix.progressListener.isCancelled()) {
                            // Leaves both loops. Rows not reached keep their initial 0 in results,
                            // and min and max cover only computed points, but finished is still
                            // set below.
                            break rows;
                        }
                        matrix.progressListener.advance(pointsCnt);
                        pointsCnt = 0;
                    }
                }
            }
        }
        // Setting finished under the lock and calling notifyAll wakes any thread waiting on this
        // worker.
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }

}
