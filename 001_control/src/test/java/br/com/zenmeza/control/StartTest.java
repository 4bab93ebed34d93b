/*
 * Checks that a fresh start of the control app connects everything. The plugins answer, both
 * periodic works are enqueued, and the service runs when the vault holds a server. Dictation asks
 * the recognizer for pt-BR free-form speech and reports the text, an empty text for a cancel, or a
 * rejection when no recognizer exists.
 */
package br.com.zenmeza.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.work.WorkManager;

import device.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  Device device;
  @After public void close() { device.close(); }

  @Test public void startsPluginsWorkersAndService() throws Exception {
    // The vault is written before start, so the app finds a server when it launches.
    ServerVaultStore.write(RuntimeEnvironment.getApplication(), new JSONArray("[{\"id\":\"a\",\"url\":\"http://localhost:3100\",\"apiKey\":\"chave-local\"}]"));
    device = new Device().start();
    for (String[] call : new String[][] {{"ServerVault", "list"}, {"AppUpdates", "info"}, {"ServerNotifications", "info"}})
      assertTrue(call[0], device.call(call[0], call[1], new JSONObject()).getBoolean("success"));
    assertEquals(1, WorkManager.getInstance(device.app).getWorkInfosForUniqueWork("zenmeza-updates").get().size());
    assertEquals(1, WorkManager.getInstance(device.app).getWorkInfosForUniqueWork("zenmeza-server-status").get().size());
    assertTrue(ServerConnectionService.running);
  }

  @Test public void dictates() throws Exception {
    device = new Device().start();
    device.call("VoiceInput", "dictate", new JSONObject());
    // peek leaves the request in place for the speech step, which takes it.
    Intent asked = shadowOf(device.main.get()).peekNextStartedActivityForResult().intent;
    assertEquals("pt-BR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
    // The recognizer answers with one result, and dictate call 1 resolves with that text.
    device.step(new JSONObject().put("speech", "olá servidor"));
    assertEquals("olá servidor", device.reply("1").getJSONObject("data").getString("text"));
    device.call("VoiceInput", "dictate", new JSONObject()); device.step(new JSONObject().put("speech", JSONObject.NULL));
    // A cancelled recognition resolves with an empty text instead of rejecting.
    assertEquals("", device.reply("2").getJSONObject("data").getString("text"));
    // With no recognizer, resolving the activity fails, so the next dictate call is rejected with
    // the message asking the user to enable one.
    device.step(new JSONObject().put("recognizer", false));
    assertEquals("Ative um serviço de reconhecimento de voz no Android para usar o ditado.", device.call("VoiceInput", "dictate", new JSONObject()).getJSONObject("error").getString("message"));
  }
}
