/*
 * Unchecked exception whose five constructors each pass their arguments straight to
 * RuntimeException and add no state of their own. The last constructor lets callers turn off
 * suppression or stack-trace capture.
 */
package com.cysato.open.id.ui.exception;

/**
 * id 生成器 ui 操作权限不足时 , 需要抛出的异常
 */
public class IdUIPermException extends RuntimeException {

	public IdUIPermException() {
		super();
	}

	public IdUIPermException(final String msg) {
		super(msg);
	}

	public IdUIPermException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public IdUIPermException(final Throwable cause) {
		super(cause);
	}

	public IdUIPermException(final String message, final Throwable cause,
	                            final boolean enableSuppression,
	                            final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
