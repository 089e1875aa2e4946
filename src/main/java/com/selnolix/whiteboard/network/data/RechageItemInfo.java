/*
 * Holds one recharge option: its id, coin amount, welfare amount and price.
 */
package com.selnolix.whiteboard.network.data;

public class RechageItemInfo {
    public int id;
    public int coins;
    public int welfare;
    public int price;
}
