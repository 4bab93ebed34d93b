/*
 * Entry activity of the store app: the Capacitor bridge with AppInventoryPlugin available to the
 * page.
 */
package br.com.zenmeza.store;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate starts the bridge.
        registerPlugin(AppInventoryPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
