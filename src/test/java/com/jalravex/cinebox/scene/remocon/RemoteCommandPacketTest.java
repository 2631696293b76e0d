/*
 * Pins buildPacket's exact bytes: a 32-byte header with payload size 12 and the int token at bytes
 * 18-21, then flag bytes 0x0023, the 'KB' map and the NUL-terminated name.
 */
package com.jalravex.cinebox.scene.remocon;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RemoteCommandPacketTest {
    @Test
    public void buildsAnEventServerButtonPacket() {
        byte[] expected = {'X', 'B', 'M', 'C', '2', '0', 0, 3, 0, 0, 0, 1, 0, 0, 0, 1, 0, 12, 1, 2, 3, 4,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x23, 0, 0, 'K', 'B', 0, 'u', 'p', 0};
        assertArrayEquals(expected, RemoteCommandPacket.buildPacket(0x01020304, "up".getBytes(), true, false));

        // Token -1 gives four 0xFF bytes, and the swapped boolean pair turns bytes 34-35 into
        // 0x0005.
        byte[] withTerminator = RemoteCommandPacket.buildPacket(-1, "f1".getBytes(), false, true);
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, java.util.Arrays.copyOfRange(withTerminator, 18, 22));
        assertArrayEquals(new byte[]{0, 5}, java.util.Arrays.copyOfRange(withTerminator, 34, 36));
    }
}
