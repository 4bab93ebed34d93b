/*
 * Connects the page to the server-status features. Four plugin methods let the page read and
 * change three groups of settings: server notifications, persistent connections and usage alerts.
 * Alerts broadcast by UsageAlertMonitor come back to the page as "usageAlert" events. The receiver
 * is registered in load and unregistered in handleOnDestroy, so events reach the page only between
 * those two calls. setEnabled and setPersistent write the "enabled" and "persistent" keys of the
 * private "server_status" preferences, and ServerStatusNotifications.enabled reads the first of
 * these back with a default of true.
 */
package br.com.zenmeza.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The page addresses the plugin by this name, as the tests do with calls such as
 * ("ServerNotifications", "setAlerts").
 */
@CapacitorPlugin(name = "ServerNotifications")
public class ServerNotificationsPlugin extends Plugin {
 /**
  * Hands UsageAlertMonitor's broadcast, sent while the app is visible, to the page as the "usageAlert" event.
  */
 private final BroadcastReceiver alerts = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
  // When the value or threshold extra is missing, the page receives 0 for it.
  JSObject alert = new JSObject(); alert.put("serverName", intent.getStringExtra("serverName")); alert.put("resource", intent.getStringExtra("resource")); alert.put("value", intent.getDoubleExtra("value", 0));
  alert.put("threshold", intent.getDoubleExtra("threshold", 0)); alert.put("message", intent.getStringExtra("message")); notifyListeners("usageAlert", alert); } };

 @Override public void load() { IntentFilter filter = new IntentFilter(UsageAlertMonitor.ACTION);
  // Android 13 added the export flag. RECEIVER_NOT_EXPORTED keeps other apps from sending to this
  // receiver; older versions take the two-argument form.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().registerReceiver(alerts, filter, Context.RECEIVER_NOT_EXPORTED); else getContext().registerReceiver(alerts, filter); }
 @Override protected void handleOnDestroy() { getContext().unregisterReceiver(alerts); }

 @PluginMethod public void info(PluginCall call) { JSObject result = new JSObject(); result.put("enabled", ServerStatusNotifications.enabled(getContext())); result.put("persistent", ServerConnectionService.enabled(getContext()));
  // "running" is the service's static flag at the moment of the call. "alerts" is the settings
  // object that UsageAlertMonitor.settings returns.
  result.put("running", ServerConnectionService.running); result.put("alerts", UsageAlertMonitor.settings(getContext())); call.resolve(result); }
 // A missing or non-boolean "enabled" counts as false. Turning them off clears the server notifications; start
 // reloads the running service, whose render then shows the connection count again.
 @PluginMethod public void setEnabled(PluginCall call) { boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled"));
  // apply writes to disk later, but it updates the in-memory value at once, so the reads that
  // follow in this call already see the new setting.
  getContext().getSharedPreferences("server_status", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
  if (!enabled) ServerStatusNotifications.clear(getContext()); ServerConnectionService.start(getContext()); call.resolve(); }
 // Persistent mode is the only way back after the notification's "Pausar conexões" turned it off.
 @PluginMethod public void setPersistent(PluginCall call) { boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled"));
  getContext().getSharedPreferences("server_status", Context.MODE_PRIVATE).edit().putBoolean("persistent", enabled).apply();
  // Unlike setEnabled, this method starts the service or stops it outright instead of always
  // calling start.
  if (enabled) ServerConnectionService.start(getContext()); else ServerConnectionService.stop(getContext()); call.resolve(); }
 /**
  * Validation happens inside UsageAlertMonitor.save, and its exception message becomes the
  * rejection text. For example, a cpu limit of 0 is rejected with "Limites devem estar entre 1 e
  * 100".
  */
 @PluginMethod public void setAlerts(PluginCall call) { try { UsageAlertMonitor.save(getContext(), call.getData()); call.resolve(); } catch (Exception error) { call.reject(error.getMessage()); } }
}
