/*
 * Checks that AppInventory lists the store itself together with the known apps installed on the
 * device, each with its version name and code.
 */
package br.com.zenmeza.store;

import static org.junit.Assert.assertEquals;

import device.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
  @Test public void listsTheInstalledApps() throws Exception {
    Device device = new Device().start();
    // Adds an installed control app, version 1.4.0 with code 14, to the package manager before the
    // listing is asked for.
    device.step(new JSONObject("{\"installed\":[{\"packageName\":\"br.com.zenmeza.control\",\"versionName\":\"1.4.0\",\"versionCode\":14}]}"));
    JSONArray apps = device.call("AppInventory", "installed", new JSONObject()).getJSONObject("data").getJSONArray("apps");
    // easychat is not installed and is left out; the store itself comes from its manifest
    assertEquals("[{\"id\":\"store\",\"packageName\":\"br.com.zenmeza.store\",\"version\":\"1.0\",\"versionCode\":1},"
        + "{\"id\":\"control\",\"packageName\":\"br.com.zenmeza.control\",\"version\":\"1.4.0\",\"versionCode\":14}]", apps.toString());
    device.close();
  }
}
