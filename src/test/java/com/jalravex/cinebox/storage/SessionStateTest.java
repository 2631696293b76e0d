/*
 * Checks that SessionState.getServerCode pads the stored code with zeros to four digits, keeps
 * longer codes whole and gives 0000 once the code is set to null.
 */
package com.jalravex.cinebox.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionStateTest {
    @Test
    public void serverCodeIsPaddedToFourDigits() {
        SessionState.setServerCode(42);
        assertEquals("0042", SessionState.getServerCode());
        SessionState.setServerCode(12345);
        assertEquals("12345", SessionState.getServerCode());
        SessionState.setServerCode((Integer) null);
        assertEquals("0000", SessionState.getServerCode());
    }
}
