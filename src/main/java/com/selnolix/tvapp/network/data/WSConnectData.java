/*
 * Carries the imAddress and imToken strings together with a numeric result code.
 */
package com.selnolix.tvapp.network.data;

public class WSConnectData {

    public String imAddress;
    public int code;
    public String imToken;
}
