/*
 * Builds the byte packets sent for remote key presses. buildPacket writes a fixed 32-byte header
 * followed by a payload that carries a flag word and one key name. It uses three write helpers,
 * each of which stores its value at the running offset and returns the offset just past it. The
 * KEY_ constants are the key-name payloads a caller passes in. All multi-byte numbers are written
 * high byte first.
 */
package com.jalravex.cinebox.scene.remocon;

import android.util.Log;

import static com.jalravex.cinebox.util.DebugUtils.debugMode;

/**
 * 소스 조절을 위한 Packet 자료
 */
public class RemoteCommandPacket {

    private static final String LOG_REMOTE_CTRL = "SAFA_RemoCtrl";

    /**
     * HEADER_XBMC, HEADER_VERSION and HEADER_PADDING10 lie inside the 32-byte header.
     * HEADER_PADDING2 and HEADER_TERMINATOR open the payload that follows it.
     */
    private static final byte[] HEADER_XBMC = "XBMC".getBytes();
    private static final byte[] HEADER_VERSION = {(byte)'2', (byte)'0'};
    private static final byte[] HEADER_PADDING10 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] HEADER_PADDING2 = {0, 0};
    /**
     * Three bytes, the last of them a zero byte, written directly before the key name.
     */
    private static final byte[] HEADER_TERMINATOR = "KB\0".getBytes();

    //----------------------------------------------------------------------------------------------
    // 소스 조절 Packet 설정값에 대한 Byte Array
    public static final byte[] KEY_REMOTE_POWER  = "remotepower".getBytes(); // 전원
    /**
     * Like KEY_REMOTE_POWER above, each KEY_ array holds only the bytes of the name, with no
     * trailing zero; buildPacket appends that zero after copying the name.
     */
    public static final byte[] KEY_F8           = "f8".getBytes();          // F8
    public static final byte[] KEY_F9           = "f9".getBytes();          // F9
    public static final byte[] KEY_F10          = "f10".getBytes();         // F10
    public static final byte[] KEY_VOLUME_MUTE  = "volume_mute".getBytes(); // 음소거
    public static final byte[] KEY_ZERO         = "zero".getBytes();        // 0
    public static final byte[] KEY_ONE          = "one".getBytes();         // 1
    public static final byte[] KEY_TWO          = "two".getBytes();         // 2
    public static final byte[] KEY_THREE        = "three".getBytes();       // 3
    public static final byte[] KEY_FOUR         = "four".getBytes();        // 4
    public static final byte[] KEY_FIVE         = "five".getBytes();        // 5
    public static final byte[] KEY_SIX          = "six".getBytes();         // 6
    public static final byte[] KEY_SEVEN        = "seven".getBytes();       // 7
    public static final byte[] KEY_EIGHT        = "eight".getBytes();       // 8
    public static final byte[] KEY_NINE         = "nine".getBytes();        // 9
    public static final byte[] KEY_DELETE       = "delete".getBytes();      // 지우기
    public static final byte[] KEY_VOLUME_UP    = "volume_up".getBytes();   // 음량 증가
    public static final byte[] KEY_VOLUME_DOWN  = "volume_down".getBytes(); // 음량 감소
    public static final byte[] KEY_GUIDE        = "guide".getBytes();
    public static final byte[] KEY_INFO         = "info".getBytes();
    public static final byte[] KEY_BOOKMARK     = "bookmark".getBytes();    // 즐겨찾기
    public static final byte[] KEY_CHANNEL_UP   = "channelup".getBytes();   // 채널 ↑
    public static final byte[] KEY_CHANNEL_DOWN = "channeldown".getBytes(); // 채널 ↓
    public static final byte[] KEY_PAGE_UP      = "pageup".getBytes();      // 페지 ↑
    public static final byte[] KEY_PAGE_DOWN    = "pagedown".getBytes();    // 페지 ↓
    public static final byte[] KEY_BACKSPACE    = "backspace".getBytes();   // BK
    public static final byte[] KEY_UP           = "up".getBytes();          // △
    public static final byte[] KEY_DOWN         = "down".getBytes();        // ▼
    public static final byte[] KEY_LEFT         = "left".getBytes();        // ◀
    public static final byte[] KEY_RIGHT        = "right".getBytes();       // ▶
    public static final byte[] KEY_RETURN       = "return".getBytes();      // Enter
    public static final byte[] KEY_MENU         = "menu".getBytes();        // Menu
    public static final byte[] KEY_ESCAPE       = "escape".getBytes();      // Esc
    public static final byte[] KEY_RED          = "red".getBytes();         // Red
    public static final byte[] KEY_YELLOW       = "yellow".getBytes();      // Yellow
    public static final byte[] KEY_GREEN        = "green".getBytes();       // Green
    public static final byte[] KEY_BLUE         = "blue".getBytes();        // Blue
    public static final byte[] KEY_RECORD       = "recordkey".getBytes();   // REC
    public static final byte[] KEY_REWIND       = "rewind".getBytes();      // <<
    public static final byte[] KEY_FAST_FORWARD = "fastforward".getBytes(); // >>
    public static final byte[] KEY_PLAY_PAUSE   = "play_pause".getBytes();  // ▮▮▯▯
    public static final byte[] KEY_STOP         = "stop".getBytes();        // STOP
    public static final byte[] KEY_PREV_STACK   = "prev_stack".getBytes();  // ◁◁
    public static final byte[] KEY_NEXT_STACK   = "next_stack".getBytes();  // ▷▷
    public static final byte[] KEY_F7           = "f7".getBytes();
    public static final byte[] KEY_F2           = "f2".getBytes();
    public static final byte[] KEY_PAUSE        = "pause".getBytes();       // PAUSE
    public static final byte[] KEY_F1           = "f1".getBytes();
    public static final byte[] KEY_F4           = "f4".getBytes();
    public static final byte[] KEY_F6           = "f6".getBytes();
    //----------------------------------------------------------------------------------------------

    private static int writeInt(byte[] target, int offset, int value) {
        // For example, 1 is stored as 00 00 00 01 and 0x01020304 as 01 02 03 04. It needs four
        // free bytes from offset, otherwise it throws ArrayIndexOutOfBoundsException, and it
        // returns offset + 4.
        target[offset] = (byte) ((value >> 24) & 0xFF);     // High byte first
        target[offset+1] = (byte) ((value >> 16) & 0xFF);
        target[offset+2] = (byte) ((value >> 8) & 0xFF);
        target[offset+3] = (byte) (value & 0xFF);
        offset += 4;
        return offset;
    }

    private static int writeShort(byte[] target, int offset, short value) {
        // For example, 12 is stored as 00 0C, and the method returns offset + 2.
        target[offset] = (byte) ((value >> 8) & 0xFF);      // High byte first
        target[offset+1] = (byte) (value & 0xFF);
        offset += 2;
        return offset;
    }

    private static int writeBytes(byte[] target, int offset, byte[] fragment) {
        int index;
        // Copies the fragment byte by byte and returns the offset just past it. An empty fragment
        // leaves offset unchanged, and a fragment that does not fit throws
        // ArrayIndexOutOfBoundsException.
        for (index = 0; index<fragment.length; ++index) {
            target[offset+index] = fragment[index];
        }
        offset += index;
        return offset;
    }

    /**
     * 소스 조절에 설정되는 Packet 자료를 구축한다.
     * @param dataReq : Packet 에 기록되는 정수값
     * @param keyCodes : 전송할 키 이름의 byte 배렬
     * @param isNew : true 이면 3, 아니면 5 를 Flag 값으로 사용
     * @param needTerminator : false 이면 Flag 값에 0x20 비트를 추가
     * @return 설정된 Packet byte 배렬을 돌려준다.
     */
    public static byte[] buildPacket(int dataReq, byte[] keyCodes, boolean isNew, boolean needTerminator) {
        short versionCode = 3;
        // size counts the payload after the 32-byte header: 2 padding, 2 flag, 2 zero and 3
        // terminator bytes, plus the key name and its closing zero, make 10 + length. For KEY_UP
        // (2 bytes), size is 12. A null keyCodes throws NullPointerException here.
        short size = (short) (10 + keyCodes.length);
        // 32 + size matches the writes below exactly, so the final offset equals buffer.length: 44
        // for KEY_UP.
        byte[] buffer = new byte[32 + size];
        int offset = 0;
        // Header fields in order: magic at bytes 0 to 3, version 4 to 5, versionCode 6 to 7, two
        // ints 8 to 15, size 16 to 17, dataReq 18 to 21 and the ten zero bytes 22 to 31.
        offset = writeBytes(buffer, offset, HEADER_XBMC);
        offset = writeBytes(buffer, offset, HEADER_VERSION);
        offset = writeShort(buffer, offset, versionCode);
        offset = writeInt(buffer, offset, 1);
        offset = writeInt(buffer, offset, 1);
        offset = writeShort(buffer, offset, size);
        offset = writeInt(buffer, offset, dataReq);
        offset = writeBytes(buffer, offset, HEADER_PADDING10);
        offset = writeBytes(buffer, offset, HEADER_PADDING2);
        // Flag values: isNew with a terminator gives 3, isNew without one gives 3 | 0x20 = 35,
        // otherwise 5, or 37 without a terminator.
        short command = isNew ? (short) 3 : (short) 5;
        if (!needTerminator) {
            command |= (short) (1 << 5);
        }
        offset = writeShort(buffer, offset, command);
        // Bytes 32 to 37 are now filled: two zeros, the flag and another zero short. Then come the
        // terminator bytes and the key name.
        offset = writeShort(buffer, offset, (short) 0);
        offset = writeBytes(buffer, offset, HEADER_TERMINATOR);
        offset = writeBytes(buffer, offset, keyCodes);
        // This closing zero is the last byte and brings offset to buffer.length.
        buffer[offset++] = '\0';
        if (debugMode) {
            Log.v(LOG_REMOTE_CTRL, offset + " bytes remote control data obtained");
        }
        return buffer;
    }
}
