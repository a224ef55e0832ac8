/*
 * Unzips a named asset into the app's external "assets" files directory on a background thread and
 * reports success or failure to a ResourceCallback from onPostExecute.
 */
package com.zalmevik.hirtc.android.kit.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class UnzipTask extends AsyncTask<String, Void, Boolean> {

    private final WeakReference<Context> context;
    private final ResourceCallback callback;

    public UnzipTask(Context context, ResourceCallback callback) {
        // A weak reference to the application context keeps the task from holding the context
        // alive.
        this.context = new WeakReference<>(context.getApplicationContext());
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Only the first argument is used.
        String assetName = strings[0];
        final Context context = this.context.get();
        if (context != null) {
            return FileUtils.unzipAssetFile(context, assetName, context.getExternalFilesDir("assets"));
        }
        // If the context has already been collected, the task reports failure.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // A null callback means the result is dropped.
        if (callback != null) {
            this.callback.onResourceReady(aBoolean);
        }
    }
}
