/*
 * Foreground service that keeps one Socket.IO WebSocket open to each configured server's /metrics
 * namespace, plus one shared socket for app release events. reload rebuilds the server list from
 * ServerVaultStore on every start command: it keeps unchanged sockets, replaces those whose url or
 * key changed, and drops removed ones. Socket and network callbacks post onto the main-thread
 * handler, where lifecycle methods also run, so entries is touched from one thread. A 15-second
 * heartbeat reconnects idle sockets and renews a wake lock, and render republishes status
 * notifications. The "persistent" preference gates starting.
 */
package br.com.zenmeza.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnectionService extends Service {
  /**
   * Sent by the notification's pause action and handled first in onStartCommand.
   */
  public static final String STOP = "br.com.zenmeza.control.STOP_CONNECTIONS";
  /**
   * Set in onCreate and cleared in onDestroy. heartbeat and render return early when it is false.
   */
  public static volatile boolean running;
  /**
   * state moves between connecting, online, offline and unauthorized. received and connectedAt are
   * wall-clock ms of the last metrics and the last connect.
   */
  static class Entry {
    String id, name, url, key, state = "connecting";
    Socket socket; JSONObject metrics; long received; long connectedAt;
  }
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Map<String, Entry> entries = new LinkedHashMap<>();
  private Socket updates;
  private PowerManager.WakeLock wake;
  private ConnectivityManager connectivity;
  private ConnectivityManager.NetworkCallback network;
  private long wakeRenewed = 0;
  /**
   * Unauthorized entries are skipped. A connected socket idle for over 45 s since its later of
   * connect or metrics is dropped and reconnected. For example, connectedAt 100000, received 0 and
   * now 146000 gives 46000 > 45000, so it reconnects. Disconnected sockets get connect() every
   * tick.
   */
  private final Runnable heartbeat = new Runnable() { @Override public void run() {
    if (!running) return;
    long now = System.currentTimeMillis();
    for (Entry entry : entries.values()) {
      if ("unauthorized".equals(entry.state)) continue;
      if (entry.socket.connected()) {
        if (now - Math.max(entry.received, entry.connectedAt) > 45000) entry.socket.disconnect();
        else continue;
      }
      entry.socket.connect();
    }
    // The lock lasts 10 minutes and is renewed after 5, so it lapses on its own if ticks stop.
    if (SystemClock.elapsedRealtime() - wakeRenewed > 5 * 60 * 1000) renewWake();
    render(); handler.postDelayed(this, 15000);
  }};

  /**
   * Defaults to true, so the service runs until the pause action stores false.
   */
  public static boolean enabled(Context context) { return context.getSharedPreferences("server_status", MODE_PRIVATE).getBoolean("persistent", true); }
  /**
   * Returns false when disabled or when startForegroundService throws; in that case it falls back
   * to scheduling ServerStatusWorker.
   */
  public static boolean start(Context context) {
    if (!enabled(context)) return false;
    try { ContextCompat.startForegroundService(context, new Intent(context, ServerConnectionService.class)); return true; }
    catch (RuntimeException error) { ServerStatusWorker.schedule(context); return false; }
  }
  public static void stop(Context context) { context.stopService(new Intent(context, ServerConnectionService.class)); }
  /**
   * FLAG_UPDATE_CURRENT with fixed request code 701 reuses a single PendingIntent.
   */
  public static PendingIntent stopAction(Context context) {
    return PendingIntent.getService(context, 701, new Intent(context, ServerConnectionService.class).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Builds the ongoing, silent group-summary notification that callers post under id 999. Tapping
   * it opens MainActivity.
   */
  private Notification baseline(String text) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("servers", "Estado dos servidores", NotificationManager.IMPORTANCE_LOW));
    PendingIntent open = PendingIntent.getActivity(this, 999, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, "servers").setSmallIcon(R.drawable.ic_server_status).setContentTitle("ZenmeZa · conexões persistentes").setContentText(text).setContentIntent(open).setGroup("zenmeza-servers").setGroupSummary(true).setOnlyAlertOnce(true).setSilent(true).setOngoing(true).addAction(R.drawable.ic_server_status, "Pausar conexões", stopAction(this)).build();
  }

  @Override public void onCreate() {
    // startForeground comes first so the start-foreground requirement is met before any other
    // work. API 34+ also needs the service type.
    super.onCreate(); running = true; Notification first = baseline("Conectando aos servidores por WebSocket…");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(999, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(999, first);
    wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenmeza:server-connections");
    // Not reference counted, so renewWake's release and acquire never stack holds.
    wake.setReferenceCounted(false); renewWake();
    connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // When a new default network appears, every socket not marked unauthorized, plus the updates
    // socket, is cycled so connections tied to the old network are dropped.
    network = new ConnectivityManager.NetworkCallback() { @Override public void onAvailable(Network available) { handler.post(() -> {
      for (Entry entry : entries.values()) if (!"unauthorized".equals(entry.state)) { entry.socket.disconnect(); entry.socket.connect(); }
      if (updates != null) { updates.disconnect(); updates.connect(); }
    }); }};
    try { connectivity.registerDefaultNetworkCallback(network); } catch (RuntimeException ignored) {}
    handler.post(heartbeat);
  }
  /**
   * Releasing before acquire restarts the 10-minute timeout from now.
   */
  private void renewWake() { if (wake == null) return; if (wake.isHeld()) wake.release(); wake.acquire(10 * 60 * 1000); wakeRenewed = SystemClock.elapsedRealtime(); }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Storing persistent=false makes later start() calls return false. START_NOT_STICKY keeps the
    // system from restarting the service.
    if (intent != null && STOP.equals(intent.getAction())) { getSharedPreferences("server_status", MODE_PRIVATE).edit().putBoolean("persistent", false).apply(); stopSelf(); return START_NOT_STICKY; }
    if (!enabled(this)) { stopSelf(); return START_NOT_STICKY; }
    // START_STICKY restarts may deliver a null intent, which still falls through to reload.
    reload(); return START_STICKY;
  }

  private void reload() {
    try {
      JSONArray configured = ServerVaultStore.read(this);
      Map<String, JSONObject> incoming = new LinkedHashMap<>();
      for (int i = 0; i < configured.length(); i++) { JSONObject item = configured.getJSONObject(i); incoming.put(item.getString("id"), item); }
      for (String id : new ArrayList<>(entries.keySet())) {
        Entry current = entries.get(id); JSONObject changed = incoming.get(id);
        // url and apiKey are baked into the socket at creation, so a change forces close and
        // rebuild. The key list is copied because entries is modified inside the loop.
        if (changed == null || !current.url.equals(changed.optString("url")) || !current.key.equals(changed.optString("apiKey"))) { close(current); entries.remove(id); }
      }
      for (Map.Entry<String, JSONObject> item : incoming.entrySet()) {
        JSONObject source = item.getValue(); Entry entry = entries.get(item.getKey());
        // Only the name is refreshed in place, and the socket is kept.
        if (entry != null) { entry.name = source.optString("name", entry.name); continue; }
        entry = new Entry(); entry.id = item.getKey(); entry.name = source.optString("name", "Servidor"); entry.url = source.getString("url"); entry.key = source.getString("apiKey");
        // The apiKey travels in the Socket.IO handshake auth payload.
        IO.Options options = options(); options.auth = Collections.singletonMap("apiKey", entry.key);
        entry.socket = IO.socket(URI.create(entry.url + "/metrics"), options); entries.put(entry.id, entry); Entry bound = entry;
        // Connecting alone leaves the state at "connecting"; only a metrics event makes it online.
        entry.socket.on(Socket.EVENT_CONNECT, args -> handler.post(() -> { bound.state = "connecting"; bound.connectedAt = System.currentTimeMillis(); render(); }));
        entry.socket.on(Socket.EVENT_DISCONNECT, args -> handler.post(() -> { bound.state = "offline"; render(); }));
        // An error text containing "Unauthorized" marks the entry unauthorized, which heartbeat
        // and the network callback then skip.
        entry.socket.on(Socket.EVENT_CONNECT_ERROR, args -> handler.post(() -> { bound.state = args.length > 0 && String.valueOf(args[0]).contains("Unauthorized") ? "unauthorized" : "offline"; render(); }));
        // The payload type is checked on the socket thread and applied on the main thread.
        // UsageAlertMonitor gets the same status object render shows.
        entry.socket.on("metrics", args -> { if (args.length > 0 && args[0] instanceof JSONObject) handler.post(() -> { bound.metrics = (JSONObject) args[0]; bound.received = System.currentTimeMillis(); bound.state = "online"; UsageAlertMonitor.check(this, status(bound)); render(); }); });
        entry.socket.connect();
      }
      // Reorders entries to vault order. For example, with vault [b, a] and an existing a, entries
      // would be [a, b]; this makes it [b, a].
      Map<String, Entry> ordered = new LinkedHashMap<>(); for (String id : incoming.keySet()) if (entries.containsKey(id)) ordered.put(id, entries.get(id)); entries.clear(); entries.putAll(ordered);
      // With no servers the service stops, and the updates socket is never created.
      if (entries.isEmpty()) { stopSelf(); return; }
      // Created once per service instance without auth. A release whose versionCode exceeds the
      // installed one triggers UpdateWorker.now.
      if (updates == null) { updates = IO.socket(URI.create("https://agent.vendor.example/updates"), options()); updates.on("app:release", args -> { if (args.length > 0 && args[0] instanceof JSONObject) { JSONObject item = (JSONObject) args[0]; try { if (item.optLong("versionCode") > UpdateWorker.installed(this)) UpdateWorker.now(this); } catch (Exception ignored) {} } }); updates.connect(); }
      render();
    } catch (Exception error) { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(999, baseline("Não foi possível abrir o cofre. Abra o app para reconectar.")); }
  }

  /**
   * WebSocket only, with unlimited reconnection backing off from 1 s to 30 s and a 15 s connect
   * timeout.
   */
  private IO.Options options() { IO.Options options = new IO.Options(); options.transports = new String[]{"websocket"}; options.reconnection = true; options.reconnectionAttempts = Integer.MAX_VALUE; options.reconnectionDelay = 1000; options.reconnectionDelayMax = 30000; options.timeout = 15000; return options; }
  /**
   * memory = active (else used) / total × 100, so 2 GB active of 8 GB gives 25. storage is the
   * highest "use" among filesystems. An online entry with no metrics for over 20 s reports
   * "stale". A JSONException returns the partially filled object.
   */
  static JSONObject status(Entry entry) {
    JSONObject item = new JSONObject(); try { double cpu = 0, memory = 0, disk = 0; String ip = "";
    if (entry.metrics != null) { ip = ServerAddress.ip(entry.metrics); JSONObject cpuData = entry.metrics.optJSONObject("cpu"), memoryData = entry.metrics.optJSONObject("memory"), storage = entry.metrics.optJSONObject("storage");
      cpu = cpuData == null ? 0 : cpuData.optDouble("usagePercent", 0);
      if (memoryData != null && memoryData.optDouble("total", 0) > 0) memory = memoryData.optDouble("active", memoryData.optDouble("used", 0)) / memoryData.optDouble("total") * 100;
      JSONArray disks = storage == null ? null : storage.optJSONArray("filesystems"); if (disks != null) for (int i = 0; i < disks.length(); i++) { JSONObject volume = disks.optJSONObject(i); if (volume != null) disk = Math.max(disk, volume.optDouble("use", 0)); } }
    String stateValue = entry.state; if ("online".equals(stateValue) && System.currentTimeMillis() - entry.received > 20000) stateValue = "stale";
    item.put("id", entry.id).put("name", entry.name).put("status", stateValue).put("cpu", cpu).put("ram", memory).put("storage", disk).put("ip", ip); } catch (JSONException ignored) {} return item; }
  /**
   * Counts online entries and previews at most the first five. The preview goes to
   * ServerStatusNotifications when that is enabled; otherwise a summary such as "2 de 3 …"
   * replaces notification 999.
   */
  private void render() {
    if (!running) return; JSONArray preview = new JSONArray(); int online = 0;
    for (Entry entry : entries.values()) { if ("online".equals(entry.state)) online++; if (preview.length() < 5) preview.put(status(entry)); }
    if (ServerStatusNotifications.enabled(this)) ServerStatusNotifications.show(this, preview);
    else ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(999, baseline(online + " de " + entries.size() + " servidores conectados · WebSocket ativo"));
  }
  /**
   * off() comes first, so the disconnect does not post an offline render for an entry being
   * discarded.
   */
  private void close(Entry entry) { entry.socket.off(); entry.socket.disconnect(); }
  /**
   * Clears running and all handler posts first so nothing queued runs. It then closes every
   * socket, unregisters the network callback, releases the wake lock and removes the foreground
   * and status notifications.
   */
  @Override public void onDestroy() { running = false; handler.removeCallbacksAndMessages(null); for (Entry entry : entries.values()) close(entry); entries.clear(); if (updates != null) { updates.off(); updates.disconnect(); } if (connectivity != null && network != null) try { connectivity.unregisterNetworkCallback(network); } catch (RuntimeException ignored) {} if (wake != null && wake.isHeld()) wake.release(); stopForeground(STOP_FOREGROUND_REMOVE); ServerStatusNotifications.clear(this); super.onDestroy(); }
  /**
   * Binding is unsupported; it returns null.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
