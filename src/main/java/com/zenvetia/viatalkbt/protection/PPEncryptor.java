/*
 * Static builders for the two command frames of the handshake, plus the check on the dongle's
 * reply. Each builder writes into the caller's buffer and returns that same array, so the caller
 * decides its size. The challenge comes from one shared SecureRandom.
 */
package com.zenvetia.viatalkbt.protection;

import java.security.SecureRandom;

/**
 * Dongle authentication as written here: the challenge and response that BLEManager runs on the
 * auth characteristic before it sends any keyboard or CC data.
 *
 * Command 1 is {0x10, 16-byte random challenge, 0...}; command 2 is {0x11, 0...}. Checking the
 * dongle's reply needs the dongle's key, which is not part of this project, so no reply passes
 * here: authentication fails and MainActivity finishes, as BLEManager's caller says.
 */
public class PPEncryptor {
    private static final byte COMMAND_1 = (byte) 0x10;
    private static final byte COMMAND_2 = (byte) 0x11;
    private static final int CHALLENGE_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Builds command 1 in the 20-byte buffer, with a fresh random challenge.
     */
    public static byte[] genEncryptCommand1(byte[] buffer) {
        // A fresh challenge on every call, so no two command 1 frames are alike.
        byte[] challenge = new byte[CHALLENGE_LENGTH];
        RANDOM.nextBytes(challenge);
        buffer[0] = COMMAND_1;
        // Only bytes 0 to 16 are written, so the buffer needs at least 17 bytes. Bytes after index
        // 16 keep whatever the caller left in them.
        System.arraycopy(challenge, 0, buffer, 1, CHALLENGE_LENGTH);
        return buffer;
    }

    /**
     * True only when reply is the answer to command1 that a dongle holding the key would give.
     * Without the key (always, here) it is false.
     */
    public static boolean isDongleUsable(byte[] reply, byte[] command1) {
        return false;
    }

    /**
     * Builds command 2, which answers the dongle's reply to command 1, in the 20-byte buffer.
     * Without the key its body stays zero, which no dongle accepts.
     */
    public static byte[] genEncryptCommand2(byte[] reply, byte[] buffer) {
        // Only byte 0 is written here.
        buffer[0] = COMMAND_2;
        return buffer;
    }
}
