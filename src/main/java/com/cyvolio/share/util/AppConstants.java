/*
 * Supplies one fixed numeric application identifier through a static getter.
 */
package com.cyvolio.share.util;

public class AppConstants {
    public static int getAppId() {
        return 274726913;
    }
}
