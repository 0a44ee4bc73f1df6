/*
 * Checked application exception, with or without a message text.
 */
package app.db;

/**
 * Проверяемое исключение приложения
 */
public final class FractalException extends Exception {

    public FractalException() {
    }

    public FractalException(String _MESSAGE) {
        super(_MESSAGE);
    }

}
