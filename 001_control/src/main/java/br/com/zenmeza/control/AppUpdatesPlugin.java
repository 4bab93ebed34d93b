/*
 * Capacitor plugin "AppUpdates" that lets the web layer inspect and drive app updates. The
 * "updates" SharedPreferences hold the state it shares with the update worker: the "enabled" flag
 * it writes and the "readyVersion" it reads. notifications, notificationsResult and check each
 * call UpdateWorker.schedule, UpdateWorker.now and ServerStatusWorker.now before resolving.
 * install hands the stored readyVersion to InstallUpdateActivity.
 */
package br.com.zenmeza.control;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The alias "notifications" is the name getPermissionState and requestPermissionForAlias use for
 * POST_NOTIFICATIONS.
 */
@CapacitorPlugin(name = "AppUpdates", permissions = {
 @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
})
public class AppUpdatesPlugin extends Plugin {
 @PluginMethod public void info(PluginCall call) {
  try { JSObject result = new JSObject(); result.put("versionCode", UpdateWorker.installed(getContext())); result.put("enabled", UpdateWorker.enabled(getContext()));
   // Below Android 13 (TIRAMISU) notifications reports true because the runtime permission does
   // not exist there. readyVersion is 0 when none is stored.
   result.put("readyVersion", getContext().getSharedPreferences("updates", Context.MODE_PRIVATE).getLong("readyVersion", 0)); result.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED); call.resolve(result);
  } catch (Exception ex) { call.reject("Unable to inspect version"); } }
 @PluginMethod public void notifications(PluginCall call) {
  // On 13+ without the grant, the call is handed to notificationsResult and resolves there.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) requestPermissionForAlias("notifications", call, "notificationsResult");
  else { UpdateWorker.schedule(getContext()); UpdateWorker.now(getContext()); ServerStatusWorker.now(getContext()); call.resolve(); } }
 // Runs whether the user granted or denied, because the permission state is not checked here.
 @PermissionCallback private void notificationsResult(PluginCall call) { UpdateWorker.schedule(getContext()); UpdateWorker.now(getContext()); ServerStatusWorker.now(getContext()); call.resolve(); }
 @PluginMethod public void check(PluginCall call) { UpdateWorker.schedule(getContext()); UpdateWorker.now(getContext()); ServerStatusWorker.now(getContext()); call.resolve(); }
 // A missing or null "enabled" counts as false, and Boolean.TRUE.equals avoids unboxing null.
 @PluginMethod public void setEnabled(PluginCall call) { boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled"));
  getContext().getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
  // Disabling cancels both unique work names. Enabling schedules again.
  if (enabled) { UpdateWorker.schedule(getContext()); UpdateWorker.now(getContext()); } else { WorkManager.getInstance(getContext()).cancelUniqueWork("zenmeza-updates"); WorkManager.getInstance(getContext()).cancelUniqueWork("zenmeza-update-now"); }
  call.resolve(); }
 // Sends 0 when nothing is stored, and the activity then validates it.
 @PluginMethod public void install(PluginCall call) { long version = getContext().getSharedPreferences("updates", Context.MODE_PRIVATE).getLong("readyVersion", 0); getActivity().startActivity(new Intent(getContext(), InstallUpdateActivity.class).putExtra("versionCode", version)); call.resolve(); }
}
