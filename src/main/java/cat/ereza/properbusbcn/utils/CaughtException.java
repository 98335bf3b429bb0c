/*
 * Checked exception that carries a detail message and the throwable that caused it.
 */
package cat.ereza.properbusbcn.utils;

public class CaughtException extends Exception {

    public CaughtException(String detailedMessage, Throwable originalThrowable) {
        super(detailedMessage, originalThrowable);
    }

}
