/*
 * Holds the terminal number in a static field, null until assigned.
 */
package com.selnolix.tvapp;

public class DeviceConstances {

    public static class TernimalInfo {
        public static String terminalNumber;
    }
}
