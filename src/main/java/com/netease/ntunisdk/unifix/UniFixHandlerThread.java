/*
 * Runs UniFix file work on one background looper thread and posts the outcomes to a UI Handler.
 * That work is diff and APK MD5 matching, patching, APK splitting and update queries. The request
 * methods pack their arguments into a Message with a numeric code and a Bundle, then send it to
 * the WorkerHandler. The WorkerHandler decodes each message by code on the background thread and
 * replies through the static uiHandler set by setUiHandler. Calls must go in this order:
 * getInstance, start, then initWorkerHandler; a request sent before initWorkerHandler is only
 * logged as an error and dropped. quit and quitSafely clear the handler and the singleton, so the
 * next getInstance builds a fresh thread.
 */
package com.netease.ntunisdk.unifix;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.netease.ntunisdk.unifix.util.ApkSplitter;
import com.netease.ntunisdk.unifix.util.FileUtils;
import com.netease.ntunisdk.unifix.util.LogUtil2;

import java.io.File;
import java.io.IOException;

public final class UniFixHandlerThread
        extends HandlerThread {
    /**
     * Created lazily by getInstance and reset to null by quit and quitSafely, because a Java
     * thread that has finished cannot be started again.
     */
    private static UniFixHandlerThread instance;
    /**
     * Static, so every WorkerHandler reads the same target. While it is null, sendUiMessage drops
     * replies silently, and the match and patch paths log a warning instead of replying.
     */
    private static Handler uiHandler;
    /**
     * Null until initWorkerHandler runs and again after quit; every request method checks it
     * before sending.
     */
    WorkerHandler workerHandler;

    private UniFixHandlerThread(String name) {
        super(name);
    }

    public static UniFixHandlerThread getInstance() {
        LogUtil2.debug("UniFixHandlerThread", "getInstance");
        if (instance == null) {
            instance = new UniFixHandlerThread("UniFixHandlerThread");
        }
        return instance;
    }

    public static void setUiHandler(Handler handler) {
        uiHandler = handler;
    }

    /**
     * Sends code 4000 with the Context in obj and diffPath in the Bundle; the worker answers with
     * 4002 carrying isPatchSuccess.
     */
    final void patchApk(Context context, String diffPath) {
        LogUtil2.debug("UniFixHandlerThread", "patchApk ");
        Message message = Message.obtain();
        message.what = 4000;
        message.obj = context;
        Bundle bundle = new Bundle();
        bundle.putString("diffPath", diffPath);
        message.setData(bundle);
        WorkerHandler handler = this.workerHandler;
        if (handler != null) {
            handler.sendMessage(message);
            return;
        }
        LogUtil2.error("UniFixHandlerThread", "patchApk: mWorkerHandler is null");
    }

    /**
     * Sends code 6000. The worker posts 6001 with arg1 = 1 just before splitting, then 6002 with
     * the splitter's return value in arg1, or -1 when obj is not a Context or an IOException
     * occurs.
     */
    final void splitApk(Context context, String filePath, String outputPath) {
        LogUtil2.debug("UniFixHandlerThread", "splitApk: ");
        Message message = Message.obtain();
        message.what = 6000;
        message.obj = context;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("outputPath", outputPath);
        message.setData(bundle);
        WorkerHandler handler = this.workerHandler;
        if (handler != null) {
            handler.sendMessage(message);
            return;
        }
        LogUtil2.error("UniFixHandlerThread", "splitApk: mWorkerHandler is null");
    }

    /**
     * Unlike patch and split, this needs no Context in obj; the worker answers with 5002 carrying
     * isEqualsApkMd5.
     */
    public final void matchApk(String md5, String apkPath) {
        LogUtil2.debug("UniFixHandlerThread", "matchApk...");
        Message message = Message.obtain();
        message.what = 5000;
        Bundle bundle = new Bundle();
        bundle.putString("md5", md5);
        bundle.putString("apkPath", apkPath);
        message.setData(bundle);
        WorkerHandler handler = this.workerHandler;
        if (handler != null) {
            handler.sendMessage(message);
            return;
        }
        LogUtil2.error("UniFixHandlerThread", "matchApk: mWorkerHandler is null");
    }

    /**
     * The worker builds the checked path as directory + File.separator + diffName, so "cache/fix"
     * and "p.diff" give "cache/fix/p.diff" on Android. The reply is 3002 carrying isEqualsDiffMd5.
     */
    public final void matchDiff(String md5, String diffName, String directory) {
        LogUtil2.debug("UniFixHandlerThread", "matchDiff...md5 | diffName | directory : " + md5 + " | " + diffName + " | " + directory);
        Message message = Message.obtain();
        message.what = 3000;
        Bundle bundle = new Bundle();
        bundle.putString("md5", md5);
        bundle.putString("diffName", diffName);
        bundle.putString("directory", directory);
        message.setData(bundle);
        WorkerHandler handler = this.workerHandler;
        if (handler != null) {
            handler.sendMessage(message);
            return;
        }
        LogUtil2.error("UniFixHandlerThread", "matchDiff: mWorkerHandler is null");
    }

    /**
     * getLooper blocks until the looper is ready only when the thread is alive, so start must come
     * first. The null check makes repeat calls keep the existing handler.
     */
    public final void initWorkerHandler() {
        LogUtil2.debug("UniFixHandlerThread", "setmWorkerHandler: ");
        if (this.workerHandler == null) {
            this.workerHandler = new WorkerHandler(getLooper());
        }
    }

    @Override
    protected final void onLooperPrepared() {
        LogUtil2.debug("UniFixHandlerThread", "onLooperPrepared: ");
        super.onLooperPrepared();
    }

    @Override
    public final boolean quit() {
        LogUtil2.debug("UniFixHandlerThread", "quit...");
        this.workerHandler = null;
        instance = null;
        return super.quit();
    }

    @Override
    public final boolean quitSafely() {
        LogUtil2.debug("UniFixHandlerThread", "quitSafely...");
        this.workerHandler = null;
        instance = null;
        return super.quitSafely();
    }

    @Override
    public final void run() {
        LogUtil2.debug("UniFixHandlerThread", "run: threadName : " + Thread.currentThread().getName());
        super.run();
    }

    @Override
    public final synchronized void start() {
        LogUtil2.debug("UniFixHandlerThread", "start: ");
        if (isAlive()) {
            return;
        }
        super.start();
    }

    static final class WorkerHandler
            extends Handler {
        WorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Carries only what and arg1, no Bundle, which is why split progress and update results
         * travel as integers.
         */
        private static void sendUiMessage(int what, int arg1) {
            LogUtil2.debug("UniFixHandlerThread", "sendMsg flag | arg1 : " + what + " | " + arg1);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            Handler ui = UniFixHandlerThread.uiHandler;
            if (ui != null) {
                ui.sendMessage(message);
            }
        }

        // Dispatches worker requests by message code and reports results to the UI handler.
        @Override
        public final void handleMessage(Message msg) {
            // Requests by code: 1000 queries updates, 3000 matches a diff MD5, 4000 patches, 5000
            // matches an APK MD5, 6000 splits. Any other code is ignored with no reply. The
            // variable result starts at -1, so 1000 and 6000 report -1 when obj is not a Context or the
            // work fails.
            int what = msg.what;
            int result = -1;
            if (what != 1000) {
                if (what != 3000) {
                    if (what != 4000) {
                        if (what != 5000) {
                            if (what == 6000) {
                                LogUtil2.debug("UniFixHandlerThread", "splitApk: ");
                                Bundle dataBundle = msg.getData();
                                String filePath = dataBundle.getString("filePath");
                                String outputPath = dataBundle.getString("outputPath");
                                // The 6001 start notice is sent only when obj is a Context, but
                                // 6002 is sent in every case, so a listener may see 6002 without a
                                // preceding 6001.
                                if ((msg.obj instanceof Context)) {
                                    try {
                                        sendUiMessage(6001, 1);
                                        result = ApkSplitter.splitApk((Context) msg.obj, filePath, outputPath);
                                    } catch (IOException e) {
                                        LogUtil2.error("UniFixHandlerThread", "splitApk IOException: " + e.getMessage());
                                    }
                                }
                                sendUiMessage(6002, result);
                            }
                            return;
                        }
                        LogUtil2.debug("UniFixHandlerThread", "matchApk...");
                        Bundle dataBundle = msg.getData();
                        // matchMd5 also receives uiHandler and the request code 5000, so it can
                        // reach the UI directly in addition to the 5002 reply built here.
                        boolean isEqual = FileUtils.matchMd5(dataBundle.getString("md5"), dataBundle.getString("apkPath"), UniFixHandlerThread.uiHandler, 5000);
                        Message message = Message.obtain();
                        message.what = 5002;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isEqualsApkMd5", isEqual);
                        message.setData(bundle);
                        Handler ui = UniFixHandlerThread.uiHandler;
                        if (ui != null) {
                            ui.sendMessage(message);
                            return;
                        }
                        LogUtil2.warn("UniFixHandlerThread", "matchApk: mUIHandler is null");
                        return;
                    }
                    LogUtil2.debug("UniFixHandlerThread", "patchApk...");
                    // patchSuccess stays false when obj is not a Context, so 4002 then reports
                    // isPatchSuccess = false without trying the patch.
                    boolean patchSuccess = false;
                    if ((msg.obj instanceof Context)) {
                        String diffPath = msg.getData().getString("diffPath");
                        Context context = (Context) msg.obj;
                        UniFixMatcher.getInstance();
                        patchSuccess = UniFixMatcher.tryPatchApk(context, diffPath, UniFixHandlerThread.uiHandler);
                    }
                    Message message = Message.obtain();
                    message.what = 4002;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isPatchSuccess", patchSuccess);
                    message.setData(bundle);
                    Handler ui = UniFixHandlerThread.uiHandler;
                    if (ui != null) {
                        ui.sendMessage(message);
                        return;
                    }
                    LogUtil2.warn("UniFixHandlerThread", "patchApk: mUIHandler is null");
                    return;
                }
                LogUtil2.debug("UniFixHandlerThread", "matchDiff...");
                Bundle dataBundle = msg.getData();
                String md5 = dataBundle.getString("md5");
                String diffName = dataBundle.getString("diffName");
                // The directory and diffName are joined here, not by the caller. A null directory
                // becomes the text "null" in the path rather than raising an error.
                boolean isEqual = FileUtils.matchMd5(md5, dataBundle.getString("directory") + File.separator + diffName, UniFixHandlerThread.uiHandler, 3000);
                Message message = Message.obtain();
                message.what = 3002;
                Bundle bundle = new Bundle();
                bundle.putBoolean("isEqualsDiffMd5", isEqual);
                message.setData(bundle);
                Handler ui = UniFixHandlerThread.uiHandler;
                if (ui != null) {
                    ui.sendMessage(message);
                    return;
                }
                LogUtil2.warn("UniFixHandlerThread", "matchDiff: mUIHandler is null");
                return;
            }
            // Code 1000 reads getUrlPath, postUrlPath and directory from the Bundle. It replies
            // with the same code 1000 and the queryUpdate result in arg1.
            LogUtil2.debug("UniFixHandlerThread", "qUpdate...");
            if ((msg.obj instanceof Context)) {
                Context context = (Context) msg.obj;
                Bundle dataBundle = msg.getData();
                String getUrlPath = dataBundle.getString("getUrlPath");
                String postUrlPath = dataBundle.getString("postUrlPath");
                String directory = dataBundle.getString("directory");
                UniFixMatcher.getInstance();
                result = UniFixMatcher.queryUpdate(context, getUrlPath, postUrlPath, directory);
            }
            sendUiMessage(1000, result);
        }
    }
}
