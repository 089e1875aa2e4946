/*
 * Holds two integer amounts, pay and total, for one price item.
 */
package com.selnolix.whiteboard.network.data;

public class PriceItemInfo {
    public int pay;
    public int total;
}
