/*
 * Unchecked exception with the same five constructors as RuntimeException, each passing its
 * arguments on unchanged, so no throws clause is needed where it is raised.
 */
package com.cysato.open.config.exception;

public class ConfigPermissionException extends RuntimeException {

    public ConfigPermissionException() {
    }

    public ConfigPermissionException(String message) {
        super(message);
    }

    public ConfigPermissionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigPermissionException(Throwable cause) {
        super(cause);
    }

    /**
     * enableSuppression and writableStackTrace control suppressed-exception recording and
     * stack-trace capture.
     */
    public ConfigPermissionException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
