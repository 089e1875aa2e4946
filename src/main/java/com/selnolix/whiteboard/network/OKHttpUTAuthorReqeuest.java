/*
 * Makes requests carry a device token in API.UT, fetched through DeviceAuthRequest from API.HDID.
 * syncRequest first fetches a token when none is held. On a 401 it either clears the token on pad
 * devices or fetches a new one and retries once. The queued path retries the same way through
 * onResponse, utRetried and UTRequestCallback.
 */
package com.selnolix.whiteboard.network;

import com.selnolix.common.utils.PlatformUtils;
import com.selnolix.whiteboard.network.data.UserInfo;
import com.selnolix.whiteboard.network.request.DeviceAuthRequest;
import com.selnolix.whiteboard.network.response.ResponseData;
import com.selnolix.whiteboard.remote.GlobalDatas;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class OKHttpUTAuthorReqeuest extends OKHttpRequest {
    private static final String TAG = OKHttpUTAuthorReqeuest.class.getSimpleName();
    private DeviceAuthRequest deviceAuthRequest;
    private boolean utRetried;
    public OKHttpUTAuthorReqeuest(String url) {
        super(url);
    }
    /**
     * 执行同步请求，先请求ut，再进行真正的业务请求
     * @return 返回ResponseData数据
     */
    @Override
    public ResponseData syncRequest() {
        // Also skipped while deviceAuthRequest is non-null, that is, while this object is fetching
        // a token.
        if ((API.UT == null || API.UT.equals("")) && deviceAuthRequest == null) {
            deviceAuthRequest = new DeviceAuthRequest(API.HDID);
            ResponseData responseData = deviceAuthRequest.syncRequest();
            deviceAuthRequest = null;
            // An auth failure is returned in place of the business result.
            if (responseData.code != 0) {
                return responseData;
            }
            else {
                UserInfo userInfo = (UserInfo) responseData.data;
                API.UT = userInfo.token;
                GlobalDatas.getInstance().userInfo = userInfo;
            }
        }
        ResponseData data = super.syncRequest();
        if (data.httpCode == 401) {
            // On pads the token is cleared and the result is marked code 401 with a re-login
            // message, without re-authenticating.
            if (PlatformUtils.isPadDevice()) {
                API.UT = "";
                data.code = 401;
                data.errorMessage = "登录已过期，请重新登录";
                return data;
            }
            deviceAuthRequest = new DeviceAuthRequest(API.HDID);
            ResponseData responseData = deviceAuthRequest.syncRequest();
            deviceAuthRequest = null;
            if (responseData.code != 0)
                return responseData;
            else {
                UserInfo userInfo = (UserInfo) responseData.data;
                API.UT = userInfo.token;
            }
            // Single retry: a second 401 here is returned as is.
            return super.syncRequest();
        }
        return data;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Example: the first 401 sets utRetried and fetches a token; the repeated call's 401 then
        // finds utRetried true and goes to the caller.
        if (response.code() == 401 && !utRetried)
        {
            if (PlatformUtils.isPadDevice())
            {
                API.UT = "";
                super.onResponse(call, response);
                return;
            }
            utRetried = true;
            // The 401 body is not used, so the response is closed to free its connection.
            response.close();
            deviceAuthRequest = new DeviceAuthRequest(API.HDID);
            deviceAuthRequest.request(new UTRequestCallback());
            return;
        }
        // Any response not intercepted resets the flag, so the next 401 gets a fresh retry.
        utRetried = false;
        super.onResponse(call, response);
    }

    private class UTRequestCallback implements RequestCallback
    {

        @Override
        public void onResponse(ResponseData data) {
            if (data.httpCode ==200 && data.code == 0) {
                API.UT = ((UserInfo) data.data).token;
                // Repeats the whole call with the original callback; request rebuilds it through
                // constructRequest.
                OKHttpUTAuthorReqeuest.this.request(requestCallback);
            }
            else {
                utRetried = false;
                if (OKHttpUTAuthorReqeuest.this.requestCallback != null)
                    OKHttpUTAuthorReqeuest.this.requestCallback.onResponse(data);
            }
        }
    }
}
