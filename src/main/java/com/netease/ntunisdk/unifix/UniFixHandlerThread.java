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
    private static UniFixHandlerThread instance;
    private static Handler uiHandler;
    WorkerHandler workerHandler;

    private UniFixHandlerThread(String paramString) {
        super(paramString);
    }

    public static UniFixHandlerThread getInstance() {
        LogUtil2.debug("UniFixHandlerThread", "getInstance");
        if (instance == null) {
            instance = new UniFixHandlerThread("UniFixHandlerThread");
        }
        return instance;
    }

    /**
     * This must be set before requests are queued. Results produced while it is null are lost, and
     * each later result goes to whichever handler is set when it is sent.
     */
    public static void setUiHandler(Handler paramHandler) {
        uiHandler = paramHandler;
    }

    final void patchApk(Context paramContext, String paramString) {
        LogUtil2.debug("UniFixHandlerThread", "patchApk ");
        Message localMessage = Message.obtain();
        localMessage.what = 4000;
        localMessage.obj = paramContext;
        Bundle localBundle = new Bundle();
        localBundle.putString("diffPath", paramString);
        localMessage.setData(localBundle);
        // The worker handler exists only between initWorkerHandler() and quit(). Outside that
        // window the request is dropped with only a log line, and the UI handler never gets a
        // reply.
        WorkerHandler handler = this.workerHandler;
        if (handler != null) {
            handler.sendMessage(localMessage);
            return;
        }
        LogUtil2.error("UniFixHandlerThread", "patchApk: mWorkerHandler is null");
    }

    final void splitApk(Context paramContext, String paramString1, String paramString2) {
        LogUtil2.debug("UniFixHandlerThread", "splitApk: ");
        Message localMessage = Message.obtain();
        localMessage.what = 6000;
        localMessage.obj = paramContext;
        Bundle localBundle = new Bundle();
        localBundle.putString("filePath", paramString1);
        localBundle.putString("outputPath", paramString2);
        localMessage.setData(localBundle);
        WorkerHandler handler = this.workerHandler;
        if (handler != null) {
            handler.sendMessage(localMessage);
            return;
        }
        LogUtil2.error("UniFixHandlerThread", "splitApk: mWorkerHandler is null");
    }

    public final void matchApk(String paramString1, String paramString2) {
        LogUtil2.debug("UniFixHandlerThread", "matchApk...");
        Message localMessage = Message.obtain();
        localMessage.what = 5000;
        Bundle localBundle = new Bundle();
        localBundle.putString("md5", paramString1);
        localBundle.putString("apkPath", paramString2);
        localMessage.setData(localBundle);
        WorkerHandler handler = this.workerHandler;
        if (handler != null) {
            handler.sendMessage(localMessage);
            return;
        }
        LogUtil2.error("UniFixHandlerThread", "matchApk: mWorkerHandler is null");
    }

    public final void matchDiff(String paramString1, String paramString2, String paramString3) {
        LogUtil2.debug("UniFixHandlerThread", "matchDiff...md5 | diffName | directory : " + paramString1 + " | " + paramString2 + " | " + paramString3);
        Message localMessage = Message.obtain();
        localMessage.what = 3000;
        Bundle localBundle = new Bundle();
        localBundle.putString("md5", paramString1);
        localBundle.putString("diffName", paramString2);
        localBundle.putString("directory", paramString3);
        localMessage.setData(localBundle);
        WorkerHandler handler = this.workerHandler;
        if (handler != null) {
            handler.sendMessage(localMessage);
            return;
        }
        LogUtil2.error("UniFixHandlerThread", "matchDiff: mWorkerHandler is null");
    }

    public final void initWorkerHandler() {
        LogUtil2.debug("UniFixHandlerThread", "setmWorkerHandler: ");
        if (this.workerHandler == null) {
            // getLooper() waits until the started thread has prepared its looper, so start() must
            // come first. On a thread that is not alive it returns no looper and the handler
            // cannot be built.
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
        // The worker handler and the singleton are cleared before the looper stops, so later
        // requests are rejected at the null check. The next getInstance() builds a new thread,
        // because an ended Thread cannot be started again.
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
        // Repeated start() calls on a live thread are no-ops. Calling it on this instance after
        // the thread has ended still reaches super.start() and throws IllegalThreadStateException.
        if (isAlive()) {
            return;
        }
        super.start();
    }

    static final class WorkerHandler
            extends Handler {
        WorkerHandler(Looper paramLooper) {
            super(paramLooper);
        }

        private static void sendUiMessage(int paramInt1, int paramInt2) {
            LogUtil2.debug("UniFixHandlerThread", "sendMsg flag | arg1 : " + paramInt1 + " | " + paramInt2);
            Message localMessage = Message.obtain();
            localMessage.what = paramInt1;
            localMessage.arg1 = paramInt2;
            // Results are shared through one static UI handler. Here a missing handler drops the
            // message silently, while the other branches log a warning.
            Handler ui = UniFixHandlerThread.uiHandler;
            if (ui != null) {
                ui.sendMessage(localMessage);
            }
        }

        // Dispatches worker requests by message code and reports results to the UI handler.
        @Override
        public final void handleMessage(Message paramMessage) {
            // Requests by code: 1000 queries updates, 3000 matches a diff MD5, 4000 patches, 5000
            // matches an APK MD5, 6000 splits. Any other code is ignored with no reply. The
            // variable i starts at -1, so 1000 and 6000 report -1 when obj is not a Context or the
            // work fails.
            int what = paramMessage.what;
            int i = -1;
            if (what != 1000) {
                if (what != 3000) {
                    if (what != 4000) {
                        if (what != 5000) {
                            if (what == 6000) {
                                LogUtil2.debug("UniFixHandlerThread", "splitApk: ");
                                Bundle localBundle = paramMessage.getData();
                                String str1 = localBundle.getString("filePath");
                                String str2 = localBundle.getString("outputPath");
                                if ((paramMessage.obj instanceof Context)) {
                                    try {
                                        // 6001 with arg1 = 1 goes out before the split, so the UI
                                        // sees a start notice even if the split throws. 6002
                                        // always follows with the split result, or -1 after an
                                        // IOException.
                                        sendUiMessage(6001, 1);
                                        i = ApkSplitter.splitApk((Context) paramMessage.obj, str1, str2);
                                    } catch (IOException paramMessageLocalIOException) {
                                        LogUtil2.error("UniFixHandlerThread", "splitApk IOException: " + paramMessageLocalIOException.getMessage());
                                    }
                                }
                                sendUiMessage(6002, i);
                            }
                            return;
                        }
                        LogUtil2.debug("UniFixHandlerThread", "matchApk...");
                        Bundle dataBundle = paramMessage.getData();
                        // The request code 5000 is passed along with the UI handler. The reply is
                        // 5002, carrying isEqualsApkMd5.
                        boolean isEqual = FileUtils.matchMd5(dataBundle.getString("md5"), dataBundle.getString("apkPath"), UniFixHandlerThread.uiHandler, 5000);
                        Message localMessage = Message.obtain();
                        localMessage.what = 5002;
                        Bundle localBundle = new Bundle();
                        localBundle.putBoolean("isEqualsApkMd5", isEqual);
                        localMessage.setData(localBundle);
                        Handler ui = UniFixHandlerThread.uiHandler;
                        if (ui != null) {
                            ui.sendMessage(localMessage);
                            return;
                        }
                        LogUtil2.warn("UniFixHandlerThread", "matchApk: mUIHandler is null");
                        return;
                    }
                    LogUtil2.debug("UniFixHandlerThread", "patchApk...");
                    // bool stays false when obj is not a Context, so 4002 then reports
                    // isPatchSuccess = false without trying the patch.
                    boolean bool = false;
                    if ((paramMessage.obj instanceof Context)) {
                        String str1 = paramMessage.getData().getString("diffPath");
                        Context localContext = (Context) paramMessage.obj;
                        UniFixMatcher.getInstance();
                        bool = UniFixMatcher.tryPatchApk(localContext, str1, UniFixHandlerThread.uiHandler);
                    }
                    Message localMessage = Message.obtain();
                    localMessage.what = 4002;
                    Bundle localBundle = new Bundle();
                    localBundle.putBoolean("isPatchSuccess", bool);
                    localMessage.setData(localBundle);
                    Handler ui = UniFixHandlerThread.uiHandler;
                    if (ui != null) {
                        ui.sendMessage(localMessage);
                        return;
                    }
                    LogUtil2.warn("UniFixHandlerThread", "patchApk: mUIHandler is null");
                    return;
                }
                LogUtil2.debug("UniFixHandlerThread", "matchDiff...");
                Bundle dataBundle = paramMessage.getData();
                String str1 = dataBundle.getString("md5");
                String str2 = dataBundle.getString("diffName");
                // The file checked is directory + separator + diffName, e.g. "/data/fix" and
                // "a.diff" give "/data/fix/a.diff". The reply is 3002, carrying isEqualsDiffMd5.
                boolean isEqual = FileUtils.matchMd5(str1, dataBundle.getString("directory") + File.separator + str2, UniFixHandlerThread.uiHandler, 3000);
                Message localMessage = Message.obtain();
                localMessage.what = 3002;
                Bundle localBundle = new Bundle();
                localBundle.putBoolean("isEqualsDiffMd5", isEqual);
                localMessage.setData(localBundle);
                Handler ui = UniFixHandlerThread.uiHandler;
                if (ui != null) {
                    ui.sendMessage(localMessage);
                    return;
                }
                LogUtil2.warn("UniFixHandlerThread", "matchDiff: mUIHandler is null");
                return;
            }
            LogUtil2.debug("UniFixHandlerThread", "qUpdate...");
            if ((paramMessage.obj instanceof Context)) {
                Context localContext = (Context) paramMessage.obj;
                Bundle localBundle = paramMessage.getData();
                // Code 1000 reads three keys: getUrlPath, postUrlPath and directory. None of the
                // request methods here sends 1000.
                String str1 = localBundle.getString("getUrlPath");
                String str2 = localBundle.getString("postUrlPath");
                String str3 = localBundle.getString("directory");
                UniFixMatcher.getInstance();
                i = UniFixMatcher.queryUpdate(localContext, str1, str2, str3);
            }
            // The query result travels in arg1 under the same code 1000 used for the request.
            sendUiMessage(1000, i);
        }
    }
}
