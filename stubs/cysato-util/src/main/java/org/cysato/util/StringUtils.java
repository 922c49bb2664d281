// Stand-in for the maker's org.cysato.util library, which can't be had: only the members the starters call.
package org.cysato.util;

public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
