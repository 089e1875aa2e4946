/*
 * Shared static map from error codes to message text; it starts empty.
 */
package com.selnolix.tvapp.network.response;

import java.util.HashMap;
import java.util.Map;

public class RequestErrorCodeMap {
    public static Map<Integer, String> errorMap = new HashMap<Integer, String>(){};
}
