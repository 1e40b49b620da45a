/*
 * Stand-in for the download library's callback (com.netease.downunifix.listener.DownloadListener).
 * Both calls come on the main thread. Progress: "progress" (String fraction), "size" and "bytes"
 * (Long), "filename", "filepath" (the part file, file path + "_" + index), "sessionid". Finish:
 * "code" (Integer, 0 done), "size", "bytes", "filename", "filepath", "sessionid", "finished"
 * (Boolean), "error" on failure; a batch ends with filename "__DOWNLOAD_END__".
 */
package com.netease.downunifix.listener;

import org.json.JSONObject;

public interface DownloadListener {
    void onProgress(JSONObject event);

    void onFinish(JSONObject event);
}
