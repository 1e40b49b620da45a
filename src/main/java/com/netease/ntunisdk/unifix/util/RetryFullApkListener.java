/*
 * Retry button of the full APK download failure dialog. It puts the downloading text back in the
 * activity's status line, then calls downloadFullApk again on the same downloader, which reuses
 * fullApkListener.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.DialogInterface;

final class RetryFullApkListener implements DialogInterface.OnClickListener {

    final UniFixDownloader downloader;

    RetryFullApkListener(UniFixDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String info = ResourceUtil.getString(this.downloader.activity, "unifix_progress_bar_info_downloading");
        this.downloader.activity.statusText.setText(info);
        this.downloader.downloadFullApk();
    }
}
