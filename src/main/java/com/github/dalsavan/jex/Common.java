/*
 * Shared helpers for both extractors: whitespace skipping over a char range, trimming and
 * unquoting a raw value slice, reading a whole UTF-8 stream into a String, and compiling the
 * output-key-to-path map into the TrieNode tree that both parsers walk while they scan the JSON.
 */
package com.github.dalsavan.jex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Common {
    public static final int BUFFER_SIZE = 8192;

    /**
     * Starts at whichever of start and pos is larger and returns the first non-whitespace index
     * below end, or end when the rest is blank.
     */
    public static int skipWhitespace(char[] json, int start, int end, int pos) {
        for (pos = Math.max(start, pos); pos < end && Character.isWhitespace(json[pos]); pos++) {
        }
        return pos;
    }

    /**
     * Trims whitespace, then drops one pair of enclosing double quotes without unescaping, so the
     * slice "a\"b" with its quotes yields a\"b and 12 yields 12; a bare null comes back as the
     * text null.
     */
    public static String stripQuotes(char[] arr, int start, int end) {
        while (start < end && Character.isWhitespace(arr[start])) start++;
        while (end > start && Character.isWhitespace(arr[end - 1])) end--;

        int len = end - start;
        if (len == 4 && arr[start] == 'n' && arr[start + 1] == 'u' &&
                arr[start + 2] == 'l' && arr[start + 3] == 'l') {
            return "null";
        }

        if (len >= 2 && arr[start] == '"' && arr[end - 1] == '"') {
            return new String(arr, start + 1, len - 2);
        }

        return new String(arr, start, len);
    }

    /**
     * Decodes the stream as UTF-8 in BUFFER_SIZE chunks; closing the reader at the end also closes
     * the given stream.
     */
    public static String readInputStream(InputStream input) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            char[] buf = new char[BUFFER_SIZE];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        }

        return sb.toString();
    }

    /**
     * Keys of paths are output names and values are paths. An optional leading "$." is removed and
     * the rest is split on dots; a segment such as b[2] descends to the named child b and then to
     * its array child 2. For "$.a.b[2]" the output key lands on
     * root.children[a].children[b].arrayChildren[2], and entries with the same path share that
     * node. Only the first bracket pair of a segment is read, and a non-numeric index makes
     * parseInt throw NumberFormatException.
     */
    public static TrieNode buildTrieNode(Map<String, String> paths) {
        TrieNode root = new TrieNode();
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            String outKey = entry.getKey();
            String path = entry.getValue();
            if (path.startsWith("$.")) path = path.substring(2);
            String[] parts = path.split("\\.");
            TrieNode node = root;
            for (String part : parts) {
                String key = part;
                Integer idx = null;
                if (part.contains("[")) {
                    key = part.substring(0, part.indexOf("["));
                    idx = Integer.parseInt(part.substring(part.indexOf("[") + 1, part.indexOf("]")));
                }
                node = node.getChildren().computeIfAbsent(key, k -> new TrieNode());
                if (idx != null) {
                    node = node.getArrayChildren().computeIfAbsent(idx, k -> new TrieNode());
                }
            }
            node.getOutputKeys().add(outKey);
        }

        return root;
    }
}
