/*
 * Pulls selected values out of JSON read from a UTF-8 stream without holding the whole text. run
 * builds the path trie, skips leading whitespace and hands the first character to streamParseJson,
 * which walks objects and arrays and passes each value with its trie node, or null where no path
 * leads, to streamParseJsonValue; that records the value, recurses into a container, or delegates
 * to skipJsonValue. Value readers return the character that follows the value so the container
 * loop can see ',' or its closing bracket, and -2 once every output key has a value, which unwinds
 * every level and stops reading. Keys never found map to null.
 */
package com.github.dalsavan.jex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class JsonStreamExtractor {
    /**
     * Single-path form: the path is stored under the output key _ and its value, or null, is
     * returned.
     */
    public static String run(InputStream input, String path) throws IOException {
        Map<String, String> result = run(input, Map.of("_", path));
        return result.get("_");
    }

    /**
     * totalPaths counts output keys rather than distinct paths, because result is keyed by output
     * key; reaching that size is the stop signal checked at every level.
     */
    public static Map<String, String> run(InputStream input, Map<String, String> paths) throws IOException {
        TrieNode root = Common.buildTrieNode(paths);
        Map<String, String> result = new HashMap<>();
        int totalPaths = paths.size();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8), Common.BUFFER_SIZE)) {
            // 跳过空白，找到JSON顶级节点
            int c;
            do {
                c = reader.read();
            } while (c != -1 && Character.isWhitespace(c));

            // An empty or all-whitespace stream leaves result empty, so every key is then set to
            // null.
            if (c != -1) {
                streamParseJson((char) c, reader, root, result, totalPaths);
            }
        }

        // putIfAbsent keeps found values and gives each requested key an entry, null when nothing
        // matched.
        for (String outKey : paths.keySet()) {
            result.putIfAbsent(outKey, null);
        }

        return result;
    }

    /**
     * Returns true when parsing must stop, either because all output keys are filled or the input
     * ended, and false when the object or array closed normally so the caller goes on with its
     * siblings. With a null node every child lookup is null and each value is only skipped.
     */
    private static boolean streamParseJson(char first, Reader reader, TrieNode node, Map<String, String> result, int totalPaths) throws IOException {
        if (result.size() >= totalPaths) return true;
        int c;
        char ch = first;

        if (ch == '{') {
            while (true) {
                // 跳过空白
                do {
                    c = reader.read();
                } while (c != -1 && Character.isWhitespace(c));
                if (c == -1) return true;

                // 结束
                if (c == '}') {
                    return false;
                }
                // After '{' or ',' only a quoted key is accepted; any other character raises
                // IOException.
                if (c != '"') throw new IOException();

                // 解析key
                StringBuilder keyBuilder = new StringBuilder();
                boolean escape = false;
                // The character after a backslash is kept and the backslash dropped, so the
                // escaped key a\"b is matched against the trie name a"b and \n becomes plain n.
                while ((c = reader.read()) != -1) {
                    char kch = (char) c;
                    if (escape) {
                        keyBuilder.append(kch);
                        escape = false;
                    } else if (kch == '\\') {
                        escape = true;
                    } else if (kch == '"') {
                        break;
                    } else {
                        keyBuilder.append(kch);
                    }
                }
                String key = keyBuilder.toString();

                // 跳过空白和冒号
                do {
                    c = reader.read();
                } while (c != -1
                        && (Character.isWhitespace(c) || c == ':'));
                if (c == -1) return true;

                // 定位子节点
                TrieNode child = node == null ? null : node.getChildren().get(key);
                // c becomes the character after the value, or -2 when every key has been filled.
                c = streamParseJsonValue((char) c, reader, child, result, totalPaths);

                // 全部找到时整个解析终止
                if (c == -2) return true;

                if (result.size() >= totalPaths) return true;

                if (c == ',') continue;

                if (c == '}') return false;
                // Anything else after a member, including end of input (-1), is reported as
                // IOException.
                throw new IOException();
            }
        } else if (ch == '[') {
            // idx is the element position matched against the node's array children, so the path
            // a[1] selects the second element.
            int idx = 0;
            while (true) {
                // 跳过空白
                do {
                    c = reader.read();
                } while (c != -1 && Character.isWhitespace(c));
                if (c == -1) return true;

                // 结束
                if (c == ']') {
                    return false;
                }

                // 定位子节点
                TrieNode child = node == null ? null : node.getArrayChildren().get(idx);
                c = streamParseJsonValue((char) c, reader, child, result, totalPaths);

                // 全部找到时整个解析终止
                if (c == -2) return true;

                idx++;
                if (result.size() >= totalPaths) return true;

                if (c == ',') continue;
                if (c == ']') {
                    return false;
                }
                throw new IOException();
            }
        } else {
            // A scalar here can only be the top-level value, since the recursive caller passes
            // only '{' or '['; it is read or skipped and false lets run finish normally.
            streamParseJsonValue(ch, reader, node, result, totalPaths);
            return false;
        }
    }

    /**
     * Reads one value starting at first and returns the character after it (a ',' or closing
     * bracket, or -1 at end of input), or -2 once all output keys are filled. With a null node the
     * value is only skipped; otherwise each output ending at node receives the value's text.
     */
    private static int streamParseJsonValue(char first, Reader reader, TrieNode node, Map<String, String> result, int totalPaths) throws IOException {
        if (result.size() >= totalPaths) return -2;
        int c = first;
        // 跳过空白
        while (Character.isWhitespace(c)) {
            c = reader.read();
        }

        char ch = (char) c;
        if (node == null) return skipJsonValue(ch, reader);
        // 对象或数组
        if (ch == '{' || ch == '[') {
            // When the path ends here, every character read inside the value is also copied, so
            // the value is stored as its JSON text.
            StringBuilder raw = new StringBuilder().append(ch);
            // Reader's single-character read() delegates to this three-argument read, so the
            // character-by-character parsing below is copied as well, nested values and whitespace
            // included.
            Reader source = node.getOutputKeys().isEmpty() ? reader : new Reader() {
                @Override
                public int read(char[] cbuf, int off, int len) throws IOException {
                    int n = reader.read(cbuf, off, len);
                    if (n > 0) raw.append(cbuf, off, n);
                    return n;
                }

                @Override
                public void close() {
                }
            };
            // Recursing through the wrapper lets deeper paths still be matched while the text is
            // copied.
            boolean terminated = streamParseJson(ch, source, node, result, totalPaths);
            // Outputs are set even when parsing stopped early, in which case raw holds only the
            // text read so far.
            for (String outKey : node.getOutputKeys()) {
                result.put(outKey, raw.toString());
            }
            if (terminated) return -2;

            if (result.size() >= totalPaths) return -2;

            // The character after the closing bracket comes from the plain reader, so it is not
            // appended to raw.
            do {
                c = reader.read();
            } while (c != -1 && Character.isWhitespace(c));
            return c;
        }

        // 字符串
        if (ch == '"') {
            // Escapes are tracked only to find the real closing quote; the text is kept as
            // written, quotes included, and stripQuotes later removes just the outer pair.
            StringBuilder valBuilder = new StringBuilder();
            valBuilder.append('"');
            boolean escape = false;
            while ((c = reader.read()) != -1) {
                char vch = (char) c;
                valBuilder.append(vch);
                if (escape) {
                    escape = false;
                } else if (vch == '\\') {
                    escape = true;
                } else if (vch == '"') break;
            }

            String val = valBuilder.toString();
            if (!node.getOutputKeys().isEmpty()) {
                for (String outKey : node.getOutputKeys()) {
                    result.put(outKey, Common.stripQuotes(val.toCharArray(), 0, val.length()));
                }

                if (result.size() >= totalPaths) return -2;
            }

            do {
                c = reader.read();
            } while (c != -1 && Character.isWhitespace(c));
            return c;
        }

        // 数字/字面量
        StringBuilder valBuilder = new StringBuilder();
        valBuilder.append(ch);
        while ((c = reader.read()) != -1) {
            char vch = (char) c;
            if (vch == ',' || vch == '}' || vch == ']') {
                break;
            } else if (!Character.isWhitespace(vch)) {
                valBuilder.append(vch);
            }
        }

        String val = valBuilder.toString().trim();
        if (!node.getOutputKeys().isEmpty()) {
            for (String outKey : node.getOutputKeys()) {
                result.put(outKey, Common.stripQuotes(val.toCharArray(), 0, val.length()));
            }

            if (result.size() >= totalPaths) return -2;
        }

        return c;
    }

    /**
     * Consumes one value without storing it and returns what follows, using the same return rules
     * as streamParseJsonValue except that it never yields -2.
     */
    private static int skipJsonValue(char first, Reader reader) throws IOException {
        int c = first;
        while (Character.isWhitespace(c)) {
            c = reader.read();
        }

        char ch = (char) c;
        // Only braces are counted, and only outside strings, since nested arrays are balanced
        // inside; for {"x":"}"} the quoted brace is ignored and depth reaches 0 at the final
        // brace.
        if (ch == '{') {
            int depth = 1;
            boolean inStr = false, escape = false;
            while (depth > 0 && (c = reader.read()) != -1) {
                char cc = (char) c;
                if (inStr) {
                    if (escape) escape = false;
                    else if (cc == '\\') escape = true;
                    else if (cc == '"') inStr = false;
                    continue;
                }
                if (cc == '"') inStr = true;
                else if (cc == '{') depth++;
                else if (cc == '}') depth--;
            }

            do {
                c = reader.read();
            } while (c != -1 && Character.isWhitespace(c));
            return c;
        } else if (ch == '[') {
            int depth = 1;
            boolean inStr = false, escape = false;
            while (depth > 0 && (c = reader.read()) != -1) {
                char cc = (char) c;
                if (inStr) {
                    if (escape) escape = false;
                    else if (cc == '\\') escape = true;
                    else if (cc == '"') inStr = false;
                    continue;
                }

                if (cc == '"') inStr = true;
                else if (cc == '[') depth++;
                else if (cc == ']') depth--;
            }

            do {
                c = reader.read();
            } while (c != -1 && Character.isWhitespace(c));
            return c;
        } else if (ch == '"') {
            // The escape flag only stops an escaped quote from ending the string.
            boolean escape = false;
            while ((c = reader.read()) != -1) {
                char cc = (char) c;
                if (escape) {
                    escape = false;
                } else if (cc == '\\') {
                    escape = true;
                } else if (cc == '"') break;
            }

            do {
                c = reader.read();
            } while (c != -1 && Character.isWhitespace(c));
            return c;
        } else {
            // 数字/字面量
            while ((c = reader.read()) != -1) {
                char cc = (char) c;
                if (cc == ',' || cc == '}' || cc == ']') break;
            }

            return c;
        }
    }
}
