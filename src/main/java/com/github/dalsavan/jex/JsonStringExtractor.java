/*
 * Extracts selected values from JSON held fully in memory, given either as a String or as a stream
 * read whole. extract trims the text and calls parseJson, which scans an object or array within
 * the range [start, end) and hands each member or element to processValue; that finds the value's
 * end with findJsonValueEnd, stores the raw slice for outputs at that trie node, and recurses into
 * the same slice for deeper paths. Indexes travel back up, with bit 0x40000000 set once every
 * output key is filled so all levels return at once. Keys never matched end up null.
 */
package com.github.dalsavan.jex;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class JsonStringExtractor {
    public static Map<String, String> run(InputStream input, Map<String, String> paths) throws IOException {
        return extract(Common.readInputStream(input), paths);
    }

    public static String run(InputStream input, String path) throws IOException {
        return extract(Common.readInputStream(input), Map.of("_", path)).get("_");
    }

    public static Map<String, String> run(String str, Map<String, String> paths) throws IOException {
        return extract(str, paths);
    }

    public static String run(String str, String path) throws IOException {
        return extract(str, Map.of("_", path)).get("_");
    }

    /**
     * totalPaths counts output keys; once result holds that many entries, scanning stops.
     */
    private static Map<String, String> extract(String json, Map<String, String> paths) {
        TrieNode root = Common.buildTrieNode(paths);
        Map<String, String> result = new HashMap<>();
        int totalPaths = paths.size();

        char[] chars = json.trim().toCharArray();
        parseJson(chars, 0, chars.length, 0, root, result, totalPaths);

        for (String outKey : paths.keySet()) {
            result.putIfAbsent(outKey, null);
        }

        return result;
    }

    /**
     * Returns true only when all output keys are filled, and false when the container closed or
     * the range ran out; a value that is neither object nor array yields false at once.
     */
    private static boolean parseJson(char[] json, int start, int end, int pos, TrieNode trie,
                                     Map<String, String> result, int totalPaths) {
        if (result.size() >= totalPaths) return true;
        pos = Common.skipWhitespace(json, start, end, pos);
        if (pos >= end) return false;

        char ch = json[pos];
        if (ch == '{') {
            // object
            pos++;
            while (result.size() < totalPaths) {
                pos = Common.skipWhitespace(json, start, end, pos);
                if (pos >= end || json[pos] == '}') return false;

                // A member must start with a quote; any other character is stepped over by the
                // else branch.
                if (json[pos] == '"') {
                    // key
                    int keyStart = ++pos;
                    boolean escape = false;
                    String key = null;
                    for (; pos < end; pos++) {
                        char c = json[pos];
                        if (escape) escape = false;
                        else if (c == '\\') escape = true;
                        else if (c == '"') {
                            key = new String(json, keyStart, pos - keyStart);
                            break;
                        }
                    }

                    // value
                    pos++;
                    pos = Common.skipWhitespace(json, start, end, pos);
                    if (pos < end && json[pos] == ':') pos++;
                    pos = Common.skipWhitespace(json, start, end, pos);

                    int valueStart = pos;
                    TrieNode child = trie.getChildren().get(key);
                    int ret = processValue(json, start, end, valueStart, child, result, totalPaths);
                    // Bit 0x40000000 in ret means all outputs are filled; otherwise ret is the
                    // index just after the value.
                    if ((ret & 0x40000000) != 0) return true;
                    pos = ret;
                    pos = Common.skipWhitespace(json, start, end, pos);
                    if (pos < end && json[pos] == ',') pos++;
                } else pos++;
            }
            // Reached only when the loop condition fails, that is, when every output key is
            // filled.
            return true;
        } else if (ch == '[') {
            pos++;
            // array
            int arrIdx = 0;
            while (result.size() < totalPaths) {
                pos = Common.skipWhitespace(json, start, end, pos);
                if (pos >= end || json[pos] == ']') return false;

                // value
                int valueStart = pos;
                // arrIdx counts elements and is matched against the array children, so c[0]
                // selects the first element.
                TrieNode child = trie.getArrayChildren().get(arrIdx);
                int ret = processValue(json, start, end, valueStart, child, result, totalPaths);
                if ((ret & 0x40000000) != 0) return true;
                pos = ret;
                pos = Common.skipWhitespace(json, start, end, pos);
                if (pos < end && json[pos] == ',') pos++;
                // A stray '}' ends no value, so step over it or the loop would stay on it.
                else if (pos == valueStart) pos++;
                arrIdx++;
            }
            return true;
        }

        return false;
    }

    /**
     * Stores the value slice for each output ending at child, then recurses into that slice so
     * deeper paths are found too. Containers are stored as their full text with brackets, strings
     * without their outer quotes and with escapes left as written. Returns the end index, OR-ed
     * with 0x40000000 when all outputs are filled.
     */
    private static int processValue(char[] json, int start, int end, int valueStart, TrieNode child,
                                    Map<String, String> result, int totalPaths) {
        int valueEnd = findJsonValueEnd(json, start, end, valueStart);
        if (child != null) {
            if (!child.getOutputKeys().isEmpty()) {
                for (String outKey : child.getOutputKeys()) {
                    result.put(outKey, Common.stripQuotes(json, valueStart, valueEnd));
                }

                if (result.size() >= totalPaths) {
                    return valueEnd | 0x40000000;
                }
            }

            // For a scalar slice parseJson returns false immediately, so this recursion only
            // matters for objects and arrays.
            if (parseJson(json, valueStart, valueEnd, valueStart, child, result, totalPaths)) {
                return valueEnd | 0x40000000;
            }
        }

        return valueEnd;
    }

    /**
     * Returns the index just past the value that begins at or after i, or end if the value runs
     * unclosed. For {"a":[1,2]} the brace count reaches 0 at the final '}' and the index after it
     * is returned; strings end after their closing quote, and numbers or literals at the first
     * whitespace, ',', '}' or ']'.
     */
    private static int findJsonValueEnd(char[] json, int start, int end, int i) {
        while (i < end && Character.isWhitespace(json[i])) i++;
        if (i >= end) return i;
        char ch = json[i];
        // Only braces are counted, outside strings; the escape flag skips the character after a
        // backslash so that \" does not toggle the string state.
        if (ch == '{') {
            int brace = 1;
            boolean inStr = false, escape = false;
            for (int j = i + 1; j < end; j++) {
                char c = json[j];
                if (escape) escape = false;
                else if (c == '\\') escape = true;
                else if (c == '"') inStr = !inStr;
                else if (!inStr) {
                    if (c == '{') brace++;
                    else if (c == '}') brace--;
                    if (brace == 0) return j + 1;
                }
            }
            return end;
        } else if (ch == '[') {
            int bracket = 1;
            boolean inStr = false, escape = false;
            for (int j = i + 1; j < end; j++) {
                char c = json[j];
                if (escape) escape = false;
                else if (c == '\\') escape = true;
                else if (c == '"') inStr = !inStr;
                else if (!inStr) {
                    if (c == '[') bracket++;
                    else if (c == ']') bracket--;
                    if (bracket == 0) return j + 1;
                }
            }
            return end;
        } else if (ch == '"') {
            boolean escape = false;
            for (int j = i + 1; j < end; j++) {
                char c = json[j];
                if (escape) escape = false;
                else if (c == '\\') escape = true;
                else if (c == '"') return j + 1;
            }
            return end;
        } else {
            // number/literal
            int j = i;
            while (j < end && !Character.isWhitespace(json[j]) && ",}]".indexOf(json[j]) == -1) j++;
            return j;
        }
    }
}
