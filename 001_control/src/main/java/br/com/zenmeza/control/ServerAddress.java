/*
 * Chooses one display address from a metrics object's network.interfaces array, skipping internal
 * interfaces, loopback and link-local addresses. It returns "" when metrics or interfaces are
 * missing or nothing qualifies.
 */
package br.com.zenmeza.control;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerAddress {
  // Prefers a public IPv4, then the first private IPv4, then the first usable IPv6.
  public static String ip(JSONObject metrics) {
    if (metrics == null) return "";
    JSONObject network = metrics.optJSONObject("network");
    JSONArray interfaces = network == null ? null : network.optJSONArray("interfaces");
    if (interfaces == null) return "";
    String privateIp = "";
    String ipv6 = "";
    for (int i = 0; i < interfaces.length(); i++) {
      JSONObject nic = interfaces.optJSONObject(i);
      if (nic == null || nic.optBoolean("internal")) continue;
      String v4 = nic.optString("ip4", "");
      if (!v4.isEmpty() && !v4.startsWith("127.") && !v4.startsWith("169.254.")) {
        if (v4.startsWith("10.") || v4.startsWith("192.168.") || v4.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")) {
          if (privateIp.isEmpty()) privateIp = v4;
        } else return v4;
      }
      String v6 = nic.optString("ip6", "");
      // Reached only when this interface gave no public IPv4, and only the first non-link-local,
      // non-loopback IPv6 is kept.
      if (ipv6.isEmpty() && !v6.isEmpty() && !v6.startsWith("fe80:") && !"::1".equals(v6)) ipv6 = v6;
    }
    return privateIp.isEmpty() ? ipv6 : privateIp;
  }
}
