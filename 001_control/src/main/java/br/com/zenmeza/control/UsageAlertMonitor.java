/*
 * Raises alerts when a server's CPU, RAM or storage reading reaches a configured limit. The
 * settings live as one JSON string under "config" in the "usage_alerts" preferences: save
 * validates them before writing, and settings reads them back. check compares each metric of an
 * online server with its limit and rate-limits per server and metric, using timestamps kept in the
 * same preferences. It then broadcasts ACTION inside the app while AppVisibility.visible is set,
 * or otherwise posts a system notification.
 */
package br.com.zenmeza.control;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONObject;

public final class UsageAlertMonitor {
  public static final String ACTION = "br.com.zenmeza.control.USAGE_ALERT";

  /**
   * With nothing stored, a default config is parsed. If the stored string is unparseable, an empty
   * object is returned, and check then falls back to its own defaults: enabled, limit 90, 5
   * minutes.
   */
  public static JSONObject settings(Context context) {
    try {
      return new JSONObject(context.getSharedPreferences("usage_alerts", Context.MODE_PRIVATE)
          .getString("config", "{\"enabled\":true,\"cpu\":90,\"ram\":90,\"storage\":90,\"cooldownMinutes\":5}"));
    } catch (Exception ignored) { return new JSONObject(); }
  }

  public static void save(Context context, JSONObject input) throws Exception {
    // Must be a real JSON boolean; the string "true" is rejected.
    if (!(input.opt("enabled") instanceof Boolean)) throw new IllegalArgumentException("enabled inválido");
    for (String key : new String[] {"cpu", "ram", "storage"}) {
      // getDouble throws if the key is missing or not numeric, so save fails before writing
      // anything.
      double value = input.getDouble(key);
      if (!Double.isFinite(value) || value < 1 || value > 100) throw new IllegalArgumentException("Limites devem estar entre 1 e 100");
    }
    int minutes = input.getInt("cooldownMinutes");
    if (minutes < 1 || minutes > 120) throw new IllegalArgumentException("Intervalo deve estar entre 1 e 120 minutos");
    // commit writes synchronously and reports failure, which becomes an exception here.
    if (!context.getSharedPreferences("usage_alerts", Context.MODE_PRIVATE).edit().putString("config", input.toString()).commit())
      throw new IllegalStateException("Falha ao salvar alertas");
  }

  /**
   * Synchronized so two concurrent calls cannot both pass the cooldown check for the same key
   * before either stores its timestamp.
   */
  public static synchronized void check(Context context, JSONObject server) {
    JSONObject settings = settings(context);
    if (!settings.optBoolean("enabled", true) || !"online".equals(server.optString("status"))) return;
    long now = System.currentTimeMillis();
    // A zero or negative setting is raised to 1 minute; for example, 5 minutes gives 300000 ms.
    long cooldown = Math.max(1, settings.optInt("cooldownMinutes", 5)) * 60000L;
    for (String metric : new String[] {"cpu", "ram", "storage"}) {
      double value = server.optDouble(metric, Double.NaN);
      double limit = settings.optDouble(metric, 90);
      // A missing or non-numeric reading becomes NaN and is skipped. A reading equal to the limit
      // still alerts, e.g. 90.0 against 90.
      if (!Double.isFinite(value) || value < limit) continue;
      // Uses id, or else name, e.g. "srv1:cpu". With neither present, all such servers share
      // ":cpu".
      String key = server.optString("id", server.optString("name")) + ":" + metric;
      // An unseen key reads 0, so the first alert always passes.
      if (now - context.getSharedPreferences("usage_alerts", Context.MODE_PRIVATE).getLong(key, 0) < cooldown) continue;
      context.getSharedPreferences("usage_alerts", Context.MODE_PRIVATE).edit().putLong(key, now).apply();

      String name = server.optString("name", "Servidor");
      String label = "cpu".equals(metric) ? "CPU" : "ram".equals(metric) ? "RAM" : "Disco";
      // Locale.US keeps a dot decimal, e.g. "Web: CPU em 93.4% (limite 90%)".
      String message = String.format(Locale.US, "%s: %s em %.1f%% (limite %.0f%%)", name, label, value, limit);
      // setPackage keeps the broadcast inside this app.
      if (AppVisibility.visible) context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName())
          .putExtra("serverName", name).putExtra("resource", metric).putExtra("value", value).putExtra("threshold", limit).putExtra("message", message));
      else notify(context, name, message);
    }
  }

  private static void notify(Context context, String name, String message) {
    // Without the permission on Android 13+, the alert is dropped silently; its cooldown timestamp
    // has already been stored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return;
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Android 8+ requires the channel to exist before posting to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("usage-alerts", "Alertas de uso elevado", NotificationManager.IMPORTANCE_HIGH));
    PendingIntent intent = PendingIntent.getActivity(context, 501, new Intent(context, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The fixed id 501 makes each alert replace the previous one, so only the latest alert stays
    // visible.
    NotificationManagerCompat.from(context).notify(501, new NotificationCompat.Builder(context, "usage-alerts")
        .setSmallIcon(R.drawable.ic_server_status).setContentTitle("Uso elevado · " + name).setContentText(message)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentIntent(intent).setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH).build());
  }

}
