/*
 * Checks for a newer build of this app and downloads it into the cache, leaving it ready to
 * install. schedule enqueues a unique 15-minute periodic job and now enqueues a one-off job. Both
 * need a network and are skipped when the "enabled" flag in the "updates" preferences is false.
 * doWork asks a Socket.IO endpoint for an "app:release" JSON message and compares its versionCode
 * with the installed one. It streams the APK into a ".part" file while hashing it, renames it into
 * place only after the size, SHA-256, package and signer checks pass, then records
 * readyVersion/readyName and notifies through UpdateNotifications.
 */
package br.com.zenmeza.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class UpdateWorker extends Worker {
  public static final String DOWNLOAD = "https://updates.example/app";
  public UpdateWorker(Context context, WorkerParameters params) { super(context, params); }
  /**
   * Updates are on by default: the flag reads true until something stores false.
   */
  public static boolean enabled(Context context) { return context.getSharedPreferences("updates", Context.MODE_PRIVATE).getBoolean("enabled", true); }
  /**
   * KEEP leaves an already enqueued job with the same name untouched, so calling this repeatedly
   * does not restart its 15-minute timing.
   */
  public static void schedule(Context context) { if (!enabled(context)) return; Constraints constraints=new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(); PeriodicWorkRequest request=new PeriodicWorkRequest.Builder(UpdateWorker.class,15,TimeUnit.MINUTES).setConstraints(constraints).build(); WorkManager.getInstance(context).enqueueUniquePeriodicWork("zenmeza-updates",ExistingPeriodicWorkPolicy.KEEP,request); }
  public static void now(Context context) { if (!enabled(context)) return; OneTimeWorkRequest request=new OneTimeWorkRequest.Builder(UpdateWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build(); WorkManager.getInstance(context).enqueueUniqueWork("zenmeza-update-now",ExistingWorkPolicy.KEEP,request); }
  /**
   * From API 28 the long version code is used, including its major bits; older devices only have
   * the int versionCode.
   */
  @SuppressWarnings("deprecation") public static long code(PackageInfo info){ return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
  public static long installed(Context c) throws Exception { return code(c.getPackageManager().getPackageInfo(c.getPackageName(),0)); }
  /**
   * Blocks the worker thread until a release event or a connection error, for at most 20 seconds.
   * It returns null on error or timeout, which doWork turns into a retry. Only a first argument
   * that is a JSONObject counts. Listeners are removed and the socket closed in finally, whatever
   * the outcome.
   */
  private JSONObject release() throws Exception { AtomicReference<JSONObject> ref=new AtomicReference<>(); CountDownLatch latch=new CountDownLatch(1); IO.Options options=new IO.Options(); options.transports=new String[]{"websocket"}; options.reconnection=false; options.timeout=15000; Socket socket=IO.socket(URI.create("https://updates.example/updates"),options); socket.on("app:release",args->{if(args.length>0&&args[0] instanceof JSONObject){ref.set((JSONObject)args[0]);latch.countDown();}}); socket.on("connect_error",args->latch.countDown()); try{socket.connect(); latch.await(20,TimeUnit.SECONDS); return ref.get();}finally{socket.off();socket.disconnect();} }
  /**
   * For example, version 42 maps to <cacheDir>/updates/ZenmeZa-Control-42.apk.
   */
  public static File artifact(Context c,long version){ return new File(new File(c.getCacheDir(),"updates"),"ZenmeZa-Control-"+version+".apk"); }
  /**
   * True only if the archive parses, has this package name, has exactly the expected version, that
   * version is above the installed one, and its signer set equals the installed signer set,
   * ignoring order. For example, expected 42 with 42 already installed gives false.
   */
  @SuppressWarnings("deprecation") public static boolean validPackage(Context c,File file,long expected) throws Exception { int flags=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES; PackageManager pm=c.getPackageManager(); PackageInfo info=pm.getPackageArchiveInfo(file.getAbsolutePath(),flags); PackageInfo current=pm.getPackageInfo(c.getPackageName(),flags); if(info==null||!c.getPackageName().equals(info.packageName)||code(info)!=expected||expected<=code(current)) return false; Signature[] signers=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?info.signingInfo.getApkContentsSigners():info.signatures; Signature[] currentSigners=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?current.signingInfo.getApkContentsSigners():current.signatures; return signers!=null&&currentSigners!=null&&new HashSet<>(Arrays.asList(signers)).equals(new HashSet<>(Arrays.asList(currentSigners))); }
  /**
   * Outcomes: malformed metadata gives failure. That means a hash that is not 64 lowercase hex
   * digits, a size outside 1 byte to 64 MiB, or a downloadUrl other than DOWNLOAD. No release, a
   * non-200 reply, a stop or disable mid-download, and any exception give retry, including the
   * size or hash mismatch IOExceptions. A cached file that already validates skips the download.
   * The .part file is deleted in finally after every attempt.
   */
  @Override public ListenableWorker.Result doWork(){ Context c=getApplicationContext(); if(!enabled(c)) return Result.success(); try{ JSONObject r=release(); if(r==null) return Result.retry(); long v=r.getLong("versionCode"); if(v<=installed(c)) return Result.success(); String hash=r.getString("sha256"); long size=r.getLong("size"); if(!hash.matches("[a-f0-9]{64}")||size<1||size>64L*1024*1024||!DOWNLOAD.equals(r.getString("downloadUrl"))) return Result.failure(); File file=artifact(c,v); file.getParentFile().mkdirs(); if(!file.exists()||!validPackage(c,file,v)){ File part=new File(file.getAbsolutePath()+".part"); HttpURLConnection conn=(HttpURLConnection)new URL(DOWNLOAD).openConnection(); conn.setConnectTimeout(15000); conn.setReadTimeout(30000); conn.setInstanceFollowRedirects(false); MessageDigest digest=MessageDigest.getInstance("SHA-256"); try{ if(conn.getResponseCode()!=200) return Result.retry(); long total=0; try(InputStream in=conn.getInputStream(); OutputStream out=new FileOutputStream(part)){ byte[] b=new byte[32768]; int n; while((n=in.read(b))!=-1){ if(isStopped()||!enabled(c)) return Result.retry(); total+=n; if(total>size) throw new IOException("Update too large"); digest.update(b,0,n); out.write(b,0,n);} } if(total!=size||!hash.equals(hex(digest.digest()))||!validPackage(c,part,v)) throw new IOException("Invalid update"); if(!part.renameTo(file)) throw new IOException("Unable to commit update"); } finally{ conn.disconnect(); part.delete(); } } c.getSharedPreferences("updates",Context.MODE_PRIVATE).edit().putLong("readyVersion",v).putString("readyName",r.getString("version")).apply(); UpdateNotifications.show(c,v,r.getString("version")); return Result.success(); }catch(Exception error){ return Result.retry(); } }
  /**
   * Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 gives 64 characters matching
   * the metadata pattern.
   */
  private static String hex(byte[] bytes){ StringBuilder s=new StringBuilder(); for(byte b:bytes) s.append(String.format("%02x",b)); return s.toString(); }
}
