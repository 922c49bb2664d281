/*
 * Unchecked exception whose constructors each pass their arguments unchanged to RuntimeException,
 * so methods that throw it need not declare it.
 */
package com.cysato.open.config.exception;

public class ConfigNoticeException extends RuntimeException {

    public ConfigNoticeException() {
    }

    public ConfigNoticeException(String message) {
        super(message);
    }

    public ConfigNoticeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigNoticeException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets the thrower turn off suppressed-exception recording or stack-trace capture.
     */
    public ConfigNoticeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
