// Stand-in for the maker's org.cysato.util library, which can't be had: only the members the starters call.
package org.cysato.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils {

    /**
     * Reads the whole stream as UTF-8 text; the stream is left open.
     */
    public static String toString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
