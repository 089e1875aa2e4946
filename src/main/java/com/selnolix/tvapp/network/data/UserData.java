/*
 * Holds the token, and the id and fp of the user object, returned by DeviceTempLogin.
 */
package com.selnolix.tvapp.network.data;

public class UserData {

    public String token;
    public String id;
    public String fp;
}
