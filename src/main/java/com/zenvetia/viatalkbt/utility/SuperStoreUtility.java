/*
 * Answers store commands with a constant. executeCommand ignores both its command and its argument
 * and always returns false, so every check reports unpaid.
 */
package com.zenvetia.viatalkbt.utility;

/**
 * The store check that PromotionAdActivity runs (off the UI thread). There is no store here, so
 * the check answers false (unpaid).
 */
public class SuperStoreUtility {
    public static final int Command_Check = 1;

    /**
     * The store's reply to a command: false for each, as there is no store.
     */
    public static boolean executeCommand(int command, Object argument) {
        return false;
    }
}
