/*
 * Updates the app by one of three paths, chosen at launch from the intent. If an "apk_url" extra
 * is present, it downloads that APK through DownloadManager, checks that the file is signed like
 * the installed app, and hands it to the system installer. Otherwise, on API levels above 20, it
 * runs the Play Core immediate update flow. Otherwise it shows a button that opens the app's Play
 * Store page. setUI switches between three layouts on this one screen. The APK path needs the
 * storage permission first and resumes from onRequestPermissionsResult once it is granted. The
 * mandatory flag decides whether a missing or failed in-app update falls back to the store screen
 * or simply closes the screen.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import de.blinkt.openvpn.R;

import java.io.File;
import java.util.Arrays;

public class InAppUpdateActivity extends Activity {
    /**
     * Intent extra key read in onCreate; when true, an in-app update that is unavailable or cannot
     * start shows the store screen instead of closing.
     */
    public static final String MANDATORY_UPDATE = "is_mandatory_update";
    /**
     * Request code for the Play update flow, matched in onActivityResult to recognise that flow's
     * result.
     */
    private static final int MY_APP_UPDATE_REQUEST_CODE = 701;
    /**
     * Request code for the storage permission request, matched in onRequestPermissionsResult to
     * resume the APK download.
     */
    private static final int REQ_PERMISSION_WRITE_EXTERNAL = 602;
    /**
     * Selects which of the three layouts setUI shows, and so which update path the screen follows.
     */
    enum UpdateMode {
        APK,
        IN_APP,
        STORE
    }
    /**
     * Download address from the "apk_url" extra; a non-null value selects APK mode and later
     * becomes the DownloadManager request source.
     */
    String updateURL;
    boolean isMandatoryUpdate = false;
    AppUpdateManager appUpdateManager;
    RelativeLayout lytUpdateFromStore, lytDownloadingAPK, lytInAppUpdate;
    Context mContext;
    Button btnUpdateFromStore, btnCancelUpdate;
    TextView tvUpdateStatus, tvProgress;
    Activity mActivity;
    /**
     * Completion receiver registered by downloadAndInstallAPK; it is null whenever nothing is
     * registered, which is how onDestroy knows whether to unregister.
     */
    BroadcastReceiver onComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_update);
        mContext = this;
        mActivity = this;
        Intent intent = getIntent();

        updateURL = intent.getStringExtra("apk_url");
        isMandatoryUpdate = intent.getBooleanExtra(MANDATORY_UPDATE, false);

        // The APK extra is checked before the SDK level; for example, API 19 with no URL gets the
        // store screen, while API 21 with no URL gets the in-app flow.
        if(updateURL!= null){
            setUI(UpdateMode.APK);
            updateAppByAPK(updateURL);
        }else if(Build.VERSION.SDK_INT > 20){
            setUI(UpdateMode.IN_APP);
            checkForUpdate(mContext);
        }else{
            setUI(UpdateMode.STORE);
        }

    }

    /**
     * All three layouts are looked up before the switch because each set*UI method hides the other
     * two, so every layout field must be bound first.
     */
    private void setUI(UpdateMode mode){
        lytUpdateFromStore = findViewById(R.id.lyt_update_from_store);
        lytDownloadingAPK = findViewById(R.id.lyt_downloading_apk);
        lytInAppUpdate = findViewById(R.id.lyt_in_app_update);
        switch (mode){
            case APK:
                setDownloadApkUi();
                break;
            case STORE:
                setUpdateFromStoreUI();
                break;
            case IN_APP:
                setInAppUpdateUI();
                break;
        }
    }

    private void setInAppUpdateUI() {
        lytDownloadingAPK.setVisibility(View.GONE);
        lytUpdateFromStore.setVisibility(View.GONE);
        lytInAppUpdate.setVisibility(View.VISIBLE);

    }

    private void setUpdateFromStoreUI() {
        lytDownloadingAPK.setVisibility(View.GONE);
        lytInAppUpdate.setVisibility(View.GONE);
        lytUpdateFromStore.setVisibility(View.VISIBLE);

        // Heading and message text are built at runtime from the app name string resource.
        TextView updateHeading = findViewById(R.id.tv_app_update_heading);
        TextView updateMsg  = findViewById(R.id.tv_app_update_msg);
        updateHeading.setText("Update "+mContext.getString(R.string.app));
        updateMsg.setText(mContext.getString(R.string.app)+" recommends you to update to latest version.");
        btnUpdateFromStore = findViewById(R.id.btn_update_from_store);
        btnUpdateFromStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdateOnPlayStore(mContext);
            }
        });

    }

    /**
     * Also binds the status and progress views that downloadAndInstallAPK and the polling thread
     * write to, so it has to run before either of them.
     */
    private void setDownloadApkUi(){
        lytUpdateFromStore.setVisibility(View.GONE);
        lytInAppUpdate.setVisibility(View.GONE);
        lytDownloadingAPK.setVisibility(View.VISIBLE);

        tvUpdateStatus = findViewById(R.id.tv_update_status);
        tvProgress = findViewById(R.id.tv_progress);

        btnCancelUpdate = findViewById(R.id.btn_cancel_update);

        btnCancelUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Tries the Play Store app's market scheme first, and falls back to the web store page when no
     * installed activity handles that URI.
     */
    private void showUpdateOnPlayStore(Context context) {
        String pkgName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
        }
    }

    /**
     * Downloads at once when the storage permission is already held; otherwise it asks for it, and
     * the download starts later from onRequestPermissionsResult if granted.
     */
    private void updateAppByAPK(String url){
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQ_PERMISSION_WRITE_EXTERNAL);
        }else{
            downloadAndInstallAPK();
        }
    }



    private void downloadAndInstallAPK(){
        tvUpdateStatus.setText("Preparing Download");
        tvProgress.setText("");

        // The target is a fixed file in the public Downloads folder; any copy left there from an
        // earlier run is deleted so DownloadManager writes a fresh one.
        String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        String fileName = "dubai.apk";
        destination += fileName;
        final Uri uri = Uri.parse("file://" + destination);
        final File file = new File(destination);
        if (file.exists())
            file.delete();


        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateURL));
        request.setDescription("Updating your app is mandatory");
        request.setTitle(mContext.getString(R.string.app));
        request.setDestinationUri(uri);
        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is shared by the progress poller and by the MIME type lookup for the
        // finished file.
        final long downloadId = manager.enqueue(request);
        showDownloadProgress(manager,downloadId);

        // Runs on the first download-complete broadcast after enqueue. On every outcome it
        // unregisters itself and finishes the activity; onDestroy unregisters it if it never ran.
        onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // Cleared first so that onDestroy, which follows finish, does not try to
                // unregister the receiver a second time.
                onComplete = null;
                // The file is installed only if its package name and signing certificates match
                // the installed app; otherwise it is deleted and the screen closes.
                if (!hasSameSigner(file)) {
                    Log.d("INSTALL_APK", "Downloaded package does not match the installed app signature");
                    file.delete();
                    unregisterReceiver(this);
                    finish();
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);

                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The content URI comes from the FileProvider authority "<package>.provider", and
                // the read-grant flag lets the installer open that URI.
                install.setDataAndType(FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", file),
                        manager.getMimeTypeForDownloadedFile(downloadId));
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try{
                    startActivity(install);
                }catch (Exception exception){
                    Log.d("INSTALL_APK", "Could not start the installer", exception);
                    Toast.makeText(mContext, "Could not start the installer", Toast.LENGTH_SHORT).show();
                    exception.printStackTrace();
                }
                unregisterReceiver(this);
                finish();
            }
        };
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers leaving the screen before any completion broadcast arrives, for example through
        // the cancel button.
        if (onComplete != null) {
            unregisterReceiver(onComplete);
        }
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and its
     * signature array equals the installed package's element by element in order. A null archive,
     * null signatures, or a missing installed package each give false.
     */
    private boolean hasSameSigner(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Polls this download's DownloadManager row on a background thread until its status is
     * STATUS_SUCCESSFUL or STATUS_FAILED, or the row is gone, posting the percentage to the UI
     * thread on each pass.
     */
    private void showDownloadProgress(final DownloadManager manager, final long downloadId){
        final DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Used as a flag: it is set to 0 on a terminal status, but that pass still posts
                // its percentage, so the final value is shown before the loop ends.
                int keepUpdating = 1;
                while (keepUpdating != 0){
                    Cursor cursor = manager.query(q);
                    // An empty result means the download row no longer exists, so polling stops.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    int bytesDownloaded = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        keepUpdating = 0;
                    }

                    // Widened to long before multiplying so large sizes do not overflow int; for
                    // example, 52,428,800 of 104,857,600 bytes gives 5,242,880,000 / 104,857,600 =
                    // 50.
                    final int progress = (int)(((long) bytesDownloaded * 100L) / bytesTotal);

                    // The text views can only be changed on the UI thread, so each percentage is
                    // posted there from this background loop.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvUpdateStatus.setText("Downloading");
                            tvProgress.setText(progress+"%");
                        }
                    });

                    cursor.close();
                }
            }
        })).start();

    }

    //============================================================In App Update
    private void checkForUpdate(Context context){

        // Kept in a field because the success listener below starts the update flow through this
        // same manager.
        appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // Only an immediate update is started; a flexible-only update or no update at all
            // takes the else branch.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // Passing this activity makes the flow's result return to onActivityResult
                    // under MY_APP_UPDATE_REQUEST_CODE.
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            MY_APP_UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    // If the flow cannot start, a mandatory update falls back to the store screen;
                    // a non-mandatory one leaves the in-app layout showing.
                    if(isMandatoryUpdate){
                        setUI(UpdateMode.STORE);
                    }
                    e.printStackTrace();
                }
            }else{
                // With no permitted immediate update, a mandatory update shows the store screen;
                // otherwise a toast appears and the screen closes.
                if(isMandatoryUpdate){
                    setUI(UpdateMode.STORE);
                }else{
                    Toast.makeText(context,"No Update Available",Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_APP_UPDATE_REQUEST_CODE) {
            // Any result other than RESULT_OK, such as the user dismissing the flow, is logged and
            // the check runs again, so the immediate flow is offered anew.
            if (resultCode != RESULT_OK) {
                Crashlytics.log("Update flow failed! Result code: " + resultCode);
                checkForUpdate(mContext);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_WRITE_EXTERNAL:
                // An empty grantResults array counts as a denial; on denial only a toast is shown
                // and the APK layout stays without downloading.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadAndInstallAPK();
                }else{
                    Toast.makeText(mContext,"Please grant permission to access FILES to proceed",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
