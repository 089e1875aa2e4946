/*
 * Plain data holder with three public string fields and no behaviour.
 */
package com.selnolix.whiteboard.remote.data;

public class PriceMode {
    public String code;
    public String name;
    public String type;
}
