/*
 * Checks that Common.stripQuotes trims surrounding whitespace and removes only one outer quote
 * pair, leaving any escapes inside untouched.
 */
package com.github.dalsavan.jex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommonTest {
    static String strip(String s) {
        return Common.stripQuotes(s.toCharArray(), 0, s.length());
    }

    @Test
    void stripQuotesTrimsAndRemovesOneOuterPairKeepingEscapes() {
        assertEquals("a\\\"b", strip("  \"a\\\"b\" "));
        assertEquals("\"x\"", strip("\"\"x\"\""));
        // A lone quote character comes back unchanged.
        assertEquals("\"", strip("\""));
    }
}
