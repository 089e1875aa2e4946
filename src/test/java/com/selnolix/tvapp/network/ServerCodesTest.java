package com.selnolix.tvapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.selnolix.standin.MeetingServer;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.tvapp.network.data.DeviceAuthorData;
import com.selnolix.tvapp.network.data.DeviceRoomInfo;
import com.selnolix.tvapp.network.data.OpenRoomData;
import com.selnolix.tvapp.network.data.UserData;
import com.selnolix.tvapp.network.request.ChangeRoomPwdRequest;
import com.selnolix.tvapp.network.request.DeviceLoginRequest;
import com.selnolix.tvapp.network.request.DeviceRoomInfoRequest;
import com.selnolix.tvapp.network.request.DeviceTempLogin;
import com.selnolix.tvapp.network.request.JoinRoomRequest;
import com.selnolix.tvapp.network.request.OpenRoomRequest;
import com.selnolix.tvapp.network.response.ResponseData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** The server's codes as the app's own request classes read them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerCodesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MeetingServer.start();
    }

    private static String deviceInfo(String serial) {
        Map<String, String> info = new HashMap<>();
        info.put("deviceName", "TV");
        info.put("serialNumber", serial);
        return JSON.toJSONString(info);
    }

    /** Binds serial the way the phone does, from the QR the TV shows; returns the device token. */
    static String boundDevice(String serial) throws Exception {
        new DeviceLoginRequest(deviceInfo(serial)).syncRequest();
        UserData temp = (UserData) new DeviceTempLogin("f" + serial).syncRequest().data;
        MeetingServer.bindFromPhone("{\"tag\":\"tvActivation\",\"code\":\"{\\\"serialNumber\\\":\\\"" + serial
                + "\\\",\\\"tempUserId\\\":\\\"" + temp.id + "\\\"}\"}", "owner-" + serial);
        return ((DeviceAuthorData) new DeviceLoginRequest(deviceInfo(serial)).syncRequest().data).token;
    }

    @Test
    public void deviceLoginIsUnboundUntilThePhoneBindsItAndRejectsAMissingSerial() throws Exception {
        ResponseData unbound = new DeviceLoginRequest(deviceInfo("SN-LOGIN")).syncRequest();
        assertEquals(0, unbound.code);
        assertEquals(400001, ((DeviceAuthorData) unbound.data).code);

        UserData temp = (UserData) new DeviceTempLogin("finger1").syncRequest().data;
        MeetingServer.bindFromPhone("{\"tag\":\"tvActivation\",\"code\":\"{\\\"serialNumber\\\":\\\"SN-LOGIN\\\",\\\"tempUserId\\\":\\\""
                + temp.id + "\\\"}\"}", "13800000000");
        ResponseData bound = new DeviceLoginRequest(deviceInfo("SN-LOGIN")).syncRequest();
        assertEquals(0, ((DeviceAuthorData) bound.data).code);
        assertTrue(((DeviceAuthorData) bound.data).token.length() > 0);
        assertEquals("13800000000", DeviceInfoConstants.get().deviceInfo.ownerAccount);

        ResponseData other = new DeviceLoginRequest("{}").syncRequest();
        assertEquals(400, other.httpCode);
        assertTrue(other.code != 0 && other.code != 400001);
    }

    @Test
    public void joiningAPasswordRoomAsksForThePasswordThenLetsTheRightOneIn() throws Exception {
        String tv = boundDevice("SN-JOIN");
        DeviceRoomInfo room = (DeviceRoomInfo) new DeviceRoomInfoRequest(tv).syncRequest().data;
        new OpenRoomRequest(tv, "", room.roomNumber, room.roomNumber).syncRequest();
        assertEquals(0, new ChangeRoomPwdRequest(tv, room.roomNumber, "2468").syncRequest().code);
        String guest = ((UserData) new DeviceTempLogin("finger2").syncRequest().data).token;

        assertEquals(300101, new JoinRoomRequest(room.roomNumber, guest, "").syncRequest().code);
        assertEquals(300101, new JoinRoomRequest(room.roomNumber, guest, "1111").syncRequest().code);
        ResponseData joined = new JoinRoomRequest(room.roomNumber, guest, "2468").syncRequest();
        assertEquals(0, joined.code);
        OpenRoomData data = (OpenRoomData) joined.data;
        assertEquals(room.roomNumber, data.roomCode);
        assertTrue(data.get2ConnectWsUrl(room.userId, "TV").startsWith("wss://" + MeetingServer.HOST + "/meeting?hub="));
    }
}
