package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void loginBindsTheDeviceAndOpensTheDashboard() {
        MainActivity main = login("employee", "emp1234");
        DeviceIdentityManager identity = new DeviceIdentityManager(main);
        assertTrue(identity.isDeviceBound());
        assertEquals("employee", identity.getUsername());
        waitUntil(() -> screenText(main).contains("ZX-2041"));
    }
}
