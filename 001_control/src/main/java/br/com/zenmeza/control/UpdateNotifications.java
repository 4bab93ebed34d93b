/*
 * Posts the notice that a downloaded update is ready to install. When notifications are turned
 * off, or from Android 13 when POST_NOTIFICATIONS has not been granted, it returns without posting
 * anything.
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

public final class UpdateNotifications {
  /**
   * Tapping opens InstallUpdateActivity, which checks the artifact again before installing. The
   * fixed id 601 makes a newer ready version replace the previous notice.
   */
  public static void show(Context context, long versionCode, String versionName) {
    // Nothing is queued when this returns early, so a notice skipped here does not appear later
    // once the permission is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("updates", "Atualizações do app", NotificationManager.IMPORTANCE_DEFAULT));
    // Request code 601 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose versionCode
    // extra is replaced on each call.
    PendingIntent intent = PendingIntent.getActivity(context, 601, new Intent(context, InstallUpdateActivity.class).putExtra("versionCode", versionCode), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // setAutoCancel removes the notice once it is tapped.
    NotificationManagerCompat.from(context).notify(601, new NotificationCompat.Builder(context, "updates").setSmallIcon(R.drawable.ic_server_status).setContentTitle("Atualização pronta")
        .setContentText("Versão " + versionName + " baixada. Toque para instalar.").setContentIntent(intent).setAutoCancel(true).build());
  }
}
