/*
 * Reads update metadata from the launching intent and, unless the "updateable" entry is exactly
 * "1", finishes at once. Otherwise it shows a dialog with the update's label, version and size, a
 * progress bar and a download button. The button starts DownloadUpdateTask, which streams the file
 * at "location" into update.apk in the external cache directory, posts byte progress to the main
 * thread through the shared handler, then checks the archive's signers with hasSameSigner.
 * onPostExecute either shows an error dialog that can mail the logs, or passes the APK to the
 * package installer through a FileProvider URI. The activity finishes after the installer
 * hand-off, a cancel, the log mail, or an exception in onPostExecute.
 */
package net.fennetro.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.util.LogTransmitter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Offers a download of the update described by the CSV key/value extra
 * "net.fennetro.android.UPDATEMETA". It installs the update only if it carries the installed app's
 * signature set.
 */
public class AutoUpdater extends Activity {
  
  private static Logger log = LoggerFactory.getLogger(AutoUpdater.class.getSimpleName());
  private Dialog dialog;
  private ProgressBar progressBar;
  private FennetroApplication app;
  /**
   * Created on the main thread when the activity is constructed, so runnables posted from the
   * background task update the progress bar on the UI thread.
   */
  private Handler handler = new Handler();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    app = (FennetroApplication)getApplication();
    Map<String, String> updateMeta = StringPairTokenizer.CSVToMap(getIntent().getStringExtra("net.fennetro.android.UPDATEMETA"));
    
