/*
 * Exercises JsonStreamExtractor.run over UTF-8 byte streams, either with one path that returns one
 * string or with a map of keys to paths that returns a map of strings. Paths work with or without
 * the "$." prefix, and object or array values come back as their raw input text. The tests also
 * cover early stopping, strict errors and correct skipping of nested values.
 */
package com.github.dalsavan.jex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonStreamExtractorTest {
    static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void runOnePath() throws IOException {
        assertEquals("30", JsonStreamExtractor.run(stream("{\"a\":{\"b\":[10, 20, 30]}}"), "$.a.b[2]"));
    }

    @Test
    void runSeveralPaths() throws IOException {
        Map<String, String> result = JsonStreamExtractor.run(
                stream("{\"id\": 7, \"user\": {\"name\": \"Ann\", \"ok\": true}}"),
                Map.of("id", "$.id", "name", "user.name", "ok", "$.user.ok", "user", "user"));
        // The "user" entry keeps the input's own spacing, which shows that container values are
        // returned as the text they were read from.
        assertEquals(Map.of("id", "7", "name", "Ann", "ok", "true", "user", "{\"name\": \"Ann\", \"ok\": true}"), result);
    }

    @Test
    void missingPathIsNullAndSharedPathFillsEveryKey() throws IOException {
        Map<String, String> result = JsonStreamExtractor.run(stream("{\"a\":1,\"b\":{\"c\":[]}}"),
                Map.of("x", "$.a", "y", "a", "z", "$.b.c[0]", "w", "nope"));
        assertEquals(4, result.size());
        assertEquals("1", result.get("x"));
        assertEquals("1", result.get("y"));
        assertNull(result.get("z"));
        assertNull(result.get("w"));
    }

    @Test
    void stopsReadingOnceEveryPathHasAValue() throws IOException {
        // Each input turns malformed right after the requested value, so these pass only if
        // reading ends as soon as that value is complete.
        assertEquals("1", JsonStreamExtractor.run(stream("{\"a\":1, this is not json"), "a"));
        assertEquals("x", JsonStreamExtractor.run(stream("{\"a\":[\"x\" !!"), "a[0]"));
        // The "]" inside a string must not be taken as the end of the array.
        assertEquals("[1, {\"b\": \"]\"}]", JsonStreamExtractor.run(stream("{\"a\":[1, {\"b\": \"]\"}] !!"), "a"));
    }

    @Test
    void unquotedKeyOrEndInsideObjectThrows() {
        assertThrows(IOException.class, () -> JsonStreamExtractor.run(stream("{a:1}"), "a"));
        // A bare key is rejected, and so is input that ends inside the object before path b is
        // found.
        assertThrows(IOException.class, () -> JsonStreamExtractor.run(stream("{\"a\":1"), Map.of("a", "a", "b", "b")));
    }

    @Test
    void skippedValuesDoNotHidePathsAfterThem() throws IOException {
        // Braces, brackets and escaped quotes inside skipped strings and nested containers must
        // not upset depth tracking before a is reached.
        String json = "{\"o\":{\"k\":\"}\",\"n\":{}},\"l\":[\"]\",[1],{\"q\":\"\\\"]\"}],\"s\":\"a\\\"}\",\"a\":5}";
        assertEquals("5", JsonStreamExtractor.run(stream(json), "a"));
        // Index 2 is reached only if the nested array and the escaped-quote string are each
        // skipped as single elements.
        assertEquals("5", JsonStreamExtractor.run(stream("{\"l\":[[1,{\"x\":\"]\"}],\"\\\"\",{\"a\":5}]}"), "l[2].a"));
    }
}
