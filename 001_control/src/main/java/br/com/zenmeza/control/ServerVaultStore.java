/*
 * Keeps the server list as a single JSON string under "servers" in the private "server_vault"
 * preferences. read returns an empty array when nothing has been saved, and write replaces the
 * whole list.
 */
package br.com.zenmeza.control;

import android.content.Context;

import org.json.JSONArray;

/**
 * The servers (id, name, url, apiKey) kept as JSON in the app's private preferences.
 */
public final class ServerVaultStore {
  /**
   * Throws when the stored value is not a JSON array, so callers can report an unreadable vault.
   */
  public static JSONArray read(Context context) throws Exception {
    // A vault that was never written reads as an empty array through the "[]" default.
    return new JSONArray(context.getSharedPreferences("server_vault", Context.MODE_PRIVATE).getString("servers", "[]"));
  }

  /**
   * commit is synchronous, so a failed write can be reported.
   */
  public static void write(Context context, JSONArray servers) {
    if (!context.getSharedPreferences("server_vault", Context.MODE_PRIVATE).edit().putString("servers", servers.toString()).commit())
      throw new IllegalStateException("Falha ao salvar o cofre");
  }
}
