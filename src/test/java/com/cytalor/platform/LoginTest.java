package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;

import org.junit.Test;

public class LoginTest extends SdkTestBase {

    @Test
    public void autoLoginStoresTheUserAndTellsTheGame() throws Exception {
        CytalorGameSDK.getInstance().login(app);
        awaitStatus(Constants.LOGIN_SUCCESS);
        assertTrue(LoginUtil.getInstance().isLogin());
        assertEquals("device-1", server.last("/api/auto_login").get("device_id"));
        assertEquals(server.last("/api/auto_login").get("uid"), "");
        assertTrue(PreferenceHelper.getUid(app).startsWith("u"));
    }
}
