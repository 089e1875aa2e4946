/*
 * Holds a static, shared, mutable map from integer error codes to messages, created empty as an
 * anonymous HashMap subclass.
 */
package com.selnolix.whiteboard.network.response;

import java.util.HashMap;
import java.util.Map;

public class RequestErrorCodeMap {
    public static Map<Integer,String> errorMap = new HashMap<Integer,String>(){};
}
