package com.netease.ntunisdk.unifix.util;

import android.content.DialogInterface;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;

/**
 * Cancel button of the diff failure dialog. faultTolerance is the fault_tolerance value read
 * when the dialog was built.
 */
final class DiffExitListener implements DialogInterface.OnClickListener {

    final UniFixDownloader downloader;
    final int faultTolerance;

    DiffExitListener(UniFixDownloader downloader, int faultTolerance) {
        this.downloader = downloader;
        this.faultTolerance = faultTolerance;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 1 closes only this activity and resets IS_EXECUTE_QUERY_UPDATE; any other value exits
        // the app.
        if(this.faultTolerance == 1) {
            downloader.activity.finish();
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
        } else {
            UniFixBase.getInstance().exitApp(downloader.activity);
        }
    }
}
