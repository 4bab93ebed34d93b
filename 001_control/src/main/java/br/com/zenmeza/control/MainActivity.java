/*
 * Capacitor host activity. It registers its four plugins before super.onCreate so the bridge picks
 * them up, then starts the update, status and connection machinery. Each resume restarts the
 * connection service and updates AppVisibility.
 */
package br.com.zenmeza.control;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
 @Override public void onCreate(Bundle savedInstanceState) {
 	registerPlugin(ServerVaultPlugin.class);
 	registerPlugin(AppUpdatesPlugin.class);
 	registerPlugin(ServerNotificationsPlugin.class);
 	registerPlugin(VoiceInputPlugin.class);
  super.onCreate(savedInstanceState);
  UpdateWorker.schedule(this);
  ServerStatusWorker.schedule(this);
  ServerConnectionService.start(this);
 }

 @Override public void onResume() { super.onResume(); AppVisibility.visible = true; ServerConnectionService.start(this); }
 @Override public void onPause() { AppVisibility.visible = false; super.onPause(); }
}
