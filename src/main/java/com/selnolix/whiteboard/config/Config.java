/*
 * Holds a global, mutable limit on whiteboard pages, defaulting to 100.
 */
package com.selnolix.whiteboard.config;

public class Config {
    /*
     * 最大白板页数
     */
    public static int MAX_PAGE_SIZE = 100;
}
