/*
 * Holds a flat array of width*height iteration values, together with the fractal parameters, min
 * and max values, thread count, progress listener and a computed flag. MatrixWorker reads these
 * package fields directly. getHash builds a SHA-256 hex digest from every fractal parameter plus
 * the grid size. Matrices with equal parameters and size therefore get the same hash, whatever
 * their values hold.
 */
package fractal;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Класс - матрица итераций фрактала
 */
public final class IterationMatrix {

    int width;
    int height;
    int threadCount;
    public int[] values;
    FractalParams fractal;
    ProcessState progressListener = null;
    public int minValue;
    public int maxValue;
    private String hashText = "";
    boolean computed = false;

    /**
     * Конструктор матрицы итераций
     * @param _FRACTAL
     * @param _WIDTH
     * @param _HEIGHT 
     */
    public IterationMatrix(FractalParams _FRACTAL, int _WIDTH, int _HEIGHT) {
        this.fractal = _FRACTAL;
        this.width = _WIDTH;
        this.height = _HEIGHT;
        this.values = new int[width * height];
        // -1 means no value range has been found yet, the same marker MatrixWorker uses.
        this.minValue = -1;
        this.maxValue = -1;
        this.threadCount = 1;
        computed = false;
    }

    /**
     * Преобразование массива байт в строку HEX-чисел
     * @param byte_data
     * @return 
     */
    private static String toHex(byte[] byte_data) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < byte_data.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255. For example, byte -1 gives "ff"
            // and byte 10 gives "a", which is padded to "0a" below.
            String hex = Integer.toHexString(0xff & byte_data[i]);
            if (hex.length() == 1) {
                result.append('0');
            }
            result.append(hex);
        }
        return result.toString();
    }

    /**
     * Подсчитать SHA-256 хэш
     */
    private void updateHash() {
        // Slash-separated text of every parameter. For example, default parameters at 800x600 give
        // "0.0/0.0/1.3/0/256/2.0/0/800/600". A null parameter field throws NullPointerException
        // here.
        String toHash = fractal.x.toString() + "/"
                + fractal.y.toString() + "/"
                + fractal.radius.toString() + "/"
                + Integer.valueOf(fractal.formulaType.id).toString() + "/"
                + fractal.iterations.toString() + "/"
                + fractal.bailoutRadius.toString() + "/"
                + fractal.smoothFactor.toString() + "/"
                + Integer.valueOf(width).toString() + "/"
                + Integer.valueOf(height).toString();
        try {
            MessageDigest msgDig = MessageDigest.getInstance("SHA-256");
            msgDig.update(toHash.getBytes());
            hashText = toHex(msgDig.digest());
        } catch (NoSuchAlgorithmException e) {
            hashText = "";
        }
    }

    /**
     * Получить подсчитанный хэш
     * @return 
     */
    public final String getHash() {
        // The hash is rebuilt on every call, so later changes to the shared FractalParams are
        // always reflected.
        updateHash();
        return hashText;
    }

}
