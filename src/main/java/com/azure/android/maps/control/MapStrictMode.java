package com.azure.android.maps.control;

import app.dallatia.impl.MapException;

import com.azure.android.core.logging.ClientLogger;

/**
 * Implements "strict mode" for map controls. This mode is useful for flagging poor usage of the
 * map and its subsystems. It can be enabled globally but by default is disabled.
 */
public final class MapStrictMode {
    /**
     * Is map strict mode enabled?
     */
    private static volatile boolean strictModeEnabled;

    /**
     * Set whether map strict mode is enabled.
     *
     * @param strictModeEnabled Enabled state.
     */
    public static synchronized void setStrictModeEnabled(boolean strictModeEnabled) {
        // The flag is volatile, so violation() sees the latest value without taking the lock.
        MapStrictMode.strictModeEnabled = strictModeEnabled;
    }

    /**
     * Handle a strict-mode violation.
     *
     * @param logger    Client logger for the location of the violation.
     * @param exception The strict-mode exception.
     */
    public static void violation(ClientLogger logger, MapException exception) {
        // Always logs. It throws only when strict mode is on, and otherwise the caller carries on.
        logger.logThrowableAsWarning(exception);

        if (strictModeEnabled) {
            // Rethrown without a throws clause, which only compiles because MapException is
            // unchecked.
            throw exception;
        }
    }

    /**
     * Handle a strict-mode violation.
     *
     * @param logger  Client logger for the location of the violation.
     * @param message The violation message.
     */
    public static void violation(ClientLogger logger, String message) {
        logger.warning(message);

        if (strictModeEnabled) {
            throw new MapException(message);
        }
    }

    /**
     * Handle a strict-mode violation.
     *
     * @param logger  Client logger for the location of the violation.
     * @param message The violation message.
     * @param context Context for the message.
     */
    public static void violation(ClientLogger logger, String message, Object... context) {
        // The same message and context go to both the log and the exception.
        logger.warning(message, context);

        if (strictModeEnabled) {
            throw new MapException(message, context);
        }
    }

    /**
     * Handle a strict-mode violation.
     *
     * @param logger    Client logger for the location of the violation.
     * @param exception The exception that caused the violation.
     */
    public static void violation(ClientLogger logger, Throwable exception) {
        logger.logThrowableAsWarning(exception);

        if (strictModeEnabled) {
            // Wrapped so that callers always receive a MapException, whatever the cause.
            throw new MapException(exception);
        }
    }
}
