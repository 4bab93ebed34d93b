/*
 * Exercises the server features end to end through Device. Plugin calls are posted as the page
 * posts them, notifications are read back from device.shown under "tag:id" keys, and device.pass
 * lets time pass so sockets and services can run. LOCAL carries the accepted key and WRONG a
 * refused one for the same port, so a single save gives one online server and one "chave recusada"
 * server. The last two tests call UsageAlertMonitor, ServerAddress and
 * ServerConnectionService.status directly to pin their rules.
 */
package br.com.zenmeza.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import device.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Against the metrics agent's stand-in that stubs/serve starts on localhost:3100 with the key "chave-local". */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
  static final String LOCAL = "{'id':'local','name':'Local','url':'http://localhost:3100','apiKey':'chave-local'}", WRONG = "{'id':'outro','name':'Outro','url':'http://127.0.0.1:3100','apiKey':'errada'}";
  Device device;
  @After public void close() { if (device != null) device.close(); }
  JSONObject call(String plugin, String method, String options) throws Exception { return device.call(plugin, method, new JSONObject(options)); }
  JSONObject save(String servers) throws Exception { return call("ServerVault", "save", "{'servers':[" + servers + "]}"); }

  @Test public void savesListsAndConnectsTheVault() throws Exception {
    device = new Device().start();
    // pass(3) gives the connections three seconds to report before the notifications are read.
    assertTrue(save(LOCAL + "," + WRONG).getBoolean("success")); device.pass(3);
    assertEquals(2, call("ServerVault", "list", "{}").getJSONObject("data").getJSONArray("servers").length());
    // Device joins title and text with " | ". The pattern accepts the rounded whole percentages
    // and any IP text.
    assertTrue(device.shown.get("local:998"), device.shown.get("local:998").matches("Local · online \\| CPU \\d+% · RAM \\d+% · Disco \\d+% · IP .*"));
    assertTrue(device.shown.get("outro:998").startsWith("Outro · chave recusada"));
    // The item has no apiKey, so the save is refused before anything is written.
    assertEquals("Cada servidor precisa de id, url e apiKey", save("{'id':'x','url':'http://localhost:3100'}").getJSONObject("error").getString("message"));
  }

  @Test public void pausesAndResumesPersistentMode() throws Exception {
    device = new Device().start(); save(LOCAL + "," + WRONG);
    // With server notifications off, only the service's notification stays on screen, with id 999
    // and no tag. It reads "1 de 2" because WRONG's key is refused.
    call("ServerNotifications", "setEnabled", "{'enabled':false}"); device.pass(2);
    String count = "ZenmeZa · conexões persistentes | 1 de 2 servidores conectados · WebSocket ativo [Pausar conexões]";
    assertEquals(count, device.shown.get("999")); assertNull(device.shown.get("local:998"));
    // Action 0 is the notification's only listed action, "Pausar conexões".
    device.step(new JSONObject("{'tap':999,'action':0}"));
    assertFalse(ServerConnectionService.running); assertFalse(call("ServerNotifications", "info", "{}").getJSONObject("data").getBoolean("persistent"));
    // After the pause, setPersistent is what brings the service back, and the count is restored.
    call("ServerNotifications", "setPersistent", "{'enabled':true}"); device.pass(2);
    assertTrue(ServerConnectionService.running); assertEquals(count, device.shown.get("999"));
  }

  @Test public void reloadKeepsRebuildsAndRemovesEntries() throws Exception {
    device = new Device().start(); save(LOCAL + ",{'id':'b','name':'B','url':'http://localhost:3100','apiKey':'chave-local'}"); device.pass(2);
    // A new name keeps the socket (still online); a new key rebuilds it
    save("{'id':'b','name':'B','url':'http://localhost:3100','apiKey':'errada'}," + LOCAL.replace("'Local'", "'Novo'"));
    // This is checked before any pass, right after the save.
    assertTrue(device.shown.get("local:998").startsWith("Novo · online")); device.pass(2);
    assertTrue(device.shown.get("b:998").startsWith("B · chave recusada"));
    // Saving LOCAL alone drops b, and b's notification is already gone when the save returns.
    save(LOCAL); assertNull(device.shown.get("b:998"));
  }

  @Test public void alertsInTheBackgroundAndInThePage() throws Exception {
    device = new Device().start(); shadowOf(device.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Each bad field is rejected with its own message: a non-boolean enabled, a limit outside 1 to
    // 100, and a cooldown outside 1 to 120 minutes.
    assertEquals("enabled inválido", call("ServerNotifications", "setAlerts", "{'enabled':'sim','cpu':1,'ram':1,'storage':1,'cooldownMinutes':5}").getJSONObject("error").getString("message"));
    assertEquals("Limites devem estar entre 1 e 100", call("ServerNotifications", "setAlerts", "{'enabled':true,'cpu':0,'ram':1,'storage':1,'cooldownMinutes':5}").getJSONObject("error").getString("message"));
    assertEquals("Intervalo deve estar entre 1 e 120 minutos", call("ServerNotifications", "setAlerts", "{'enabled':true,'cpu':1,'ram':1,'storage':1,'cooldownMinutes':121}").getJSONObject("error").getString("message"));
    // Limits of 1% make any online server's usage reach them.
    assertTrue(call("ServerNotifications", "setAlerts", "{'enabled':true,'cpu':1,'ram':1,'storage':1,'cooldownMinutes':5}").getBoolean("success"));
    // With the page hidden, the alert becomes notification 501.
    device.step(new JSONObject("{'visible':false}")); save(LOCAL); device.pass(2);
    assertTrue(device.shown.get("501").startsWith("Uso elevado · Local | Local: "));
    device.step(new JSONObject("{'visible':true}")); call("ServerNotifications", "addListener", "{'eventName':'usageAlert'}");
    // The new id "segundo" gives a fresh cooldown key. This matters because the cooldown is kept
    // per id and resource, as "a:cpu" in alertRules shows.
    save(LOCAL.replace("'local'", "'segundo'")); device.pass(2);
    // Calls 1 to 4 were setAlerts and call 5 the save, so call 6 is addListener. The first reply
    // carrying callbackId 6 is therefore the alert event delivered to that listener.
    assertTrue(String.valueOf(device.reply("6")), device.reply("6").getJSONObject("data").getString("message").startsWith("Local: "));
  }

  @Test public void workerTakesOneEventPerServerWhileTheServiceIsOff() throws Exception {
    // Persistent mode is turned off first, so the save does not leave the service running, as the
    // next lines assert.
    device = new Device().start(); call("ServerNotifications", "setPersistent", "{'enabled':false}"); save(LOCAL + "," + WRONG);
    assertFalse(ServerConnectionService.running); assertNull(device.shown.get("local:998"));
    ServerStatusWorker.now(device.app); device.pass(3);
    assertTrue(device.shown.get("local:998").startsWith("Local · online")); assertTrue(device.shown.get("outro:998").startsWith("Outro · chave recusada"));
  }

  @Test public void alertRules() throws Exception {
    // With the page visible, check broadcasts instead of notifying, so each alert shows up as one
    // more broadcast intent. The flag is reset at the end.
    Context context = RuntimeEnvironment.getApplication(); AppVisibility.visible = true;
    UsageAlertMonitor.save(context, new JSONObject("{'enabled':true,'cpu':50,'ram':90,'storage':90,'cooldownMinutes':5}"));
    String[] checks = {"{'id':'a','status':'online','cpu':49.9}", "{'id':'a','status':'offline','cpu':80}", "{'id':'a','status':'online','cpu':'x'}", "{'id':'a','status':'online','cpu':50}",
        "{'id':'a','status':'online','cpu':80}", "{'id':'b','status':'online','cpu':80}", "{'name':'c','status':'online','cpu':80}"};
    // The counts are cumulative. 49.9 stays below the limit of 50, while exactly 50 alerts, so
    // reaching the limit is enough.
    int[] alerts = {0, 0, 0, 1, 1, 2, 3}; // below, offline, not a number, equal, cooldown, other server, keyed by name
    for (int i = 0; i < checks.length; i++) { UsageAlertMonitor.check(context, new JSONObject(checks[i])); assertEquals(checks[i], alerts[i], shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size()); }
    // This moves a:cpu's last-alert stamp back by 5 minutes and 1 ms, so the cooldown has passed
    // and the same check raises a fourth broadcast.
    context.getSharedPreferences("usage_alerts", Context.MODE_PRIVATE).edit().putLong("a:cpu", System.currentTimeMillis() - 5 * 60000 - 1).commit();
    UsageAlertMonitor.check(context, new JSONObject(checks[4])); assertEquals(4, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    AppVisibility.visible = false;
  }

  @Test public void addressAndStatusRules() throws Exception {
    // A null metrics object gives an empty address.
    assertEquals("", ServerAddress.ip(null));
    String[][] cases = {{"[{ip4:'10.0.0.2'},{ip4:'8.8.4.4'}]", "8.8.4.4"}, {"[{ip4:'127.0.0.1'},{ip4:'169.254.1.1',ip6:'2001:db8::1'},{ip4:'192.168.1.2'}]", "192.168.1.2"},
        {"[{ip6:'fe80::1'},{internal:true,ip4:'1.1.1.1'},{ip6:'::1'},{ip6:'2001:db8::1'}]", "2001:db8::1"}, {"[{ip4:'172.16.0.1'},{ip4:'172.32.0.1'}]", "172.32.0.1"}};
    for (String[] item : cases) assertEquals(item[0], item[1], ServerAddress.ip(new JSONObject("{network:{interfaces:" + item[0] + "}}")));
    ServerConnectionService.Entry entry = new ServerConnectionService.Entry(); entry.id = "a"; entry.state = "online"; entry.received = System.currentTimeMillis();
    entry.metrics = new JSONObject("{cpu:{usagePercent:12.5},memory:{total:8,active:2,used:6},storage:{filesystems:[{use:40},{use:75},{use:10}]}}");
    // ram is active/total, so 2 of 8 gives 25. storage is the fullest filesystem, 75. ip is empty
    // because there is no network data.
    assertEquals("{\"id\":\"a\",\"status\":\"online\",\"cpu\":12.5,\"ram\":25,\"storage\":75,\"ip\":\"\"}", ServerConnectionService.status(entry).toString());
    entry.metrics.getJSONObject("memory").remove("active"); entry.received -= 20001;
    // Without active, ram falls back to used/total, so 6 of 8 gives 75. Moving received back by
    // 20001 ms makes the status stale, so data older than 20 seconds counts as stale.
    assertEquals("stale", ServerConnectionService.status(entry).getString("status")); assertEquals(75, ServerConnectionService.status(entry).getDouble("ram"), 0);
  }
}
