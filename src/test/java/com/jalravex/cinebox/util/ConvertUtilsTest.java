/*
 * Checks that ConvertUtils finds the number inside text ("$12.50" gives 12.5, "Year: 1999" gives
 * 1999) and otherwise falls back to the given default or -1. It also checks that md5 and toHex
 * give lower-case hex, and that md5 gives an empty string for null.
 */
package com.jalravex.cinebox.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertUtilsTest {
    @Test
    public void parsesNumbersOutOfTextOrGivesTheDefault() {
        assertEquals(12.5f, ConvertUtils.parseFloat("$12.50", 0), 0f);
        assertEquals(-1f, ConvertUtils.parseFloatOrDefault(null), 0f);
        assertEquals(-1f, ConvertUtils.parseFloatOrDefault("n/a"), 0f);
        assertEquals(1999, ConvertUtils.parseInt("Year: 1999", 0));
        // "12a-3" gives the default 7 even though it holds digits.
        assertEquals(7, ConvertUtils.parseInt("12a-3", 7));
        assertEquals(-1, ConvertUtils.parseIntOrDefault(""));
    }

    @Test
    public void md5IsLowerCaseHexOrEmptyForNull() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ConvertUtils.md5("abc"));
        assertEquals("", ConvertUtils.md5(null));
        assertEquals("ff0a", ConvertUtils.toHex(new byte[]{-1, 10}));
    }
}
