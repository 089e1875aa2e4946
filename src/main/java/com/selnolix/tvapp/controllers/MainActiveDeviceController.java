/*
 * Runs device activation on the main screen. init looks up the views and starts a waiting
 * animation. If room info is already stored it reports authorization at once; otherwise it sends a
 * device login built from device name, MAC address, versions and a timestamp. A login answer of 0
 * stores the auth data and token, fetches room info, and then notifies the DeviceAuthorCallback.
 * An answer of 400001 shows the activation tip and starts the temporary-user path: temp login,
 * websocket connect request, a socket that subscribes for activation events, and a QR code holding
 * the device and temp user id. An activation message restarts the login check, and release cancels
 * pending work.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.communicator.CommunicatorCallback;
import com.selnolix.communicator.TempUserWebSocketCommunicator;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceLoginInfoConstance;
import com.selnolix.tvapp.constans.DeviceRoomInfoConstants;
import com.selnolix.tvapp.network.RequestCallback;
import com.selnolix.tvapp.network.data.DeviceAuthorData;
import com.selnolix.tvapp.network.data.DeviceRoomInfo;
import com.selnolix.tvapp.network.data.UserData;
import com.selnolix.tvapp.network.data.WSConnectData;
import com.selnolix.tvapp.network.request.DeviceLoginRequest;
import com.selnolix.tvapp.network.request.DeviceRequestActiveRequest;
import com.selnolix.tvapp.network.request.DeviceRoomInfoRequest;
import com.selnolix.tvapp.network.request.DeviceTempLogin;
import com.selnolix.tvapp.network.request.WsConnectRequest;
import com.selnolix.tvapp.network.response.ResponseData;
import com.selnolix.utils.ExcutorPool;
import com.selnolix.utils.Log;
import com.selnolix.utils.QRCodeUtil;
import com.selnolix.utils.SystemUtils;
import com.selnolix.utils.ToastUtils;
import com.selnolix.whiteboard.network.API;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class MainActiveDeviceController {
    private static final String TAG = "MainActiveDeviceController";
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * JSON text encoded into the QR bitmap. It is written on the caller's thread before the
     * background task reads it.
     */
    private String activedCode = "";

    private View activeTip;
    private View viewWaiting;
    private ImageView imageViewWaiting;
    private Bitmap bitmapQRCode;
    private ImageView imageViewQRCode;
    private View layoutActiveDeviceView;
    private TextView textViewErrorMessage;

    private View viewErrorCode;

    /**
     * Future of the background QR bitmap task, kept so release can cancel it with interruption.
     */
    private Future generateQRCode;
    private Handler testHandler;
    private Activity activity;
    private View rootView;
    private Animation waitingAnimation;

    private DeviceAuthorCallback deviceAuthorCallback;

    private DeviceLoginRequest deviceLoginRequest;
    private DeviceTempLogin deviceTempLoginRequest;
    private DeviceRequestActiveRequest deviceRequestActiveRequest;

    private TempUserWebSocketCommunicator tempUserWebSocketCommunicator;
    private TempUserWsConnectCallback tempUserWsConnectCallback;
    private WsConnectRequest wsConnectRequest;

    private UserData userData;
    /**
     * activeState is only changed while it is -1, so it keeps the result of the first login
     * answer. Example: the first login returns 400001, so it becomes 0; after the code is scanned,
     * the second login returns 0 and it stays 0, so doingDeviceAuthoredOK shows the success toast.
     */
    private int activeState = -1;// 1: authored, 0: not authored, -1: unknown

    private DeviceRoomInfoRequest deviceRoomInfoRequest;

    /**
     * Set this before init, because init calls onDeviceAuthorFinish synchronously when room info
     * is already stored.
     */
    public void setDeviceAuthorCallback(DeviceAuthorCallback deviceAuthorCallback) {
        this.deviceAuthorCallback = deviceAuthorCallback;
    }

    public MainActiveDeviceController(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    /**
     * Each pending request is cancelled and its field cleared. The socket is disconnected, but the
     * communicator object stays referenced.
     */
    public void release() {
        if (generateQRCode != null) {
            generateQRCode.cancel(true);
            generateQRCode = null;
        }

        if (deviceLoginRequest != null) {
            deviceLoginRequest.cancel();
            deviceLoginRequest = null;
        }

        if (deviceTempLoginRequest != null) {
            deviceTempLoginRequest.cancel();
            deviceTempLoginRequest = null;
        }

        if (deviceRequestActiveRequest != null) {
            deviceRequestActiveRequest.cancel();
            deviceRequestActiveRequest = null;
        }

        if (wsConnectRequest != null) {
            wsConnectRequest.cancel();
            wsConnectRequest = null;
        }

        if (deviceRoomInfoRequest != null) {
            deviceRoomInfoRequest.cancel();
            deviceRoomInfoRequest = null;
        }

        if (tempUserWebSocketCommunicator != null) {
            tempUserWebSocketCommunicator.disconnect();
        }
    }

    public void hide() {
        layoutActiveDeviceView.setVisibility(View.GONE);
    }

    /**
     * Hides the whole activation layout, the same as hide.
     */
    public void hideNetErr() {
        layoutActiveDeviceView.setVisibility(View.GONE);
    }

    /**
     * Shows the error view inside the activation layout and hides the spinner image and the QR
     * image.
     */
    public void showNetErr() {
        viewErrorCode.setVisibility(View.VISIBLE);
        imageViewWaiting.setVisibility(View.GONE);
        layoutActiveDeviceView.setVisibility(View.VISIBLE);
        imageViewQRCode.setVisibility(View.GONE);
    }

    public void init() {
        layoutActiveDeviceView = rootView.findViewById(R.id.layout_activedevice);

        // The QR bitmap is square; both sides come from the same dimension resource, in pixels.
        bitmapWidth = activity.getResources().getDimensionPixelOffset(R.dimen.main_activecode_qrcode_size);
        bitmapHeight = activity.getResources().getDimensionPixelOffset(R.dimen.main_activecode_qrcode_size);

        viewWaiting = rootView.findViewById(R.id.layout_waitingresult);
        imageViewWaiting = (ImageView) rootView.findViewById(R.id.imageview_waiting);
        textViewErrorMessage = (TextView) rootView.findViewById(R.id.textview_errorcode);
        activeTip = rootView.findViewById(R.id.active_tip);

        waitingAnimation = AnimationUtils.loadAnimation(activity, R.anim.animation_mainactive_waiting);
        LinearInterpolator lir = new LinearInterpolator();
        waitingAnimation.setInterpolator(lir);
        // The spinner starts at init whichever path follows; later steps only toggle the
        // visibility of its layout.
        imageViewWaiting.startAnimation(waitingAnimation);
        viewWaiting.setVisibility(View.VISIBLE);
        imageViewQRCode = (ImageView) rootView.findViewById(R.id.imageview_activeqrcode);
        viewErrorCode = rootView.findViewById(R.id.layout_errorresult);

        tempUserWebSocketCommunicator = new TempUserWebSocketCommunicator(activity);

        tempUserWsConnectCallback = new TempUserWsConnectCallback();
        // 房间信息已存在时直接视为授权完成
        if (DeviceRoomInfoConstants.get().deviceRoomInfo != null) {
            activeTip.setVisibility(View.GONE);
            if (deviceAuthorCallback != null) {
                deviceAuthorCallback.onDeviceAuthorFinish();
            }
        } else {
            startCheckDeviceAuthored();
        }

        // Tapping the error view reruns the whole check from the login request. This is the only
        // way out of the error state that doingShowErrorCode sets.
        viewErrorCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCheckDeviceAuthored();
            }
        });
    }

    private void startCheckDeviceAuthored() {
        // Posted to the UI thread because this method is also called from the websocket receive
        // callback.
        activity.runOnUiThread(() -> {
            viewErrorCode.setVisibility(View.GONE);
            viewWaiting.setVisibility(View.VISIBLE);
        });

        // Each call replaces the stored request, so release cancels only the most recent one.
        deviceLoginRequest = new DeviceLoginRequest(getDeviceAuthorRequestData(activity));
        deviceLoginRequest.request(new RequestCallback() {
            @Override
            public void onResponse(ResponseData data) {
                // data.code is the transport result and deviceAuthorData.code is the server's
                // answer inside it. Any nonzero transport code shows the generic error.
                if (data.code != 0) {
                    doingShowErrorCode(-1);
                } else {
                    DeviceAuthorData deviceAuthorData = (DeviceAuthorData) data.data;
                    if (deviceAuthorData.code == 0) {
                        if (activeState == -1) {
                            activeState = 1;
                        }
                        DeviceLoginInfoConstance.get().setDeviceAuthorData(deviceAuthorData);
                        doingRequestDeviceRoomInfo(deviceAuthorData.token);
                        // API.UT is assigned after the room-info request has been sent. The same
                        // token is also kept in DeviceLoginInfoConstance.
                        API.UT = deviceAuthorData.token;
                    } else if (deviceAuthorData.code == 400001) {
                        activity.runOnUiThread(() -> activeTip.setVisibility(View.VISIBLE));
                        if (deviceAuthorCallback != null) {
                            deviceAuthorCallback.onDeviceUnAuthor();
                        }
                        // The QR path starts whether or not a callback is set.
                        doingRequestQRCode();
                        if (activeState == -1) {
                            activeState = 0;
                        }
                    } else {
                        // 未知 错误码
                        doingShowErrorCode(deviceAuthorData.code);
                    }
                }
            }
        });
    }

    private void requestWSConnect(UserData userData) {
        // 创建长链接请求数据
        wsConnectRequest = new WsConnectRequest(userData.token, userData.id);
        // This callback and the ones below may run off the UI thread, which is why every view
        // change goes through runOnUiThread.
        wsConnectRequest.request(new RequestCallback() {
            @Override
            public void onResponse(ResponseData data) {
                if (data.code != 0) {
                    // 请求失败了
                    doingShowErrorCode(-1);
                } else {
                    Log.d("-----requestWSConnect:" + data.code + ",response:" + ((WSConnectData) data.data).code);
                    WSConnectData wsConnectData = (WSConnectData) data.data;
                    // 发起websocket连接
                    tempUserWebSocketCommunicator.setUrl(constructTempWebSocketURL(wsConnectData));
                    // The result of connecting comes back through tempUserWsConnectCallback.
                    // onConnected subscribes and shows the QR code; onConnectFaild shows the error
                    // view.
                    tempUserWebSocketCommunicator.connect(tempUserWsConnectCallback);
                }
            }
        });
    }

    private void doingRequestQRCode() {
        // 请求临时用户 显示二维码
        deviceTempLoginRequest = new DeviceTempLogin(SystemUtils.getRandomCode());
        // On success, userData is kept in the field. constructTempWebSocketURL and
        // getDeviceActiveCode both read it later, so it must be set before either of them runs.
        deviceTempLoginRequest.request(new RequestCallback() {
            @Override
            public void onResponse(ResponseData data) {
                if (data.code == 0) {
                    userData = (UserData) data.data;
                    requestWSConnect(userData);
                } else {
                    doingShowErrorCode(-1);
                }
            }
        });
    }

    /**
     * Whatever code is passed, the same error view is shown and the waiting layout is hidden.
     */
    private void doingShowErrorCode(int errorCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewWaiting.setVisibility(View.GONE);
                viewErrorCode.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs after room info has been stored. The toast appears only when activeState is 0. The
     * callback runs on the calling thread, not posted to the UI thread.
     */
    private void doingDeviceAuthoredOK() {
        if (activeState == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.get().showToast(activity.getResources().getString(R.string.activate_device_success), activity);
                    activeTip.setVisibility(View.GONE);
                }
            });
        }

        if (deviceAuthorCallback != null) {
            deviceAuthorCallback.onDeviceAuthorFinish();
        }
    }

    /**
     * Storing room info globally makes a later init skip the login check entirely.
     */
    private void doingRequestDeviceRoomInfo(String token) {
        deviceRoomInfoRequest = new DeviceRoomInfoRequest(token);
        deviceRoomInfoRequest.request(new RequestCallback() {
            @Override
            public void onResponse(ResponseData data) {
                if (data.code != 0) {
                    doingShowErrorCode(-1);
                } else {
                    DeviceRoomInfoConstants.get().setDeviceRoomInfo((DeviceRoomInfo) data.data);
                    doingDeviceAuthoredOK();
                }
            }
        });
    }

    private void doingShowQRCode() {
        // The code value is itself a JSON string, so the payload nests encoded JSON, e.g.
        // {"tag":"tvActivation","code":"{\"deviceName\":...,\"tempUserId\":...}"}. HashMap does
        // not fix the key order.
        Map params = new HashMap();
        params.put("tag", "tvActivation");
        params.put("code", getDeviceActiveCode(activity));
        activedCode = JSON.toJSONString(params);

        // The bitmap is built on a pool thread, and the view updates are posted back to the UI
        // thread. They show the activation layout with the QR image and hide the error and waiting
        // views.
        generateQRCode = ExcutorPool.submit(() -> {
            bitmapQRCode = QRCodeUtil.createQRCodeBitmap(activedCode, bitmapWidth, bitmapHeight);
            activity.runOnUiThread(() -> {
                viewErrorCode.setVisibility(View.GONE);
                imageViewQRCode.setImageBitmap(bitmapQRCode);
                imageViewQRCode.setVisibility(View.VISIBLE);
                layoutActiveDeviceView.setVisibility(View.VISIBLE);
                viewWaiting.setVisibility(View.GONE);
            });
        });
    }

    /**
     * Builds the login body as JSON: device name, MAC address as serialNumber, app and system
     * versions, and the current time in milliseconds as a string.
     */
    public String getDeviceAuthorRequestData(Context context) {
        Map params = new HashMap();
        params.put("deviceName", SystemUtils.getDeviceName(context));
        params.put("serialNumber", SystemUtils.getMacAddress(context));
        params.put("softwareVersion", SystemUtils.getAppVersionName(context));
        params.put("systemVersion", SystemUtils.getSystemVersion(context));
        params.put("timestamp", System.currentTimeMillis() + "");
        params.put("sign", "");
        return JSON.toJSONString(params);
    }

    /**
     * Needs userData from the temp login. The tempUserId links the scanned code to the socket
     * client that waits for activation.
     */
    public String getDeviceActiveCode(Context context) {
        Map params = new HashMap();
        params.put("deviceName", SystemUtils.getDeviceName(context));
        params.put("serialNumber", SystemUtils.getMacAddress(context));
        params.put("tempUserId", userData.id);
        return JSON.toJSONString(params);
    }

    public String constructTempWebSocketURL(WSConnectData wsConnectData) {
        String urlStr = "wss://" + wsConnectData.imAddress;
        urlStr += "?ut=" + userData.token;
        urlStr += "&p=v";
        urlStr += "&clientId=" + userData.id;
        urlStr += "&busType=activation";
        urlStr += "&token=" + wsConnectData.imToken;
        // the url carries tokens, so only the address is logged
        android.util.Log.d(TAG, "target url::::::wss://" + wsConnectData.imAddress);
        return urlStr;
    }

    /**
     * Handles socket events for the temporary user. Only connect, failure and received data do
     * anything.
     */
    private class TempUserWsConnectCallback implements CommunicatorCallback {

        @Override
        public boolean onReceiveData(int code, byte[] datas) {
            // The bytes are decoded with the platform default charset before JSON parsing.
            String jsonData = new String(datas);
            android.util.Log.d(TAG, "received data::::::::::" + jsonData);
            JSONObject receivedDataObject = JSON.parseObject(jsonData);
            if (receivedDataObject.containsKey("action")) {
                // Only a message whose action is activation acts; any other message is ignored.
                // The method returns false for every message.
                if (receivedDataObject.getString("action").equals("activation")) {
                    // The login check is rerun before the socket is dropped, and the now-activated
                    // state is picked up through its code 0 branch.
                    startCheckDeviceAuthored();
                    tempUserWebSocketCommunicator.disconnect();
                }
            }
            return false;
        }

        @Override
        public void onConnected() {
            // Sends
            // {"address":"cc","action":"subscribe","body":{"sources":[{"type":"activateDevice_"}]}}
            // with code 0 before the QR code is shown, so activation events can arrive once it is
            // scanned.
            Map root = new HashMap();
            root.put("address", "cc");
            root.put("action", "subscribe");
            Map body = new HashMap();
            List sources = new ArrayList();
            Map source = new HashMap();
            source.put("type", "activateDevice_");
            sources.add(source);
            body.put("sources", sources);
            root.put("body", body);

            String subscribeData = JSON.toJSONString(root);
            tempUserWebSocketCommunicator.send(0, subscribeData.getBytes());
            doingShowQRCode();
        }

        @Override
        public void onDisconnect(int code, String reason) {

        }

        @Override
        public void onRetryConnectFailed() {

        }

        @Override
        public void onRetrying(int retryTimes) {

        }

        @Override
        public void onConnectFaild(int time, String errMsg) {
            // A failed connection leaves the error view up; tapping it restarts the check.
            android.util.Log.d(TAG, "websocket connected failed:::::::::::::");
            doingShowErrorCode(-1);
        }
    }

    /**
     * onDeviceAuthorFinish fires when room info is stored, or at init when it already exists.
     * onDeviceUnAuthor fires when login answers 400001. Calls from network callbacks may arrive
     * off the UI thread.
     */
    public interface DeviceAuthorCallback {
        void onDeviceAuthorFinish();

        void onDeviceUnAuthor();
    }
}
