/*
 * Server host and endpoint base URLs, built once when the class loads.
 */
package com.selnolix.tvapp.network;

import com.selnolix.tvapp.BuildConfig;

public class API {

    public static final String OS = "hypb";

    public static final String PLATFORM = "v";

    public static final String TO_US_URL = "https://support.qq.com/products/YOUR_PRODUCT_ID";

    /**
     * Uses the build's BASE_HOST when HOST_SETTING is non-null, otherwise the fallback host;
     * unlike the fields below, it is not final.
     */
    public static String BASE_HOST = BuildConfig.HOST_SETTING != null ? BuildConfig.BASE_HOST : "meeting-gateway.example";

    /**
     * Built from BASE_HOST at class load, so later changes to BASE_HOST don't reach these URLs.
     */
    public static final String HOST = "https://" + BASE_HOST;
    public static final String API_HOST = HOST + "/api/";
    public static final String USER_API = HOST + "/user_api/";
    public static final String MEETING_API = HOST + "/conference_api/";
    public static final String IM_API = HOST + "/im/";

}
