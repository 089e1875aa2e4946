/*
 * Auth result built by DeviceLoginRequest from the auth reply; token stays null when code equals
 * DEVICE_NOTAUTHOR.
 */
package com.selnolix.tvapp.network.data;

import java.io.Serializable;

public class DeviceAuthorData implements Serializable {

  public String ownerAccount;
  public int code;
  public String token;

  public String getownerAccount() {
    return ownerAccount;
  }

}
