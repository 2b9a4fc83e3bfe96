/*
 * Unchecked exception built from a message, a String.format pattern with its arguments, or a
 * wrapped cause.
 */
package app.dallatia.impl;

public class MapException extends RuntimeException {
    public MapException(String message) {
        super(message);
    }

    public MapException(String format, Object... args) {
        super(String.format(format, args));
    }

    public MapException(Throwable cause) {
        super(cause);
    }
}