    // Any value other than "1", including a missing key, ends the activity without showing any UI,
    // so dialog stays null in that case.
    if (updateMeta.get("updateable") == null || !"1".equals(updateMeta.get("updateable"))) {
      finish();
    }
    else {
      dialog = new Dialog(this);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface arg0) {
          AutoUpdater.this.finish();
        }
      });
      dialog.setTitle(getResources().getString(R.string.autoupdate_title, app.getAppName()));
      LinearLayout ll = new LinearLayout(this);
      ll.setOrientation(LinearLayout.VERTICAL);
      
      final TextView textView = new TextView(this);
      // A missing metadata key prints as "null" here, because string concatenation turns a null
      // value into that text.
      textView.setText(updateMeta.get("updateLabel") + "\n" + getResources().getString(R.string.autoupdate_version) + updateMeta.get("version") + "\n" + getResources().getString(R.string.autoupdate_size) + updateMeta.get("size"));
      ll.addView(textView,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      
      progressBar = new ProgressBar(AutoUpdater.this,null,android.R.attr.progressBarStyleHorizontal);
      progressBar.setProgress(0);
      // Zero progress over a maximum of 1 shows an empty bar until the real content length is
      // known.
      progressBar.setMax(1);
      ll.addView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      
      final Button button = new Button(this);
      button.setText(R.string.autoupdate_download);
      button.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public synchronized void onClick(View v) {
        try {
          // The download is written to the external cache directory, so unmounted storage only
          // shows a toast and leaves the button active for a retry.
          if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(AutoUpdater.this, 
                R.string.autoupdate_storage_mount_missing, Toast.LENGTH_LONG).show();
          }
          else {
            
            if (!button.isClickable()) return;

            button.setClickable(false);
            // The dialog can no longer be cancelled, because a cancel would finish the activity
            // while the task is still writing the file.
            dialog.setCancelable(false);
            textView.setText(R.string.autoupdate_downloading_info);
            button.setText(R.string.autoupdate_downloading);
            DownloadUpdateTask downloadUpdateTask = new DownloadUpdateTask();
            downloadUpdateTask.execute(updateMeta.get("location"));
          }
        }
        catch (Throwable t) {
          CrashReportSenderFennetro.instance().onExceptionMainThread(AutoUpdater.this, "button", t);
        }
      }
      });
      ll.setPadding(4, 4, 4, 4);
      ll.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      dialog.setContentView(ll);
      dialog.show();
    }
    
  }
  
  /**
   * Compares signer sets as HashSets, so order does not matter but every signer must match. For
   * example, installed {A} against archive {A, B} gives false. It also returns false if the
   * archive cannot be parsed, either side has no signatures, or the package is not found.
   */
  private boolean hasSameSigner(File apk) {
    PackageManager pm = getPackageManager();
    PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
    if (archive == null || archive.signatures == null || archive.signatures.length == 0) return false;
    try {
      PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      if (installed.signatures == null || installed.signatures.length == 0) return false;
      return new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
    }
    catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
  
  /**
   * doInBackground returns 0 only after a full download that passes the signer check, and -1
   * otherwise; onPostExecute acts on that result on the main thread.
   */
  private class DownloadUpdateTask extends AsyncTask<String, Integer, Integer> {
    
    @Override
    protected Integer doInBackground(String... params) {
      
      try {
        HttpURLConnection connection;
        final URL url = new URL(params[0]);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        
        // Request the file uncompressed so the content length matches the downloaded bytes
        connection.setRequestProperty("Accept-Encoding", "identity");
        
        connection.connect();
        
        // HttpURLConnection reports -1 here when the server sends no content length; the value
        // becomes the progress bar's maximum as it is.
        int lenDownload = connection.getContentLength();
        // A fixed file name, so each download overwrites the previous one; onPostExecute rebuilds
        // the same path to hand it to the installer.
        final File file = new File(getExternalCacheDir(), "update.apk");
        FileOutputStream fos = new FileOutputStream(file);
        InputStream is = connection.getInputStream();
        
        handler.post(new Runnable() {
          public void run() {
            progressBar.setProgress(0);
            progressBar.setMax(lenDownload);
          }
        });

        // percentSum holds the running count of bytes written, matching the byte-based maximum.
        // For example, reads of 100000 and then 40000 bytes post progress of 100000 and then
        // 140000.
        byte[] buffer = new byte[100000];
        int len1 = 0;
        int percentSum = 0; 
        while ((len1 = is.read(buffer)) != -1) {
          fos.write(buffer, 0, len1);
          // A final copy is taken because percentSum keeps changing while the posted runnable may
          // run later.
          final int fprogress = (percentSum+=len1);
          handler.post(new Runnable() {
            public void run() {
              try {
                progressBar.setProgress(fprogress);
              }
              catch (Throwable t) {
                t.printStackTrace();
              }
            }
          });
        }
        
        // Closed before the signer check so the archive is complete on disk when the package
        // manager parses it.
        fos.close();
        
        // A signer mismatch deletes the file and returns -1, which leads to the error dialog
        // rather than the installer.
        if (!hasSameSigner(file)) {
          log.warn("Downloaded update is not signed with the certificate of the installed application");
          file.delete();
          return -1;
        }
      }
      catch (SocketException se) {
        // A socket failure is only logged, while any other throwable goes to the crash reporter;
        // both return -1.
        log.warn(se.toString());
        return -1;
      }
      catch (Throwable t) {
        CrashReportSenderFennetro.instance().onExceptionMainThread(AutoUpdater.this, "", t);
        return -1;
      }
      return 0;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
      try { 
        // The null check comes first, because comparing a null Integer with 0 would unbox it and
        // throw.
        if (result == null || result != 0) {
          final Dialog dialog = new Dialog(AutoUpdater.this);
          dialog.setTitle(R.string.lang_error);
          LinearLayout ll = new LinearLayout(AutoUpdater.this);
          ll.setOrientation(LinearLayout.VERTICAL);
          TextView textView = new TextView(AutoUpdater.this);
          textView.setText(R.string.autoupdate_download_error);
          ll.addView(textView);
          
          final Button button = new Button(AutoUpdater.this);
          button.setText(R.string.lang_send_error_report);
          button.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
              try {  
                // The log is mailed first; hiding the button and finishing happen only if that
                // call does not throw, and a throw is ignored.
                LogTransmitter.sendLogViaMail(app);
                button.setVisibility(View.GONE);
                button.setClickable(false);
                AutoUpdater.this.finish();
              }
              catch (Throwable t) {
              }
            }
          });
          
          ll.addView(button);
          dialog.setContentView(ll);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
              AutoUpdater.this.finish();
            }
          });
          dialog.show();
          
          // The error dialog is shown before the download dialog is dismissed, and it finishes the
          // activity when it is cancelled.
          if (AutoUpdater.this.dialog.isShowing()) {
            // close the download dialog
            AutoUpdater.this.dialog.dismiss();
          }
        }
        else {
          File file = new File(getExternalCacheDir(), "update.apk");
          Intent intent = new Intent(Intent.ACTION_VIEW);
          // The authority string has to match a FileProvider declared in the manifest, or
          // getUriForFile throws and the catch below reports it.
          Uri fileUri = FileProvider.getUriForFile(AutoUpdater.this.getBaseContext(),
                  "net.fennetro.android.provider",
                  file);
          intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
          // The read grant lets the installer open the content URI, and the new-task flag starts
          // it outside this activity, which finishes next.
          intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
          AutoUpdater.this.startActivity(intent);
          try {
            if (AutoUpdater.this.dialog.isShowing()) {
              // close the download dialog
              AutoUpdater.this.dialog.dismiss();
            }
          }
          catch (Throwable t) {}
          AutoUpdater.this.finish();
        }
      }
      catch (Throwable t) {
        // A failure while building either outcome is reported and the activity closes, leaving no
        // dialog behind.
        CrashReportSenderFennetro.instance().onExceptionMainThread(AutoUpdater.this, "callButton", t);
        AutoUpdater.this.finish();
      } 
    }

  }
  
}
