/*
 * Carries the result of an app upgrade check; forceUpdate is false unless set.
 */
package com.selnolix.whiteboard.data;

public class APKUpgradeCheckResponseData {
    public boolean forceUpdate = false;
    public int version;
    public String versionStr;
    public String file;
    public String updateInfo;

    public APKUpgradeCheckResponseData() {
    }
}
