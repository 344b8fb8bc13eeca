/*
 * Exercises JsonStringExtractor.run on a String and on a UTF-8 InputStream, with one path or with
 * a map of named paths. Unlike the stream extractor, it is lenient: malformed or truncated input
 * yields null or the values found so far rather than an exception.
 */
package com.github.dalsavan.jex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonStringExtractorTest {
    /**
     * The "s" value holds an escaped quote, so the tests can check that string results keep their
     * escapes.
     */
    static final String JSON = "{\"a\": {\"b\": [10, 20, 30]}, \"s\": \"x\\\"y\", \"o\": {\"k\": [1, 2]}}";

    @Test
    void runOnString() throws IOException {
        assertEquals("30", JsonStringExtractor.run(JSON, "$.a.b[2]"));
        Map<String, String> result = JsonStringExtractor.run(JSON, Map.of("s", "s", "o", "$.o", "k", "o.k"));
        // The string value loses its outer quotes but keeps the backslash, and containers come
        // back as raw text.
        assertEquals(Map.of("s", "x\\\"y", "o", "{\"k\": [1, 2]}", "k", "[1, 2]"), result);
    }

    @Test
    void runOnUtf8Stream() throws IOException {
        byte[] bytes = "{\"名\": \"值é\", \"n\": [1]}".getBytes(StandardCharsets.UTF_8);
        // Non-ASCII keys and values must decode from the UTF-8 bytes unchanged.
        assertEquals("值é", JsonStringExtractor.run(new ByteArrayInputStream(bytes), "名"));
        assertEquals(Map.of("v", "值é", "n", "[1]"),
                JsonStringExtractor.run(new ByteArrayInputStream(bytes), Map.of("v", "$.名", "n", "n")));
    }

    @Test
    void missingPathIsNullAndSharedPathFillsEveryKey() throws IOException {
        Map<String, String> result = JsonStringExtractor.run(JSON,
                Map.of("x", "$.a.b[0]", "y", "a.b[0]", "z", "$.a.b[9]", "w", "nope"));
        assertEquals(4, result.size());
        assertEquals("10", result.get("x"));
        assertEquals("10", result.get("y"));
        assertNull(result.get("z"));
        assertNull(result.get("w"));
    }

    @Test
    void lenientOnUnquotedKeyAndUnclosedObject() throws IOException {
        // An unquoted key is not matched and gives null, where the stream extractor throws.
        assertNull(JsonStringExtractor.run("{a:1}", "a"));
        assertEquals("1", JsonStringExtractor.run("{\"a\":1", "a"));
        // The stray closing brace and the out-of-range index give null rather than an error.
        assertNull(JsonStringExtractor.run("{\"a\":[1}", "a[5]"));
    }

    @Test
    void skippedValuesDoNotHidePathsAfterThem() throws IOException {
        // These are the same nested-skipping cases as in the stream tests, so both extractors must
        // agree on them.
        String json = "{\"o\":{\"k\":\"}\",\"n\":{}},\"l\":[\"]\",[1],{\"q\":\"\\\"]\"}],\"s\":\"a\\\"}\",\"a\":5}";
        assertEquals("5", JsonStringExtractor.run(json, "a"));
        assertEquals("5", JsonStringExtractor.run("{\"l\":[[1,{\"x\":\"]\"}],\"\\\"\",{\"a\":5}]}", "l[2].a"));
    }
}
