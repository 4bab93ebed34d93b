/*
 * Stand-in for the Android device, not part of the apps: the launcher that starts an app under Robolectric and plays the
 * device's part. It installs the manifest's content providers, starts the app's MainActivity, creates the services the app
 * starts and destroys those it stops, delivers network changes, answers for the speech recognizer, the user's permission
 * choice, the package parser and the other apps installed, and prints what the device shows. Started as a test:
 * mvn -pl APP test -Dtest=Device -Dsteps=FILE (README). The tests use it the same way.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.content.pm.parsing.result.ParseResult;
import android.content.pm.parsing.result.ParseTypeImpl;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.util.apk.ApkSignatureVerifier;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Device {
  /** The page: keeps every script that the bridge evaluates in it (ShadowWebView keeps only the last). */
  @Implements(WebView.class) public static class Page extends ShadowWebView {
    static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); }
  }
  /** The package parser: Robolectric's gives package and version; the signers are read from the APK's signing block. */
  @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false) public static class Parser extends ShadowApplicationPackageManager {
    @Implementation protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      // Unlike Android's archive parser, this stub drops the signing flags and reads the
      // certificates with unsafeGetCertsWithoutVerification. It therefore reports an APK's signers
      // without checking its signatures.
      PackageInfo info = super.getPackageArchiveInfo(path, flags & ~(PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES));
      ParseResult<SigningDetails> signers = ApkSignatureVerifier.unsafeGetCertsWithoutVerification(ParseTypeImpl.forDefaultParsing(), path, SigningDetails.SignatureSchemeVersion.JAR);
      if (info != null && !signers.isError()) info.signingInfo = signing(signers.getResult().getSignatures());
      return info;
    }
  }
  public static SigningInfo signing(Signature[] signatures) { SigningInfo info = new SigningInfo(); ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signatures); return info; }

  public final Application app = RuntimeEnvironment.getApplication();
  public ActivityController<Activity> main;
  /** Every reply and event that reached the page, in order. */
  public final List<String> page = new ArrayList<>();
  private final Map<String, ServiceController<Service>> services = new HashMap<>();
  /** The notifications on screen (tag:id, title | text [actions]) and the activities the app started. */
  public Map<String, String> shown = new TreeMap<>();
  public final List<Intent> started = new ArrayList<>();
  private int calls, starts;

  @Test public void run() throws Exception {
    String file = System.getProperty("steps"); if (file == null) return;
    start(); JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
    try { for (int i = 0; i < steps.length(); i++) step(steps.getJSONObject(i)); } finally { close(); }
  }

  @SuppressWarnings("unchecked") public Device start() throws Exception {
    // One sandbox serves every test: drop the singletons and caches that an earlier application left behind.
    for (String[] field : new String[][] {{"androidx.startup.AppInitializer", "sInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.core.content.FileProvider", "sCache"}})
      try { Field f = Class.forName(field[0]).getDeclaredField(field[1]); f.setAccessible(true); if (f.get(null) instanceof Map) ((Map<?, ?>) f.get(null)).clear(); else f.set(null, null); } catch (ReflectiveOperationException absent) { }
    Page.scripts.clear();
    String pkg = app.getPackageName(), cert = System.getProperty("release.cert");
    // The installed app is signed by the release key (the release stand-in's certificate)
    if (cert != null) shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signingInfo = signing(new Signature[] {new Signature(Files.readAllBytes(Paths.get(cert)))});
    // The device is online: a validated connection, as WorkManager's network constraint asks from API 26
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class); NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
    ProviderInfo[] providers = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PROVIDERS).providers;
    if (providers != null) for (ProviderInfo provider : providers) Robolectric.buildContentProvider((Class) Class.forName(provider.name)).create(provider);
    main = Robolectric.buildActivity((Class<Activity>) Class.forName(pkg + ".MainActivity")).setup();
    settle(); return this;
  }

  public void close() { for (ServiceController<Service> service : services.values()) service.destroy(); services.clear(); main.pause().stop().destroy(); settle(); }

  /** Posts a plugin call as the page does and returns its reply, or null when none came yet. */
  public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    String id = String.valueOf(++calls);
    MessageHandler bridge = (MessageHandler) ((ShadowWebView) Shadow.extract(((BridgeActivity) main.get()).getBridge().getWebView())).getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options).toString());
    settle(); return reply(id);
  }
  public JSONObject reply(String id) throws Exception {
    for (String script : page) if (script.startsWith("window.Capacitor.fromNative(")) { JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))); if (id.equals(reply.optString("callbackId"))) return reply; }
    return null;
  }

  public void step(JSONObject step) throws Exception {
    System.out.println("> " + step);
    if (step.has("pluginId")) call(step.getString("pluginId"), step.getString("methodName"), step.optJSONObject("options") == null ? new JSONObject() : step.getJSONObject("options"));
    else if (step.has("wait")) pass(step.getDouble("wait"));
    else if (step.has("installs")) shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(step.getBoolean("installs")); // "install unknown apps"
    else if (step.has("recognizer")) shadowOf(app).checkActivities(!step.getBoolean("recognizer"));
    else if (step.has("speech")) { // the recognizer's answer: its text, or null for a cancel
      ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
      Intent data = step.isNull("speech") ? null : new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(step.getString("speech"))));
      shadowOf(main.get()).receiveResult(request.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    } else if (step.has("grant")) { // the user's answer to the last permission request
      ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission(); int[] results = new int[request.requestedPermissions.length];
      if (step.getBoolean("grant")) shadowOf(app).grantPermissions(request.requestedPermissions); else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
      main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    } else if (step.has("installed")) for (int i = 0; i < step.getJSONArray("installed").length(); i++) { // other apps on the device
      JSONObject item = step.getJSONArray("installed").getJSONObject(i); PackageInfo info = new PackageInfo();
      info.packageName = item.getString("packageName"); info.versionName = item.optString("versionName", null); info.setLongVersionCode(item.getLong("versionCode"));
      shadowOf(app.getPackageManager()).installPackage(info);
    } else if (step.has("tap")) { // a tap on a notification, or on one of its actions
      for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) if (shown.getId() == step.getInt("tap")) {
        // Unlike the system UI, a tap here only sends the PendingIntent. A notification built with
        // setAutoCancel stays among the active ones after the tap.
        Notification n = shown.getNotification(); (step.has("action") ? n.actions[step.getInt("action")].actionIntent : n.contentIntent).send(); }
    } else if (step.has("visible")) { if (step.getBoolean("visible")) main.start().resume(); else main.pause().stop(); }
    else if (step.has("network")) { ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
      // Every registered callback receives onAvailable for the same active network on each network
      // step, whereas Android calls it only when a network actually becomes available.
      for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) callback.onAvailable(connectivity.getActiveNetwork()); }
    settle();
  }

  /** Lets time pass for the loopers, services, workers and sockets. */
  public void pass(double seconds) throws Exception {
    for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); settle(); }
  }

  /** Runs what is due on every looper, starts and stops the services and activities the app asked for, prints what changed. */
  @SuppressWarnings("unchecked") public void settle() {
    try {
      // Settling stops after three rounds. Work queued after the last round waits for the next
      // settle or pass, whereas a device keeps running it.
      for (int round = 0; round < 3; round++) {
        for (Looper looper : ShadowLooper.getAllLoopers()) try { shadowOf(looper).idle(); } catch (RuntimeException quit) { }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) { String name = intent.getComponent().getClassName(); ServiceController<Service> service = services.get(name);
          if (service == null) services.put(name, service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
          service.withIntent(intent).startCommand(0, ++starts); }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) { ServiceController<Service> service = services.remove(intent.getComponent().getClassName()); if (service != null) service.destroy(); }
        // Services that stopped themselves are destroyed only when settle runs, not as soon as
        // they stop.
        for (String name : new ArrayList<>(services.keySet())) if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
          started.add(intent); System.out.println("atividade: " + intent.getAction() + " " + intent.getData() + " " + intent.getType() + " " + intent.getComponent());
          if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()) && !intent.getComponent().getClassName().equals(main.get().getClass().getName()))
            Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        }
      }
    } catch (ClassNotFoundException error) { throw new IllegalStateException(error); }
    synchronized (Page.scripts) { for (String script : Page.scripts) { System.out.println("< " + script); page.add(script); } Page.scripts.clear(); }
    Map<String, String> now = new TreeMap<>();
    for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) { Notification n = shown.getNotification();
      StringBuilder text = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
      if (n.actions != null) for (Notification.Action action : n.actions) text.append(" [").append(action.title).append(']');
      now.put((shown.getTag() == null ? "" : shown.getTag() + ":") + shown.getId(), text.toString()); }
    for (String id : now.keySet()) if (!now.get(id).equals(shown.get(id))) System.out.println("notificação " + id + ": " + now.get(id));
    for (String id : shown.keySet()) if (!now.containsKey(id)) System.out.println("notificação " + id + " cancelada");
    shown = now;
  }
}
