/*
 * Exposes a Capacitor plugin named "VoiceInput" whose dictate method opens Android's speech
 * recognizer for Brazilian Portuguese. It resolves the JavaScript call with the top transcription.
 * Capacitor routes the activity result back to voiceResult, matched by the callback name passed
 * when the recognizer starts.
 */
package br.com.zenmeza.control;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

@CapacitorPlugin(name = "VoiceInput")
public class VoiceInputPlugin extends Plugin {
  @PluginMethod
  public void dictate(PluginCall call) {
    try {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
          .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
          .putExtra(RecognizerIntent.EXTRA_PROMPT, "Dite sua mensagem para a IA");
      // The string must match the voiceResult method name for Capacitor to deliver the result.
      startActivityForResult(call, intent, "voiceResult");
    } catch (Exception error) {
      // Reached when the recognizer cannot be launched, for example when no recognition activity
      // is installed.
      call.reject("Ative um serviço de reconhecimento de voz no Android para usar o ditado.");
    }
  }

  @ActivityCallback
  private void voiceResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    JSObject response = new JSObject();
    ArrayList<String> matches = result.getData() == null
        ? null
        : result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    // A cancel, missing data or empty result list resolves with empty text instead of rejecting;
    // otherwise only the first, most likely match is returned.
    response.put("text", result.getResultCode() == Activity.RESULT_OK && matches != null && !matches.isEmpty() ? matches.get(0) : "");
    call.resolve(response);
  }
}
