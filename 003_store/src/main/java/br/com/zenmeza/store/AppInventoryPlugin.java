/*
 * Capacitor plugin whose single call checks three fixed packages and resolves with an "apps" array
 * holding id, package name, version name and version code for each one present on the device.
 */
package br.com.zenmeza.store;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppInventory")
public class AppInventoryPlugin extends Plugin {
    @PluginMethod
    public void installed(PluginCall call) {
        JSArray apps = new JSArray();
        // Each pair holds the short id returned to JavaScript, then the Android package name that
        // is looked up.
        String[][] candidates = {
            {"store", "br.com.zenmeza.store"},
            {"control", "br.com.zenmeza.control"},
            {"easychat", "br.com.zenmeza.easychat.mobile"}
        };
        for (String[] candidate : candidates) {
            try {
                PackageInfo info = getContext().getPackageManager().getPackageInfo(candidate[1], 0);
                JSObject item = new JSObject();
                item.put("id", candidate[0]);
                item.put("packageName", candidate[1]);
                // A missing version name is reported as "0".
                item.put("version", info.versionName == null ? "0" : info.versionName);
                // getLongVersionCode exists only from API 28, so older devices read the int
                // versionCode field.
                item.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
                apps.put(item);
            } catch (Exception ignored) {
                // Packages that are not installed are left out of the list.
            }
        }
        JSObject result = new JSObject();
        result.put("apps", apps);
        // Resolves even when nothing is found, with an empty array.
        call.resolve(result);
    }
}
