/*
 * Checks the vault's servers without the persistent service. Each run, scheduled or on demand,
 * opens a short Socket.IO connection to each server in turn and waits for a first metrics event or
 * an error. It turns the result into a status object through ServerConnectionService.status,
 * passes that object to UsageAlertMonitor.check, and shows the first five statuses as
 * notifications. A run ends at once, as a success, while ServerConnectionService.running is set.
 * Any exception makes WorkManager retry the whole run.
 */
package br.com.zenmeza.control;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic fallback while ServerConnectionService is not running: one metrics event per vault
 * server, then the usage alerts and the status notifications.
 */
public class ServerStatusWorker extends Worker {
  public ServerStatusWorker(Context context, WorkerParameters params) { super(context, params); }
  /**
   * KEEP leaves an already enqueued periodic work untouched, so calling schedule on every start
   * does not restart its 15-minute period. 15 minutes is WorkManager's shortest periodic interval.
   */
  public static void schedule(Context context) { Constraints constraints=new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(); PeriodicWorkRequest request=new PeriodicWorkRequest.Builder(ServerStatusWorker.class,15,TimeUnit.MINUTES).setConstraints(constraints).build(); WorkManager.getInstance(context).enqueueUniquePeriodicWork("zenmeza-server-status",ExistingPeriodicWorkPolicy.KEEP,request); }
  /**
   * This uses a unique name separate from the periodic work. With KEEP, a second request is
   * dropped while an earlier one is still pending or running.
   */
  public static void now(Context context) { OneTimeWorkRequest request=new OneTimeWorkRequest.Builder(ServerStatusWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build(); WorkManager.getInstance(context).enqueueUniqueWork("zenmeza-server-status-now",ExistingWorkPolicy.KEEP,request); }
  /**
   * Waits up to 20 seconds for the first "metrics" event, as UpdateWorker.release waits for a
   * release. The entry ends online with its metrics, unauthorized, or offline.
   */
  private static void take(ServerConnectionService.Entry entry) throws Exception { CountDownLatch latch=new CountDownLatch(1); IO.Options options=new IO.Options(); options.transports=new String[]{"websocket"}; options.reconnection=false; options.timeout=15000; options.auth=Collections.singletonMap("apiKey",entry.key); entry.state="offline"; Socket socket=IO.socket(URI.create(entry.url+"/metrics"),options); socket.on("metrics",args->{if(args.length>0&&args[0] instanceof JSONObject){entry.metrics=(JSONObject)args[0]; entry.received=System.currentTimeMillis(); entry.state="online"; latch.countDown();}}); socket.on(Socket.EVENT_CONNECT_ERROR,args->{if(args.length>0&&String.valueOf(args[0]).contains("Unauthorized")) entry.state="unauthorized"; latch.countDown();}); try{socket.connect(); latch.await(20,TimeUnit.SECONDS);}finally{socket.off();socket.disconnect();} }
  /**
   * getString throws for an item without id, url or apiKey, which turns the whole run into a
   * retry; ServerVaultPlugin.save refuses such items. Servers are taken one after another, so each
   * unreachable server can add up to 20 seconds to a run. Alerts are checked for every server, but
   * only the first five statuses reach the preview.
   */
  @Override public ListenableWorker.Result doWork(){ Context c=getApplicationContext(); if(ServerConnectionService.running) return Result.success(); try{ JSONArray servers=ServerVaultStore.read(c); JSONArray preview=new JSONArray(); for(int i=0;i<servers.length();i++){ JSONObject item=servers.getJSONObject(i); ServerConnectionService.Entry entry=new ServerConnectionService.Entry(); entry.id=item.getString("id"); entry.name=item.optString("name","Servidor"); entry.url=item.getString("url"); entry.key=item.getString("apiKey"); take(entry); JSONObject status=ServerConnectionService.status(entry); UsageAlertMonitor.check(c,status); if(preview.length()<5) preview.put(status); } if(ServerStatusNotifications.enabled(c)) ServerStatusNotifications.show(c,preview); return Result.success(); }catch(Exception error){ return Result.retry(); } }
}
