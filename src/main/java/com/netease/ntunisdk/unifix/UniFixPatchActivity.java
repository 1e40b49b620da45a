/*
 * Runs a full-screen update screen that shows progress while an app update is downloaded, checked,
 * patched and installed. onCreate builds the views and, based on the uncontrollable_ver_force
 * intent extra, starts a diff download, a so fix or a full APK download. Background work reports
 * back as messages to PatchHandler, which is built on the main thread. PatchHandler moves through
 * fixed stages: diff md5 check, patching, APK md5 match, then either an overlay install or an APK
 * split, dex optimization and an app restart, with an optional so fix along the way. The
 * activity's Timer and TimerTask are shared with PatchHandler to drive simulated progress until a
 * stage result arrives, and failures end in onPatchFailed, which exits the app.
 */
package com.netease.ntunisdk.unifix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.listener.UFProgressBarListener;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix.util.ConfigParser;
import com.netease.ntunisdk.unifix.util.DexOptimizer;
import com.netease.ntunisdk.unifix.util.FileUtils;
import com.netease.ntunisdk.unifix.util.LogUtil2;
import com.netease.ntunisdk.unifix.util.ResourceUtil;
import com.netease.ntunisdk.unifix.util.SoFixManager;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.UniFixDownloader;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix.view.UniFixAlertDialog;
import com.netease.ntunisdk.unifix.view.UniFixProgressBar;
import com.netease.ntunisdk.unifix.cps.ApkChannelExtractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the progress bar's listener so onProgressChange can stop simulated progress;
 * the view fields are public because PatchHandler and its timer task reach into them directly.
 */
public class UniFixPatchActivity extends Activity implements UFProgressBarListener {
    public UniFixProgressBar progressBar;
    /**
     * Created in onCreate; the TimerTask posts ticks through this field, so it must be set before
     * any timer is scheduled.
     */
    public PatchHandler patchHandler;
    /**
     * At most one Timer/TimerTask pair is kept: startProgressTimer cancels the old pair before
     * replacing it, and the pair is also cancelled in onDestroy, in the 4002 and 6002 cases, and
     * in onProgressChange at 95%.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Set to "diffTag" by the 3000 and 5000 messages and to "patchTag" by advanceProgress;
     * onProgressChange only stops the timer when it reads "patchTag".
     */
    private String progressTag;
    public ImageView backgroundView;
    public TextView statusText;
    public TextView progressText;

