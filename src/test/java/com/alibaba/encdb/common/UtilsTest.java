/*
 * Checks Utils.checkVersion against one key, 1.2.13, whose minimum is 1.1.11 and whose suitable
 * version is 1.1.13. A version below the minimum fails and its message names the minimum. One in
 * between passes with a warning, one above passes with no message, and a key found in neither map
 * fails.
 */
package com.alibaba.encdb.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {
    private static final Map<String, String> MIN = Map.of("1.2.13", "1.1.11");
    private static final Map<String, String> SUITABLE = Map.of("1.2.13", "1.1.13");

    @Test
    void checkVersionComparesVersionPartsAsNumbers() {
        StringBuilder msg = new StringBuilder();
        assertFalse(Utils.checkVersion("1.1.9", "1.2.13", MIN, SUITABLE, msg));
        assertTrue(msg.toString().contains("1.1.11"));

        msg = new StringBuilder();
        assertTrue(Utils.checkVersion("1.1.12", "1.2.13", MIN, SUITABLE, msg));
        assertTrue(msg.toString().startsWith("warning"));

        msg = new StringBuilder();
        // As text 1.1.100 would sort before 1.1.13. Passing here with an empty message shows each
        // dotted part is compared as a number, 100 against 13.
        assertTrue(Utils.checkVersion("1.1.100", "1.2.13", MIN, SUITABLE, msg));
        assertEquals("", msg.toString());

        assertFalse(Utils.checkVersion("1.1.13", "9.9.9", MIN, SUITABLE, new StringBuilder()));
    }
}
