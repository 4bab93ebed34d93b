/*
 * Drives the update flow through Device against a release server that offers versionCode 2. A
 * check downloads the APK, verifies it and records readyVersion. The ready notice opens the
 * package installer, and disabling updates cancels both works. Each test starts once the start's
 * own periodic run has made version 2 ready; check() undoes that state so the next run has to
 * download and verify again.
 */
package br.com.zenmeza.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import device.Device;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against the release server's stand-in that stubs/serve starts with an APK of versionCode 2 signed by the release key. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  Device device;
  // The start's own periodic run has its update ready before each test: a second run at once would share its download
  @Before public void start() throws Exception { device = new Device().start(); for (int i = 0; i < 100 && ready() == 0; i++) device.pass(0.2); }
  @After public void close() { device.close(); }
  JSONObject call(String method, String options) throws Exception { return device.call("AppUpdates", method, new JSONObject(options)); }
  long ready() { return device.app.getSharedPreferences("updates", Context.MODE_PRIVATE).getLong("readyVersion", 0); }
  /**
   * Reads the first WorkInfo of a unique name, and throws if nothing was enqueued under it.
   */
  WorkInfo.State state(String work) throws Exception { return WorkManager.getInstance(device.app).getWorkInfosForUniqueWork(work).get().get(0).getState(); }
  /** Forgets the ready update, then asks for a check and lets it run. */
  void check() throws Exception {
    // Cancels any pending on-demand run and deletes artifact 2, so the check that follows has to
    // download again.
    WorkManager.getInstance(device.app).cancelUniqueWork("zenmeza-update-now"); UpdateWorker.artifact(device.app, 2).delete();
    device.app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().remove("readyVersion").commit(); call("check", "{}"); device.pass(3);
  }

  @Test public void reportsAndAsksForNotifications() throws Exception {
    // notifications is false because POST_NOTIFICATIONS has not been granted yet in this test.
    assertEquals("{\"versionCode\":1,\"enabled\":true,\"readyVersion\":2,\"notifications\":false}", call("info", "{}").getJSONObject("data").toString());
    // The call returns null because it is waiting for the user's answer to the permission request.
    assertNull(call("notifications", "{}"));
    assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(shadowOf(device.main.get()).getLastRequestedPermission().requestedPermissions));
    device.step(new JSONObject("{'grant':false}"));
    // A refusal still resolves call 2, and an on-demand check is enqueued anyway.
    assertTrue(device.reply("2").getBoolean("success")); assertEquals(1, WorkManager.getInstance(device.app).getWorkInfosForUniqueWork("zenmeza-update-now").get().size());
  }

  @Test public void checkDownloadsVerifiesAndInstalls() throws Exception {
    shadowOf(device.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); check();
    assertEquals(2, ready()); assertEquals("Atualização pronta | Versão 1.1 baixada. Toque para instalar.", device.shown.get("601"));
    // "installs" lets the app request package installs, so the tap on notice 601 reaches the
    // installer intent.
    device.step(new JSONObject("{'installs':true}")); device.step(new JSONObject("{'tap':601}"));
    Intent install = device.started.get(device.started.size() - 1);
    assertEquals(Intent.ACTION_VIEW, install.getAction()); assertEquals("application/vnd.android.package-archive", install.getType());
    // The APK is served through the app's FileProvider as
    // updates/ZenmeZa-Control-<versionCode>.apk.
    assertEquals("content://br.com.zenmeza.control.fileprovider/updates/ZenmeZa-Control-2.apk", install.getData().toString());
  }

  @Test public void refusesWhatDoesNotVerify() throws Exception {
    PackageInfo installed = shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo(device.app.getPackageName()); SigningInfo signer = installed.signingInfo;
    // A signer that differs from the installed app's keeps the update from becoming ready.
    installed.signingInfo = Device.signing(new Signature[] {new Signature("0102")}); check(); assertEquals(0, ready());
    installed.signingInfo = signer;
    // The release APK is altered in place. An extra byte changes its size; a flipped last bit
    // keeps the size but changes the digest. The finally block restores the file for later tests.
    Path apk = Paths.get(System.getProperty("release.apk")); byte[] original = Files.readAllBytes(apk), changed = original.clone(); changed[changed.length - 1] ^= 1;
    try {
      Files.write(apk, Arrays.copyOf(original, original.length + 1)); check(); assertEquals(0, ready()); // size
      Files.write(apk, changed); check(); assertEquals(0, ready()); // SHA-256
    } finally { Files.write(apk, original); }
    // With version 2 installed, version 2 is no upgrade and is not readied. Back at version 1 the
    // same check succeeds, which shows that the earlier refusals came from the changes.
    installed.setLongVersionCode(2); check(); assertEquals(0, ready());
    installed.setLongVersionCode(1); check(); assertEquals(2, ready());
  }

  @Test public void disablingCancelsBothWorks() throws Exception {
    call("check", "{}"); call("setEnabled", "{'enabled':false}");
    assertEquals(WorkInfo.State.CANCELLED, state("zenmeza-updates")); assertEquals(WorkInfo.State.CANCELLED, state("zenmeza-update-now"));
    // While updates are disabled, a check readies nothing.
    check(); assertEquals(0, ready());
    // Re-enabling schedules the periodic work again.
    call("setEnabled", "{'enabled':true}"); assertTrue(state("zenmeza-updates") != WorkInfo.State.CANCELLED);
  }

  @Test public void releaseSocketStartsARun() throws Exception {
    // Saving a server leads to an on-demand update run within two seconds.
    device.call("ServerVault", "save", new JSONObject("{'servers':[{'id':'local','url':'http://localhost:3100','apiKey':'chave-local'}]}")); device.pass(2);
    assertEquals(1, WorkManager.getInstance(device.app).getWorkInfosForUniqueWork("zenmeza-update-now").get().size());
  }
}
