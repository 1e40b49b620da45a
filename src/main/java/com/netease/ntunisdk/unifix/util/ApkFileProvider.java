package com.netease.ntunisdk.unifix.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets the system installer read an APK in the app's private unifix dir: from API 24 a file://
 * URI may not leave the app, so ApkInstaller hands over content://&lt;package&gt;.unifix.apk/&lt;path&gt;
 * with a read grant.
 */
public class ApkFileProvider extends ContentProvider {

    static Uri getUri(Context context, File apk) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".unifix.apk")
                .path(apk.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Only files inside the unifix dir are served.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(uri.getPath());
        try {
            if (!file.getCanonicalPath().startsWith(new File(UniFixUtils.getDir(getContext())).getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(uri.getPath());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
