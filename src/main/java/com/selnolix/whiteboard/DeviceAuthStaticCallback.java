/*
 * Handles the device authorization response. On code 0 it stores the returned user ID, token and
 * user info in the API statics, the global data and persistent license storage. On code 300004 it
 * clears the stored token. One shared instance is kept, created by get() and dropped by release().
 */
package com.selnolix.whiteboard;

import android.content.Context;

import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.RequestCallback;
import com.selnolix.whiteboard.network.data.UserInfo;
import com.selnolix.whiteboard.network.response.ResponseData;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.utils.LicenseUtils;

public class DeviceAuthStaticCallback implements RequestCallback {
    private static DeviceAuthStaticCallback deviceAuthStaticCallbackInstance;

    public Context context;

    public DeviceAuthStaticCallback(Context context){
        this.context = context;
    }

    /**
     * The context is used only when no instance exists; later calls return the first instance,
     * with its first context, until release() is called.
     */
    public static DeviceAuthStaticCallback get(Context context){
        if(deviceAuthStaticCallbackInstance == null){
            deviceAuthStaticCallbackInstance = new DeviceAuthStaticCallback(context);
        }

        return deviceAuthStaticCallbackInstance;
    }

    public static void release(){
        deviceAuthStaticCallbackInstance = null;
    }

    @Override
    public void onResponse(ResponseData response) {
        // Codes other than 0 and 300004 leave all stored state unchanged.
        if(response.code == 0) {
            // 授权成功，保存UT和用户信息
            UserInfo userInfo = (UserInfo) response.data;
            API.UUID = userInfo.uuId;
            API.UT = userInfo.token;
            GlobalDatas.getInstance().userInfo = userInfo;
            LicenseUtils.saveUT(context, API.UT);
            LicenseUtils.saveUserInfo(context, userInfo);
        }
        else if(response.code == 300004){
            LicenseUtils.emptyUT(context);
        }
    }
}
