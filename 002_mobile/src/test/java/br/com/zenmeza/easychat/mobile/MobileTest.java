/*
 * Starts the easychat mobile app under Device and checks that the Capacitor bridge answers a
 * plugin call.
 */
package br.com.zenmeza.easychat.mobile;

import static org.junit.Assert.assertTrue;

import device.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileTest {
  @Test public void startsTheBridge() throws Exception {
    Device device = new Device().start();
    // Capacitor's own WebView plugin answers once the bridge is up
    assertTrue(device.call("WebView", "getServerBasePath", new JSONObject()).getBoolean("success"));
    device.close();
  }
}
