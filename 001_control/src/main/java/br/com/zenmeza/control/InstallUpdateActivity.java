/*
 * Invisible step that passes the downloaded package for the requested versionCode to the system
 * installer through a FileProvider content URI. On Android 8+, when package installs are not
 * allowed, it first opens the unknown-sources settings screen and retries when resumed.
 */
package br.com.zenmeza.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

public class InstallUpdateActivity extends Activity {
 private boolean waiting = false;

 @Override public void onResume() {
  super.onResume();
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
   // waiting means settings were already shown once, so coming back still without permission gives
   // up.
   if (waiting) { finish(); return; }
   waiting = true; startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); return;
  }
  try { long version = getIntent().getLongExtra("versionCode", 0); File file = UpdateWorker.artifact(this, version);
   // A missing or invalid artifact asks UpdateWorker.now for a fresh one and closes.
   if (!file.exists() || !UpdateWorker.validPackage(this, file, version)) { UpdateWorker.now(this); finish(); return; }
   Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
   startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
  } catch (Exception ignored) { } finally { finish(); }
 }
}
