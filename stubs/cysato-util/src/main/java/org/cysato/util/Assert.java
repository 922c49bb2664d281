// Stand-in for the maker's org.cysato.util library, which can't be had: only the members the starters call.
package org.cysato.util;

import org.cysato.util.exception.NoticeException;

public class Assert {

    /**
     * Throws a NoticeException with the given message when the text is null or blank.
     */
    public static void assertNotBlank(String text, String message) {
        if (StringUtils.isBlank(text)) {
            throw new NoticeException(message);
        }
    }
}
