package com.selnolix.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selnolix.utils.QRCodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationQrTest {

    @Test
    public void activationQrDecodesToItsContentAndEmptyTextGivesNone() throws Exception {
        String content = "{\"tag\":\"tvActivation\",\"code\":\"{\\\"serialNumber\\\":\\\"02:00:00:00:00:00\\\",\\\"tempUserId\\\":\\\"t1\\\"}\"}";
        assertEquals(content, QrCodes.decode(QRCodeUtil.createQRCodeBitmap(content, 300, 300)));
        assertNull(QRCodeUtil.createQRCodeBitmap("", 300, 300));
    }
}