    /**
     * Decodes a bitmap from the APK assets; returns null when the asset cannot be opened, and
     * BitmapFactory also returns null for undecodable data. The stream is closed in finally on
     * both paths.
     */
    private Bitmap loadAssetBitmap(String srcPath) {
        AssetManager am = getAssets();
        InputStream is = null;
        Bitmap image = null;
        try {
            is = am.open(srcPath);
            image = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode ,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to UniFixBase, so flows started from this screen still receive
        // them.
        UniFixBase.getInstance().unifixOnActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call and the flags
        // below come first.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From API 21 the content is laid out behind a transparent status bar, which pairs with
        // the fullscreen flag above.
        if(android.os.Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        final WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        Field field;
        // The field is read by reflection because it only exists on newer API levels; on older
        // ones getField throws, the empty catch swallows it, and the window keeps its default
        // cutout handling.
        try {
            field = windowLayoutParams.getClass().getField("layoutInDisplayCutoutMode");
            field.setInt(windowLayoutParams, 1);//LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES = 1;
            getWindow().setAttributes(windowLayoutParams);
        } catch (Throwable throwable) {

        }
        // The layout and every view below are looked up by name through ResourceUtil, so those
        // names must exist in the packaged resources or findViewById returns null.
        setContentView(ResourceUtil.getIdentifier(this, "unifix_patch_activity", "layout"));
        LogUtil2.info("UniFixPatchActivity", "init...");

        Bitmap bitmap = loadAssetBitmap("unifix_background_picture.png");
        BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
        int id = ResourceUtil.getIdentifier(this, "unifixImageView", "id");
        backgroundView = findViewById(id);
        backgroundView.setImageDrawable(bd);

        id = ResourceUtil.getIdentifier(this, "numberProgressBar", "id");
        progressBar = findViewById(id);
        // The bar starts at 0 out of 100; later stages reset it to these same bounds before
        // reporting new progress.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setOnProgressBarListener(this);

        id = ResourceUtil.getIdentifier(this, "progressBarTextView", "id");
        statusText = findViewById(id);
        String downloading = ResourceUtil.getString(this,"unifix_progress_bar_info_downloading");
        statusText.setText(downloading);

        id = ResourceUtil.getIdentifier(this, "progressText", "id");
        progressText = findViewById(id);
        String schedule = ResourceUtil.getString(this,"unifix_progress_bar_info_schedule_text");
        progressText.setText(schedule);

        progressBar.setTextView(progressText);

        // Must come after progressBar is assigned, because the PatchHandler constructor copies
        // activity.progressBar once and keeps that reference.
        patchHandler = new PatchHandler(this);

        // Every entry to this screen clears the retry marker; only onPatchFailed sets it back to
        // 1.
        FileUtils.writeInfo(UniFixUtils.getDir(this), "IS_RETRY_PATCH", 0);
        // Missing extra defaults to 0, so a plain launch starts a diff download. A value of 11
        // runs a so fix with no URI or path and reports to patchHandler; any other value, for
        // example 1, downloads the full APK.
        int unconVerForce = getIntent().getIntExtra("uncontrollable_ver_force", 0);
        LogUtil2.info("UniFixPatchActivity", "unconVerForce = " + unconVerForce);
        UniFixDownloader downloader = new UniFixDownloader(this);
        if(unconVerForce == 0){
            downloader.downloadDiff();
        }else if (unconVerForce == 11) {
            progressBar.setProgress(0);
            progressBar.setMax(100);
            new SoFixManager(this).startSoFix(null, null, patchHandler);
        }else{
            downloader.downloadFullApk();
        }
    }

    @Override
    protected void onDestroy(){
        // Cancelling here stops the timer thread from posting more tick messages to the handler
        // once the screen is gone.
        if(timer != null){
            timer.cancel();
        }
                if(timerTask != null){
            timerTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() keeps returning the launching intent.
        LogUtil2.info("UniFixPatchActivity", "onNewIntent...");
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        LogUtil2.info("UniFixPatchActivity", "onPause...");
        super.onPause();
    }

    @Override
    public void onProgressChange(int current, int max) {
        LogUtil2.info("UniFixPatchActivity", "onProgressChange current | max : " + current + " | " + max);
        if(progressTag.equals("patchTag")){
            if(current >= max * 0.95){
                 if(timer != null){
                     timer.cancel();
                 }
                if(timerTask != null){
                    timerTask.cancel();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        LogUtil2.info("UniFixPatchActivity", "onRestart...");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LogUtil2.info("UniFixPatchActivity", "onResume...");
        super.onResume();
        // Resume is forwarded to UniFixBase after the framework call.
        UniFixBase.getInstance().unifixOnResume(this);
    }

    @Override
    protected void onStart() {
        LogUtil2.info("UniFixPatchActivity", "onStart...");
        super.onStart();
    }

    @Override
    protected void onStop() {
        LogUtil2.info("UniFixPatchActivity", "onStop...");
        super.onStop();
    }

    /**
     * Static Handler bound to the main looper because it is built in onCreate; it receives stage
     * results from the worker thread and timer ticks, updates the views, and starts the next
     * stage. It also receives so fix results through FixResultListener.
     */
    public static final class PatchHandler extends Handler implements SoFixManager.FixResultListener{
        private WeakReference<UniFixPatchActivity> activityRef;
        /**
         * Copied once at construction, so it always points to the bar that existed when the
         * handler was built.
         */
        UniFixProgressBar progressBar;
     UniFixPatchActivity activity;
     /**
      * Holds the latest status text; each stage overwrites it before setting statusText.
      */
     String statusMessage;
     /**
      * Starts at 0 and is set to 1 only in the overlay branch of the 5002 case; onFixResult and
      * its retry button read it to choose between overlay install and restart, and which file to
      * fix again.
      */
     private int soFixFlag;
     PatchHandler(UniFixPatchActivity activity){
         activityRef = new WeakReference<>(activity);
         progressBar = activityRef.get().progressBar;
         this.activity = activityRef.get();
     }

        /**
         * Adds a random step in [base, 2*base-1]: base 2 gives 2 or 3, base 10 gives 10 to 19.
         * base must be positive for Random.nextInt. It also marks the stage as "patchTag" so
         * onProgressChange can stop the timer near the end.
         */
        private void advanceProgress(int base){
            LogUtil2.info("UniFixPatchActivity", "changeProgressBar...");
            Random random = new Random();
            int progress = random.nextInt(base) + base;
            activity.progressTag = "patchTag";
            progressBar.addProgress(progress);
        }

        /**
         * Replaces any running timer with one that posts `what` right away and then every
         * max(1000, msg.arg1) ms, so arg1 500 ticks each 1000 ms and arg1 3000 each 3000 ms. The
         * task runs on the Timer thread and only posts a message, so the progress bar itself is
         * updated here on the main thread.
         */
        private void startProgressTimer(Message msg,final int what) {
            LogUtil2.info("UniFixPatchActivity", "timerChangeProgressBar...");
            if (activity.timer != null) {
                activity.timer.cancel();
            }
            if(activity.timerTask != null){
                activity.timerTask.cancel();
            }
            activity.timer = new Timer();
            activity.timerTask = new TimerTask() {
                public final void run() {
                    activity.patchHandler.sendEmptyMessage(what);
                }
            };
            activity.timer.schedule(activity.timerTask,0,Math.max(1000, msg.arg1));
        }

        /**
         * Common failure path. It removes the directory named by the hash of the new APK's md5, marks
         * a retry only when fault_tolerance is 0 (0 is also the default when the config lacks it),
         * reports, clears IS_EXECUTE_QUERY_UPDATE and exits the app.
         */
        private void onPatchFailed(String rootFilePath){
            LogUtil2.info("UniFixPatchActivity", "patchAndMatchFail dir : " + rootFilePath);
            // The delete result is only logged; the failure path goes on either way.
            if(FileUtils.deleteDir(rootFilePath + File.separator
                    + UniFixUtils.getHashHex(ShareFunc.getPropStr("new_apk_md5")))){
                LogUtil2.info("UniFixPatchActivity", "patchAndMatchFail: delete " + UniFixUtils.getHashHex(ShareFunc.getPropStr("new_apk_md5")) + " dir success");
            }else {
                LogUtil2.warn("UniFixPatchActivity", "patchAndMatchFail: delete" + UniFixUtils.getHashHex(ShareFunc.getPropStr("new_apk_md5")) + "dir fail, execute delete on exit");
            }
            String configInfoStr = ShareFunc.getPropStr("config_info_str", "");
            int fullFaultTolerance = ConfigParser.getInt("fault_tolerance", configInfoStr, 0);
            LogUtil2.info("UniFixPatchActivity", "patchAndMatchFail faultTolerance = " + fullFaultTolerance);
            if(fullFaultTolerance == 0){
                // Mark that the patch should be retried
                FileUtils.writeInfo(rootFilePath, "IS_RETRY_PATCH", 1);
            }
            // Reporting happens after the retry marker is written and before the query flag is
            // cleared and the app exits.
            UniFixBase.postAndWriteOtherInfo(rootFilePath, activity);
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);

            UniFixBase.getInstance().exitApp(activity);
        }

        /**
         * Marks unifix_status 1, posts status 1 with the new version code, then hands rootFilePath
         * to UniFixBase for the forced install. It is used from 5002 when no so fix is needed, and
         * from a successful so fix when soFixFlag is 1.
         */
        private static void handleOverlayInstall(String rootFilePath, Activity act) {
            FileUtils.writeInfo(rootFilePath, "unifix_status", 1);
            PostRequestHelper.getInstance().sendPostRequest(act, ShareFunc.getPropStr("post_url_path", ""), 1, ShareFunc.getPropInt("new_apk_version_code", 0));
            UniFixBase.getInstance().handleOverlayInstallApkForce(rootFilePath, act);
        }

        /**
         * Resets the bar to 0..100 and starts a new SoFixManager run that reports back to
         * onFixResult. Callers pass (null, new APK path) on the overlay path, (rootFilePath, null)
         * after dex optimization, and either form on retry.
         */
        public final void startDownload(String uri, String filePath) {
            progressBar.setProgress(0);
            progressBar.setMax(100);
            SoFixManager soFixManager = new SoFixManager(activityRef.get());
            soFixManager.startSoFix(uri,filePath, this);
        }

        @Override
        public void onFixResult(final boolean success, final int code) {
            // The result is handled inside runOnUiThread, so the view updates and dialogs below
            // always run on the main thread.
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success it records the fix, fills the bar, then installs over the
                    // existing app when soFixFlag is 1 or restarts the app otherwise.
                    if(success){
                        SoFixUtils.recordSoFixSuccess(activityRef.get());
                        statusMessage = ResourceUtil.getString(activityRef.get(),"unifix_ufActivity_so_fix_complete" );
                        activity.statusText.setText(statusMessage);
                        progressBar.setProgress(100);

                      if(soFixFlag == 1){
                          handleOverlayInstall(UniFixUtils.getDir(activity), activity);
                      }else{
                          UniFixUtils.restartApplication(activity);
                      }
                    }else{
                        String messagePrefix = ResourceUtil.getString(activityRef.get(),"unifix_ufActivity_so_fix_update_failed_because_of");
                        String messageSuffix = ResourceUtil.getString(activityRef.get(),"unifix_ufActivity_so_fix_update_failed_unknown");
                        // Integer division picks the reason from the thousands: 10500 gives 10 and
                        // rom_not_enough, 11234 gives 11 and parse_error. Codes outside
                        // 10000..13999 keep the unknown suffix.
                        switch (code/1000){
                            case 10:messageSuffix = ResourceUtil.getString(activityRef.get(),"unifix_ufActivity_so_fix_update_failed_rom_not_enough");break;
                            case 11:messageSuffix = ResourceUtil.getString(activityRef.get(),"unifix_ufActivity_so_fix_update_failed_parse_error");break;
                            case 12:messageSuffix = ResourceUtil.getString(activityRef.get(),"unifix_ufActivity_so_fix_update_failed_download_error");break;
                            case 13:messageSuffix = ResourceUtil.getString(activityRef.get(),"unifix_ufActivity_so_fix_update_failed_fix_error");break;
                        }
                        final String soFixUpdateMessage = messagePrefix + messageSuffix + ResourceUtil.getString(activity,"unifix_ufActivity_so_fix_update_failed");
                        String soFixUpdateTip = ResourceUtil.getString(activity,"unifix_alert_dialog_tips");
                        String retryText =  ResourceUtil.getString(activity,"unifix_alert_dialog_positive_retry_download");
                        // Both tolerance values default to 2 here; if either one is 0, the cancel
                        // button exits the app. Otherwise cancel closes this screen and saves the
                        // new so version code.
                        int faultTolerance = ShareFunc.getPropInt("so_fault_tolerance", 2);
                        String configInfoStr = ShareFunc.getPropStr("config_info_str", "");
                        int fullFaultTolerance = ConfigParser.getInt("fault_tolerance", configInfoStr, 2);
                        LogUtil2.info("UniFixPatchActivity", "  faultTolerance: " +faultTolerance + "  fullFaultTolerance: " + fullFaultTolerance);
                        String cancelMessage = (faultTolerance == 0 || fullFaultTolerance == 0)
                                ? ResourceUtil.getString(activity,"unifix_alert_dialog_cancel_exit")
                                : ResourceUtil.getString(activity,"unifix_alert_dialog_cancel_next_download");
                        new UniFixAlertDialog(activity).show(soFixUpdateTip, soFixUpdateMessage, retryText, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry repeats the same kind of fix: against the new APK
                                        // file on the overlay path, or with null URI and path
                                        // otherwise.
                                        if (soFixFlag == 1){
                                            startDownload(null,UniFixUtils.getNewApkDir(activity) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));
                                        }else{
                                            startDownload(null,null);
                                        }
                                    }
                                },
                                cancelMessage, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The two tolerance values are captured by the anonymous
                                        // listener, which is why they are local, effectively final
                                        // variables.
                                        if(faultTolerance == 0 || fullFaultTolerance == 0) {
                                            UniFixBase.getInstance().exitApp(activity);
                                            return;
                                        }
                                        activity.finish();
                                        int newSoVersionCode = ShareFunc.getPropInt("new_so_version_code", 0);
                                        // Stored under so_fix_tolerance_version_code after
                                        // finish(), so the skipped so version is remembered.
                                        SoFixUtils.saveConfigValue(activity,"so_fix_tolerance_version_code", newSoVersionCode);

                                    }
                                }
                        );
                    }
                }
            });
        }

        @Override
     public final void handleMessage(Message msg) {
         LogUtil2.info("UniFixPatchActivity", "FHandler handleMessage...");
         switch (msg.what) {
             case 3000:
             {
                 // arg1 is added to the current value, not set as an absolute position.
                 int progress = msg.arg1;
                 activity.progressTag = "diffTag";
                 progressBar.addProgress(progress);
                 break;
             }
             case 4000:
                 advanceProgress(2);
                 break;
             case 3002://download diff finish
             {
                 LogUtil2.info("UniFixPatchActivity", "matchDiffFinish...");
                 if (activity == null) {
                     LogUtil2.warn("UniFixPatchActivity", "matchDiffFinish: context instance is null");
                 }
                 Bundle data = msg.getData();
                 boolean isEqualsDiffMd5 = data.getBoolean("isEqualsDiffMd5");
                 LogUtil2.info("UniFixPatchActivity", "matchDiffFinish: isEqualsDiffMd5 = " + isEqualsDiffMd5);
                 final String rootFilePath = UniFixUtils.getDir(activity);

                 // On a matching diff it writes status 0, posts 0, fills the bar, then hands the
                 // diff file to the worker thread for patching, and resets the bar for that stage.
                 if (isEqualsDiffMd5) {
                     FileUtils.writeInfo(rootFilePath, "unifix_status", 0);
                     PostRequestHelper.getInstance().sendPostRequest(activity, ShareFunc.getPropStr("post_url_path", ""), 0, ShareFunc.getPropInt("new_apk_version_code", 0));
                     statusMessage = ResourceUtil.getString(activity, "unifix_ufActivity_check_success");
                     activity.statusText.setText(statusMessage);
                     progressBar.setProgress(progressBar.getMax());

                     // The worker thread is a lazily taken singleton shared through UniFixBase.
                     // Each stage in this class re-registers this handler and repeats the same
                     // start/initWorkerHandler sequence before queueing work.
                     if(UniFixBase.mUniFixHandlerThread == null){
                         UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                     }
                     UniFixBase.mUniFixHandlerThread.setUiHandler(activity.patchHandler);
                     UniFixBase.mUniFixHandlerThread.start();
                     UniFixBase.mUniFixHandlerThread.initWorkerHandler();
                     // The patch input is the file named by the diff_name prop inside
                     // rootFilePath.
                     UniFixBase.mUniFixHandlerThread.patchApk(activity, rootFilePath + File.separator + ShareFunc.getPropStr("diff_name"));

                     statusMessage = ResourceUtil.getString(activity, "unifix_ufActivity_synthesis_of_file");
                     activity.statusText.setText(statusMessage);

                     progressBar.setProgress(0);
                     progressBar.setMax(100);
                 } else {
                     // On a mismatch it records download code 101, writes status 4, posts 4 and
                     // then 7, and deletes the diff file, so a retry downloads it again from
                     // scratch.
                     ShareFunc.setPropInt("diff_download_code", 101);
                     FileUtils.writeInfo(rootFilePath, "unifix_status", 4);
                     PostRequestHelper.getInstance().sendPostRequest(activity, ShareFunc.getPropStr("post_url_path", ""), 4, ShareFunc.getPropInt("new_apk_version_code", 0));
                     PostRequestHelper.getInstance().sendPostRequest(activity, ShareFunc.getPropStr("post_url_path", ""), 7, ShareFunc.getPropInt("new_apk_version_code", 0));
                     if (FileUtils.deleteFile(new File(rootFilePath, ShareFunc.getPropStr("diff_name", "")))) {
                         LogUtil2.info("UniFixPatchActivity", "matchDiffFinish: delete diff file success");
                     } else {
                         LogUtil2.warn("UniFixPatchActivity", "matchDiffFinish: delete diff file fail, execute deleteOnExit");
                     }
                     LogUtil2.info("UniFixPatchActivity", "downloadDiffFinish: 补丁校验错误");
                     String matchFailed = ResourceUtil.getString(activity, "unifix_progress_bar_info_file_match_failed");
                     activity.statusText.setText(matchFailed);

                     final String dialogMessage = ResourceUtil.getString(activity, "unifix_progress_bar_info_file_match_failed");
                     String dialogTitle = ResourceUtil.getString(activity, "unifix_alert_dialog_tips");
                     String retryText = ResourceUtil.getString(activity, "unifix_alert_dialog_positive_retry_download");
                     // Defaults to 0 here, and only 1 lets cancel continue; for example, a config
                     // without the key shows the exit button. This differs from onFixResult, where
                     // 0 is the exit value and 2 the default.
                     int faultTolerance = ConfigParser.getInt("fault_tolerance", ShareFunc.getPropStr("config_info_str", ""), 0);
                     String cancelMessage = (faultTolerance == 1)
                             ? ResourceUtil.getString(activity, "unifix_alert_dialog_cancel_next_download")
                             : ResourceUtil.getString(activity, "unifix_alert_dialog_cancel_exit");
                     new UniFixAlertDialog(activity).show(dialogTitle, dialogMessage, retryText, new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                     String downloadingText = ResourceUtil.getString(activity, "unifix_progress_bar_info_downloading");
                                     activity.statusText.setText(downloadingText);

                                     // Retry restores the downloading text and starts a fresh diff
                                     // download with a new downloader.
                                     new UniFixDownloader(activity).downloadDiff();
                                 }
                             },
                             cancelMessage, new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                     if (faultTolerance == 1) {
                                         // Continuing closes only this screen and clears
                                         // IS_EXECUTE_QUERY_UPDATE; any other tolerance value
                                         // exits the app.
                                         activity.finish();
                                         ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                                     } else {
                                         UniFixBase.getInstance().exitApp(activity);
                                     }
                                 }
                             }
                     );
                 }
             }
             break;
             case 4001:
                 // Starts timer ticks of 4000, which advance the bar by 2 or 3 while patching
                 // runs.
                 startProgressTimer(msg,4000);
                 break;
             case 4002:
                 //match file and patch apk
             {
                 LogUtil2.info("UniFixPatchActivity", "matchUniFix...");
                 // The patch result has arrived, so simulated progress stops before the result is
                 // shown.
                 if (activity.timer != null) {
                     activity.timer.cancel();
                 }
                 if(activity.timerTask != null){
                     activity.timerTask.cancel();
                 }

                 if (activity == null) {
                     LogUtil2.warn("UniFixPatchActivity", "patchApkFinish: context instance is null");
                 }
                 Bundle data = msg.getData();
                 boolean isPatchSuccess = data.getBoolean("isPatchSuccess");
                 LogUtil2.info("UniFixPatchActivity", "patchApkFinish: isPatchSuccess = " + isPatchSuccess);

                 final String rootFilePath = UniFixUtils.getDir(activity);
                 // The diff file is deleted whether or not patching succeeded, before the outcome
                 // is checked.
                 if (FileUtils.deleteFile(new File(rootFilePath, ShareFunc.getPropStr("diff_name", "")))) {
                     LogUtil2.info("UniFixPatchActivity", "patchApkFinish: delete diff file success");
                 } else {
                     LogUtil2.warn("UniFixPatchActivity", "patchApkFinish: delete diff file fail, execute delete on exit");
                 }
                 // The next stage matches the new APK against new_apk_md5, so an empty md5 is
                 // treated like a failed patch.
                 if(!isPatchSuccess || TextUtils.isEmpty(ShareFunc.getPropStr("new_apk_md5"))){
                     onPatchFailed(rootFilePath);
                     return;
                 }
                 statusMessage = ResourceUtil.getString(activity,"unifix_ufActivity_synthesis_of_success" );
                 activity.statusText.setText(statusMessage);
                 progressBar.setProgress(progressBar.getMax());

                 if(UniFixBase.mUniFixHandlerThread == null){
                     UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                 }
                 UniFixBase.mUniFixHandlerThread.setUiHandler(activity.patchHandler);
                 UniFixBase.mUniFixHandlerThread.start();
                 UniFixBase.mUniFixHandlerThread.initWorkerHandler();
                 // The worker checks the APK at the new APK dir plus new_apk_name against the
                 // expected md5.
                 UniFixBase.mUniFixHandlerThread.matchApk(ShareFunc.getPropStr("new_apk_md5"),
                         UniFixUtils.getNewApkDir(activity) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));

                 statusMessage = ResourceUtil.getString(activity, "unifix_progress_bar_info_file_matching");
                 activity.statusText.setText(statusMessage);

                 // Resets the bar for the matching stage that has just been queued.
                 progressBar.setProgress(0);
                 progressBar.setMax(100);
             }
             break;
             case 5000:
             {
                 int progress = msg.arg1;
                 // Same handling as 3000: real progress added under "diffTag".
                 activity.progressTag = "diffTag";
                 progressBar.addProgress(progress);
                 break;
             }
             case 5002:
             {
                 final String rootFilePath;
                 LogUtil2.info("UniFixPatchActivity", "matchApkFinish...");
                 if (activity == null) {
                     LogUtil2.warn("UniFixPatchActivity", "matchApkFinish: context instance is null");
                 }
                 Bundle data = msg.getData();
                 boolean isEqualsApkMd5 = data.getBoolean("isEqualsApkMd5");
                 LogUtil2.info("UniFixPatchActivity", "matchApkFinish: isEqualsApkMd5 = " + isEqualsApkMd5);
                 rootFilePath = UniFixUtils.getDir(activity);
                 String newApkRootPath = UniFixUtils.getNewApkDir(activity);
                 final String newApkAbsolutePath = newApkRootPath + File.separator + ShareFunc.getPropStr("new_apk_name", "");
                 // A new APK whose md5 does not match goes straight to the common failure path.
                 if (!isEqualsApkMd5) {
                     onPatchFailed(rootFilePath);
                     return;
                 }
                 statusMessage = ResourceUtil.getString(activity, "unifix_ufActivity_check_success");
                 activity.statusText.setText(statusMessage);

                 progressBar.setProgress(progressBar.getMax());

                 // The channel is written only after the md5 check, and only when is_cps_apk is 1
                 // and cps_channel is non-empty; an IOException while writing fails the whole
                 // patch.
                 String cpsChannel = ShareFunc.getPropStr("cps_channel", "");
                 int isCpsApk = ShareFunc.getPropInt("is_cps_apk", 0);
                 if(isCpsApk == 1 && !TextUtils.isEmpty(cpsChannel)){
                     try {
                         File newApkFile = new File(newApkAbsolutePath);
                         ApkChannelExtractor.writeChannel(newApkFile, cpsChannel);
                     } catch (IOException e) {
                         e.printStackTrace();
                         LogUtil2.warn("UniFixPatchActivity", "matchApkFinish cps IOException : " + e.getMessage());
                         onPatchFailed(rootFilePath);
                         return;
                     }
                 }
                 int overlayInstall = ShareFunc.getPropInt("overlay_installation", 0);
                 int isOverlayUpdate = ShareFunc.getPropInt("is_overlay_update", 0);
                 // If either overlay flag is non-zero, the split stage is skipped. With
                 // is_so_fix_flag 1 it sets soFixFlag and runs a so fix on the new APK, whose
                 // success later calls handleOverlayInstall; otherwise it installs right away.
                 if(overlayInstall != 0 || isOverlayUpdate != 0){
                     int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", -1);
                     LogUtil2.info("UniFixPatchActivity", "isSoFixFlag: " +isSoFixFlag);
                     if(isSoFixFlag == 1){
                         soFixFlag = 1;
                         startDownload(null,UniFixUtils.getNewApkDir(activity) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));
                     }else {
                         handleOverlayInstall(rootFilePath, activity);
                     }
                     return;
                 }

                 if(UniFixBase.mUniFixHandlerThread == null){
                     UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                 }
                 UniFixBase.mUniFixHandlerThread.setUiHandler(activity.patchHandler);
                 UniFixBase.mUniFixHandlerThread.start();
                 UniFixBase.mUniFixHandlerThread.initWorkerHandler();
                 // Otherwise the verified APK is split on the worker into its own directory, and
                 // the outcome comes back as 6002 with the result in arg1.
                 UniFixBase.mUniFixHandlerThread.splitApk(activity, newApkAbsolutePath, newApkRootPath);

                 statusMessage = ResourceUtil.getString(activity, "unifix_ufActivity_split_file");
                 activity.statusText.setText(statusMessage);

                 progressBar.setProgress(0);
                 progressBar.setMax(100);
             }
             break;
             case 6000:
                 // Timer tick for the split stage: steps of 10 to 19.
                 advanceProgress(10);
                 break;
             case 6001:
                 // Starts timer ticks of 6000 for the split stage.
                 startProgressTimer(msg,6000);
                 break;
             case 6002:
             {
                 LogUtil2.info("UniFixPatchActivity", "splitApkFinish: ");
                 // Split finished, so simulated progress stops before the result is handled.
                 if (activity.timer != null) {
                     activity.timer.cancel();
                 }
                 if(activity.timerTask != null){
                     activity.timerTask.cancel();
                 }
                 final String rootFilePath;
                 if (activity == null) {
                     LogUtil2.warn("UniFixPatchActivity", "splitApkFinish: context instance is null");
                 }
                 int splitResult = msg.arg1;
                 rootFilePath = UniFixUtils.getDir(activity);
                 // An arg1 of 0 means the split succeeded; any other value takes the failure
                 // branch.
                 if(splitResult == 0){
                     UniFixUtils.callbackPatchEvent(2, ShareFunc.getPropInt("new_apk_version_code", 1),ShareFunc.getPropStr("new_apk_version_name"), true);
                     // Dex optimization runs on a new thread, off the main thread. The listener's
                     // success and failure callbacks both lead to handleDex2OatSucOrFail, so the
                     // update finishes even when optimization fails.
                     new Thread(new Runnable() {
                         @Override
                         public void run() {
                             try {
                                 final String newApkAbsolutePath = UniFixUtils.getNewApkDir(activity) + File.separator + ShareFunc.getPropStr("new_apk_name");
                                 String dexOptPath = activity.getFilesDir().getAbsolutePath() + File.separator + "optimize_dex";
                                 File dexOptFile = new File(dexOptPath);
                                 // Output directory under the app files dir, created on first use.
                                 if(!dexOptFile.exists()) {
                                     dexOptFile.mkdirs();
                                 }

                                 DexOptimizer.optimize(activity, new File(newApkAbsolutePath), dexOptFile, new DexOptimizer.DexListener() {
                                     private long startTime;
                                     @Override
                                     public void onStart(File originalFile) {
                                         startTime = System.currentTimeMillis();
                                         LogUtil2.info("UniFixPatchActivity", "onStart : start to parallel optimize dex | size : " + originalFile.getPath() + " | " + originalFile.length());
                                     }
                                     @Override
                                     public void onSuccess(File originalFile, File dexFile) {
                                         LogUtil2.info("UniFixPatchActivity", "success to parallel optimize dex | opt file | opt file size | use time : " + originalFile.getPath() + " | " + dexFile.getPath() + " | " + dexFile.length() + " | " + (System.currentTimeMillis() - startTime));
                                         // Only for output inside optimize_dex, every other file
                                         // in that directory is deleted except the file just
                                         // produced.
                                         if(dexFile.getPath().contains("optimize_dex")){
                                             String fName = dexFile.getName();
                                             LogUtil2.info("UniFixPatchActivity", "onSuccess fileName : " + fName);
                                             List<String> hasDexFileList = new ArrayList<>();
                                             hasDexFileList.add(fName);
                                             String oatDir = dexFile.getParent();
                                             FileUtils.deleteDirExcept(oatDir, hasDexFileList);
                                         }
                                         handleDex2OatSucOrFail();
                                     }
                                     @Override
                                     public void onFailed(File originalFile) {
                                         LogUtil2.info("UniFixPatchActivity", "fail to parallel optimize dex |  use time : " + originalFile.getPath() + " | "+ (System.currentTimeMillis() - startTime));
                                         handleDex2OatSucOrFail();
                                     }

                                     // Hops back to the main thread, writes status 1, posts 1 and
                                     // saves config_info_str to unifixApkConfig.info before moving
                                     // on. soFixFlag is still 0 on this path because only the
                                     // overlay branch of 5002 sets it, and that branch returns
                                     // before any split; so a so fix started here restarts the app
                                     // when it succeeds.
                                     private void handleDex2OatSucOrFail() {
                                         LogUtil2.info("UniFixPatchActivity", "handlerDex2OatSucOrFail...");
                                         activity.runOnUiThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 FileUtils.writeInfo(rootFilePath, "unifix_status", 1);
                                                 PostRequestHelper.getInstance().sendPostRequest(activity, ShareFunc.getPropStr("post_url_path", ""), 1, ShareFunc.getPropInt("new_apk_version_code", 0));
                                                 int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", -1);
                                                 LogUtil2.info("UniFixPatchActivity", "isSoFixFlag: " + isSoFixFlag);

                                                 statusMessage = ResourceUtil.getString(activity, "unifix_ufActivity_split_success");
                                                 final String waitMessage = ResourceUtil.getString(activity, "unifix_ufActivity_split_success_wait");
                                                 // When a so fix will follow, the wait text is shown
                                                 // instead of the split-success text.
                                                 activity.statusText.setText((isSoFixFlag==1)? waitMessage:statusMessage);
                                                 progressBar.setProgress(progressBar.getMax());

                                                 FileUtils.writeFile(rootFilePath, "unifixApkConfig.info", ShareFunc.getPropStr("config_info_str", ""));
                                                 if(isSoFixFlag == 1){
                                                     startDownload(rootFilePath,null);
                                                 }else {
                                                     UniFixUtils.restartApplication(activity);
                                                 }
                                             }
                                         });
                                     }
                                 });
                             } catch (Exception e) {
                                 e.printStackTrace();
                                 LogUtil2.warn("UniFixPatchActivity", "splitApkFinish startDex2Oat IOException : " + e.getMessage());
                             }
                         }
                     }).start();
                 }
                 else{
                     statusMessage = ResourceUtil.getString(activity, "unifix_ufActivity_split_fail");
                     activity.statusText.setText(statusMessage);

                     progressBar.setProgress(progressBar.getMax());
                     // The failure text and a full bar are shown first, then onPatchFailed cleans
                     // up and exits the app.
                     onPatchFailed(rootFilePath);
                 }

             }
             break;
             default:
                 // Unknown what values are only logged, with no state change.
                 LogUtil2.info("UniFixPatchActivity", "Not the right message");
                 break;
         }
     }
 }
}
