/*
 * Payment details: a pay type, a payInfo string, and a price with its total and named discount
 * amounts.
 */
package com.selnolix.whiteboard.network.data;

import java.util.Map;

public class PayInfoData {

    public static class Price {
        public double total;
        public Map<String, Double> discount;
    }


    public Price price;
    public String type;
    public String payInfo;
}
