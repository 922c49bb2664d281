// Stand-in for the maker's org.cysato.util library, which can't be had: only the members the starters call.
package org.cysato.util.exception;

/**
 * A message meant for the user, not a failure of the program.
 */
public class NoticeException extends RuntimeException {

    public NoticeException(String message) {
        super(message);
    }
}
