/*
 * Process-wide singleton holding a root EglBase and the application context. It builds
 * SurfaceTextureHelpers that can share the root EGL context, and it forwards system service,
 * broadcast receiver and feature queries to the stored context. sharedInstance creates the
 * singleton lazily, and destroyInstance releases its EGL resources and drops it, so the next call
 * creates a fresh one.
 */
package com.zalmevik.hirtc.android.kit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;

public class SharedRuntime {
    private static String TAG = "SharedRuntime";
    /**
     * Guarded by the class monitor in sharedInstance and destroyInstance.
     */
    private static SharedRuntime sharedRuntime;
    private final EglBase rootEglBase;
    private Context appContext;
    public static SharedRuntime sharedInstance(){
        synchronized (SharedRuntime.class){
            if(sharedRuntime==null){
                sharedRuntime = new SharedRuntime();
            }
        }
        return sharedRuntime;
    }

    public static void destroyInstance(){
        synchronized (SharedRuntime.class){
            if(sharedRuntime!=null){
                sharedRuntime.release();
                sharedRuntime = null;
            }
        }
    }

    private SharedRuntime() {
        // One EglBase is created per instance and lives until release.
        rootEglBase = EglBase.create();
    }

    public void setAppContext(Context context){
        // Only the application context is stored, not the component passed in.
        appContext = context.getApplicationContext();
    }

    public EglBase getRootEglBase() {
        return rootEglBase;
    }

    public Context getAppContext() {
        return appContext;
    }

    public SurfaceTextureHelper createSurfaceTextureHelper(final String name, boolean binding){
        // With binding true the helper's EGL context shares the root context, so its textures can
        // be used with it; false gives the helper an unshared context.
        return SurfaceTextureHelper.create(name, binding? rootEglBase.getEglBaseContext():null);
    }

    public Object getSystemService(String name) {
        // Returns null before setAppContext is called or after release.
        if(appContext!=null){
            return appContext.getSystemService(name);
        }

        return null;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Does nothing while no context is stored.
        if(appContext!=null){
            appContext.registerReceiver(receiver,filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        // With no context stored, or a receiver that was never registered, the exception is caught
        // and logged.
        try {
            appContext.unregisterReceiver(receiver);
        }catch (Exception e){
            HiCloudLog.w(TAG, "unregisterReceiver:"+e);
        }
    }

    public boolean hasSystemFeature(String feature) {
        boolean hasFeature =false;
        // Returns false when no context is stored or the lookup throws.
        try {
            hasFeature = appContext.getPackageManager().hasSystemFeature(feature);
        }catch (Exception e){
            HiCloudLog.w(TAG, "hasSystemFeature:"+e);
        }

        return hasFeature;
    }

    public void release(){
        if(rootEglBase!=null) {
            rootEglBase.release();
        }

        // Clearing the context turns the guarded helpers into no-ops.
        appContext = null;
    }
}
