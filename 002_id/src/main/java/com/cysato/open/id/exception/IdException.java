package com.cysato.open.id.exception;

/**
 * Any failure of the id starter: configuration, validation or reading t_id.
 */
public class IdException extends RuntimeException {

    public IdException(String message) {
        super(message);
    }

    public IdException(String message, Throwable cause) {
        super(message, cause);
    }

    public IdException(Throwable cause) {
        super(cause);
    }

}
