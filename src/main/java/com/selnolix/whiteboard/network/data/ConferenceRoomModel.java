/*
 * Describes a room template and its goods, keyed by string, each with a type name and a list of
 * hour and price pairs.
 */
package com.selnolix.whiteboard.network.data;

import java.util.List;
import java.util.Map;

public class ConferenceRoomModel {

    public static class Price {
        public int hours;
        public int price;
    }


    public static class Good {
        public String typeName;
        public List<Price> priceList;
    }



    public int id;
    public String name;
    public String config;


    public String roomCode;
    public Map<String, Good> goods;

    /**
     * Returns false whatever the fields hold, and isOutOfDate below does the same.
     */
    public boolean isNeed2Pay() {
        return false;
    }

    public boolean isOutOfDate() {
        return false;
    }
}
