/*
 * Lets the page read the server list kept by ServerVaultStore and replace it as a whole. save
 * checks every item before writing, so a single bad item leaves the stored list unchanged.
 */
package br.com.zenmeza.control;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "ServerVault")
public class ServerVaultPlugin extends Plugin {
 @PluginMethod public void list(PluginCall call) {
  // A stored value that is not a JSON array makes read throw, which ends in this fixed rejection
  // message.
  try { JSObject result = new JSObject(); result.put("servers", ServerVaultStore.read(getContext())); call.resolve(result); }
  catch (Exception ex) { call.reject("Não foi possível abrir o cofre"); } }
 /**
  * ServerConnectionService reads id, url and apiKey with getString, so an item without one of them
  * is refused. A save reloads the connections.
  */
 @PluginMethod public void save(PluginCall call) {
  try { JSArray servers = call.getArray("servers"); if (servers == null) throw new IllegalArgumentException("Lista de servidores inválida");
   // optString returns "" both for a missing key and for an empty value, so both are refused. An
   // item that is not an object makes getJSONObject throw, and the call is rejected with that
   // exception's message.
   for (int i = 0; i < servers.length(); i++) { JSONObject item = servers.getJSONObject(i); for (String key : new String[] {"id", "url", "apiKey"}) if (item.optString(key).isEmpty()) throw new IllegalArgumentException("Cada servidor precisa de id, url e apiKey"); }
   ServerVaultStore.write(getContext(), servers); ServerConnectionService.start(getContext()); call.resolve();
  } catch (Exception ex) { call.reject(ex.getMessage()); } }
}
