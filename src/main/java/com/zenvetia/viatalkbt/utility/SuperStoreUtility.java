package com.zenvetia.viatalkbt.utility;

/**
 * The store check that PromotionAdActivity runs (off the UI thread). There is no store here, so
 * the check answers false (unpaid). Only a test's own call to setCheckResultForTest changes that.
 */
public class SuperStoreUtility {
    public static final int Command_Check = 1;

    private static volatile boolean sCheckResult = false;

    /**
     * Answers Command_Check with the store's reply: false here, as there is no store. Other
     * commands answer false.
     */
    public static boolean executeCommand(int command, Object argument) {
        return command == Command_Check && sCheckResult;
    }

    /**
     * Test only: sets what Command_Check answers. Nothing in the app calls it.
     */
    public static void setCheckResultForTest(boolean result) {
        sCheckResult = result;
    }
}
