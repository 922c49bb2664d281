// Stand-in for the maker's org.cysato.util library, which can't be had: only the members the starters call.
package org.cysato.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T parseObject(InputStream in, Class<T> type) throws IOException {
        return MAPPER.readValue(in, type);
    }
}
