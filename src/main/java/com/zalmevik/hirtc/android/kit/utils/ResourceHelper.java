/*
 * Makes sure resource.zip from the assets has been unpacked for the app version that is currently
 * installed. It reads and writes the "resource" and "versionCode" keys in the private "user"
 * preferences. When the stored state is stale it runs UnzipTask and saves the result. Each
 * checkResource call reports through the callback once on every branch.
 */
package com.zalmevik.hirtc.android.kit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.SharedRuntime;

import java.io.IOException;

public class ResourceHelper {

    private static final String TAG = "ResourceHelper";
    private static final String ResourceZip = "resource.zip";

    private final ResourceCallback resourceCallback;

    public ResourceHelper(ResourceCallback resourceCallback) {
        this.resourceCallback = resourceCallback;
    }

    /**
     * Returns a tri-state value: null when the asset cannot be opened, otherwise whether the ready
     * flag is set and the stored version matches.
     */
    private Boolean isResourceReady(Context context, int versionCode) {
        try {
            context.getAssets().open(ResourceZip).close();
        } catch (IOException ex) {
            HiCloudLog.d(TAG, ResourceZip + " is not exist");
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            "user",
            Context.MODE_PRIVATE
        );
        // For example, if the stored versionCode is 3 and the app is now at 4, the result is false
        // and the zip is unpacked again.
        return (
            sharedPreferences.getBoolean("resource", false) &&
            versionCode == sharedPreferences.getInt("versionCode", 0)
        );
    }

    private void setResourceReady(Context context, boolean ready, int versionCode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            "user",
            Context.MODE_PRIVATE
        );
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("resource", ready);
        editor.putInt("versionCode", versionCode);
        // apply() writes asynchronously, so a check made immediately afterwards still sees the
        // updated in-memory values.
        editor.apply();
    }

    public void checkResource() {
        final Context context =
            SharedRuntime.sharedInstance().getAppContext();
        // If the package lookup fails, the version falls back to 1.
        int versionCode = 1;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            HiCloudLog.d(TAG, "checkResource:" + ex);
        }
        final Boolean ready = isResourceReady(context, versionCode);
        if (ready == null) {
            // 资源文件不存在
            HiCloudLog.d(TAG, "checkResource:no effect resource");
            this.resourceCallback.onResourceReady(false);
        } else if (!ready) {
            HiCloudLog.d(TAG, "checkResource:start to copy effect resource...");
            final int finalVersionCode = versionCode;
            // The lambda runs from onPostExecute. A failed unzip is saved as false, so the next
            // check tries again.
            new UnzipTask(
                context,
                isReady -> {
                    setResourceReady(context, isReady, finalVersionCode);
                    HiCloudLog.d(
                        TAG,
                        "checkResource:copy effect resource done:" + isReady
                    );
                    this.resourceCallback.onResourceReady(isReady);
                }
            )
                .execute(ResourceZip);
        } else {
            this.resourceCallback.onResourceReady(true);
            HiCloudLog.d(TAG, "checkResource is prepared");
        }
    }
}
