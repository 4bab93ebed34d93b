/*
 * Mirrors a list of server status objects into the notification shade. show posts or updates one
 * low-importance notification per server, then cancels the notifications of servers missing from
 * the list; clear cancels all of them. Each notification is keyed by the server id as its tag
 * together with the shared id 998. Because of that key, a repeated show updates notifications in
 * place, and both methods can find their own notifications among the active ones.
 */
package br.com.zenmeza.control;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One notification per server, tagged with the server id, in the group whose summary is the
 * service's ongoing notification.
 */
public final class ServerStatusNotifications {
  /**
   * The same id is used for every server; the tag tells the servers apart.
   */
  private static final int SERVER = 998;

  public static boolean enabled(Context context) { return context.getSharedPreferences("server_status", Context.MODE_PRIVATE).getBoolean("enabled", true); }

  /**
   * Servers that left the preview lose their notification.
   */
  public static void show(Context context, JSONArray preview) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating a channel that already exists does not reset the settings the user changed, so
    // calling this on every show is allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("servers", "Estado dos servidores", NotificationManager.IMPORTANCE_LOW));
    // Request code 999 with FLAG_UPDATE_CURRENT gives every server notification the same
    // PendingIntent, which opens MainActivity.
    PendingIntent open = PendingIntent.getActivity(context, 999, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < preview.length(); i++) {
      // Entries that are not objects are skipped. optString returns "" for a missing id, so all
      // entries without an id share the tag "" and overwrite one another.
      JSONObject server = preview.optJSONObject(i); if (server == null) continue; ids.add(server.optString("id"));
      // Any status other than the four named ones, including a missing status, is shown as
      // offline.
      String status = server.optString("status"), state = "online".equals(status) ? "online" : "stale".equals(status) ? "sem dados recentes" : "unauthorized".equals(status) ? "chave recusada" : "connecting".equals(status) ? "conectando" : "offline";
      // %.0f rounds half up; for example, a cpu of 12.5 shows as "CPU 13%". A missing metric shows
      // as 0%, and an empty ip shows as a dash.
      String text = String.format(Locale.US, "CPU %.0f%% · RAM %.0f%% · Disco %.0f%% · IP %s", server.optDouble("cpu", 0), server.optDouble("ram", 0), server.optDouble("storage", 0), server.optString("ip").isEmpty() ? "—" : server.optString("ip"));
      // setOnlyAlertOnce and setSilent keep repeated updates of the same tag from making sound.
      manager.notify(server.optString("id"), SERVER, new NotificationCompat.Builder(context, "servers").setSmallIcon(R.drawable.ic_server_status).setContentTitle(server.optString("name", "Servidor") + " · " + state)
          .setContentText(text).setContentIntent(open).setGroup("zenmeza-servers").setOnlyAlertOnce(true).setSilent(true).build());
    }
    // This loop runs after the posting loop, so it removes only tags absent from this preview. An
    // empty preview removes every server notification.
    for (StatusBarNotification shown : manager.getActiveNotifications()) if (shown.getId() == SERVER && !ids.contains(shown.getTag())) manager.cancel(shown.getTag(), SERVER);
  }

  public static void clear(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification shown : manager.getActiveNotifications()) if (shown.getId() == SERVER) manager.cancel(shown.getTag(), SERVER);
  }
}
