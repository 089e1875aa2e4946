/*
 * Stands in for a second member of a meeting on the maker's meeting server (another user's phone
 * or PC client): it takes a temporary user, joins a room over HTTP like the app does, then talks
 * on the meeting socket and keeps what the server sends it. Used by tests and runs.
 */
package com.selnolix.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class MeetingPeer extends WebSocketListener {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final List<JSONObject> received = new ArrayList<>();
    private WebSocket socket;
    private String ut;
    public JSONObject joinHub, joinIwb;

    /** POSTs body (JSON text) with the ut header when given; returns the JSON answer. */
    public static JSONObject post(String url, String ut, String body) throws IOException {
        Request.Builder request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), body));
        if (ut != null) {
            request.header("ut", ut);
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }

    /** Joins room roomCode (password pwd, may be "") as a new temporary user named name. */
    public static MeetingPeer join(String roomCode, String pwd, String name) throws Exception {
        JSONObject user = post(MeetingServer.BASE + "/user_api/1/user/fingerauth?finger="
                + UUID.randomUUID().toString().replace("-", ""), null, "{}");
        String userId = user.getJSONObject("user").getString("id");
        JSONObject joined = post(MeetingServer.BASE + "/conference_api/1/meeting/join/" + roomCode + "?pwd=" + pwd,
                user.getString("token"), "{}");
        if (joined.getIntValue("code") != 0) {
            throw new IOException("join refused: " + joined);
        }
        JSONObject contract = joined.getJSONObject("contract");
        MeetingPeer peer = new MeetingPeer();
        peer.ut = user.getString("token");
        peer.socket = CLIENT.newWebSocket(new Request.Builder().url(contract.getString("server")
                + "?hub=" + contract.getString("id") + "&r=" + contract.getString("role") + "&cid=" + userId
                + "&cname=" + name + "&accessToken=" + contract.getString("accessToken") + "&p=p&f=q").build(), peer);
        peer.joinHub = peer.await("onJoinHub", 10000).getJSONObject("body");
        peer.joinIwb = peer.await("onJoinIWB", 10000).getJSONObject("body");
        return peer;
    }

    public String meId() {
        return joinHub.getString("MEID");
    }

    public void send(String address, String action, JSONObject body) {
        socket.send(MeetingServer.obj("address", address, "action", action, "body", body).toJSONString());
    }

    /** Takes the first frame with this action received so far or within millis; null if none. */
    public synchronized JSONObject await(String action, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            for (JSONObject frame : received) {
                if (action.equals(frame.getString("action"))) {
                    received.remove(frame);
                    return frame;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Uploads a document to share in room roomCode, as a member's client does; returns the file server's answer. */
    public JSONObject uploadShareFile(String roomCode, String fileName, byte[] bytes) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.MIXED).addFormDataPart("file", fileName,
                RequestBody.create(MediaType.parse("application/octet-stream"), bytes)).build();
        Request request = new Request.Builder().url(MeetingServer.BASE + "/api/v1/convert/office?roomNum=" + roomCode)
                .header("ut", ut).post(body).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }

    public void leave() {
        socket.close(1000, "self_disconnect");
    }

    @Override
    public synchronized void onMessage(WebSocket webSocket, String text) {
        received.add(JSON.parseObject(text));
        notifyAll();
    }

    @Override
    public synchronized void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        received.add(MeetingServer.obj("action", "closed", "body", MeetingServer.obj("reason", reason)));
        notifyAll();
    }
}
