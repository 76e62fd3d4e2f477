package com.zenvetia.viatalkbt.protection;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Dongle authentication as written here: the challenge and response that BLEManager runs on the
 * auth characteristic before it sends any keyboard or CC data.
 *
 * Command 1 is {0x10, 16-byte random challenge, 0...}. A reply passes when it is {0x20, tag, ...},
 * where tag is the first 16 bytes of HMAC-SHA256(key, 0x20 || challenge). Command 2 is
 * {0x11, HMAC-SHA256(key, 0x11 || tag)[0..16]}.
 *
 * The dongle's key is not part of this project (DONGLE_KEY is null), so no reply passes here:
 * authentication fails and MainActivity finishes, as BLEManager's caller says.
 */
public class PPEncryptor {
    private static final byte COMMAND_1 = (byte) 0x10;
    private static final byte COMMAND_2 = (byte) 0x11;
    private static final byte REPLY_1 = (byte) 0x20;
    private static final int CHALLENGE_LENGTH = 16;
    private static final int TAG_LENGTH = 16;
    private static final int COMMAND_LENGTH = 20;

    /** The dongle's key is not part of this project. */
    private static final byte[] DONGLE_KEY = null;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Builds command 1 with a fresh random challenge, in buffer when it has 20 bytes or more.
     */
    public static byte[] genEncryptCommand1(byte[] buffer) {
        byte[] command = buffer != null && buffer.length >= COMMAND_LENGTH ? buffer : new byte[COMMAND_LENGTH];
        byte[] challenge = new byte[CHALLENGE_LENGTH];
        RANDOM.nextBytes(challenge);
        command[0] = COMMAND_1;
        System.arraycopy(challenge, 0, command, 1, CHALLENGE_LENGTH);
        return command;
    }

    /**
     * True only when reply is the answer to command1 that a dongle holding the key would give.
     * Without the key (always, here) it is false.
     */
    public static boolean isDongleUsable(byte[] reply, byte[] command1) {
        if (reply == null || command1 == null || reply.length < 1 + TAG_LENGTH
                || command1.length < 1 + CHALLENGE_LENGTH
                || reply[0] != REPLY_1 || command1[0] != COMMAND_1)
            return false;
        byte[] expected = tag(REPLY_1, Arrays.copyOfRange(command1, 1, 1 + CHALLENGE_LENGTH));
        return expected != null
                && MessageDigest.isEqual(expected, Arrays.copyOfRange(reply, 1, 1 + TAG_LENGTH));
    }

    /**
     * Builds command 2, which answers the dongle's reply to command 1. Without the key its body
     * stays zero, which no dongle accepts.
     */
    public static byte[] genEncryptCommand2(byte[] reply, byte[] buffer) {
        byte[] command = buffer != null && buffer.length >= COMMAND_LENGTH ? buffer : new byte[COMMAND_LENGTH];
        command[0] = COMMAND_2;
        if (reply != null && reply.length >= 1 + TAG_LENGTH) {
            byte[] proof = tag(COMMAND_2, Arrays.copyOfRange(reply, 1, 1 + TAG_LENGTH));
            if (proof != null)
                System.arraycopy(proof, 0, command, 1, TAG_LENGTH);
        }
        return command;
    }

    /** HMAC-SHA256(key, label || data), first 16 bytes; null when there is no key. */
    private static byte[] tag(byte label, byte[] data) {
        if (DONGLE_KEY == null)
            return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(DONGLE_KEY, "HmacSHA256"));
            mac.update(label);
            return Arrays.copyOf(mac.doFinal(data), TAG_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }
}
