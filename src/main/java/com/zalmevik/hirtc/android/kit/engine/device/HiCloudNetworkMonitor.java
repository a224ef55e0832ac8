/*
 * Turns WebRTC connection-type notifications into a simpler network type and a connected flag, and
 * tells a callback when either one changes. The constructor starts the shared WebRTC
 * NetworkMonitor and adds this object as its observer; dispose removes it and stops monitoring, so
 * the two calls go in pairs. Each notification, and each change of the probe address, is posted to
 * the thread helper, so networkType, state and serverUrl change there in the order posted.
 * isAvailable separately checks reachability with a blocking HTTP request on the caller's own
 * thread.
 */
package com.zalmevik.hirtc.android.kit.engine.device;

import android.content.Context;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.HiCloudThreadHelper;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase.NetworkType;

import java.net.HttpURLConnection;
import java.net.URL;

import org.webrtc.NetworkMonitor;
import org.webrtc.NetworkMonitorAutoDetect.ConnectionType;

/**
 * HiCloud network monitor
 * Listener network status change
 * Single threaded submission
 */
public class HiCloudNetworkMonitor implements NetworkMonitor.NetworkObserver {
    private final String TAG = "HiCloudNetworkMonitor";

    private final HiCloudThreadHelper threadHelper;
    private final NetworkCallBack networkStatusCallBack;
    /**
     * Address requested by isAvailable; replaced only through setHttpUrl.
     */
    private String serverUrl = "https://www.baidu.com";

    /**
     * Last mapped type and its connected flag; only the posted runnables read or write them, and
     * they become the "before" values of the next callback.
     */
    private NetworkType networkType = NetworkType.UNKNOWN;
    private boolean state = false;
    public HiCloudNetworkMonitor(final Context appContext,NetworkCallBack networkStatusCallBack,HiCloudThreadHelper threadHelper) {
        this.networkStatusCallBack = networkStatusCallBack;
        this.threadHelper = threadHelper;
        NetworkMonitor networkMonitor =  NetworkMonitor.getInstance();
        networkMonitor.startMonitoring(appContext);
        networkMonitor.addObserver(this);
    }

    /**
     * dispose
     */
    public void dispose(){
        NetworkMonitor networkMonitor =  NetworkMonitor.getInstance();
        networkMonitor.removeObserver(this);
        networkMonitor.stopMonitoring();
    }

    @Override
    public void onConnectionTypeChanged(final ConnectionType connectionType){
        // The mapping runs on the helper's thread rather than the notifying one, so consecutive
        // notifications update networkType and state one after another.
        threadHelper.postRunnable(() -> {
            NetworkType old = networkType;
            boolean oldStatus = state;
            ConnectionType connectType = connectionType;

            // A null type is treated as unknown, which reaches the default branch and maps to
            // UNKNOWN.
            if(connectType == null){
                connectType = ConnectionType.CONNECTION_UNKNOWN;
            }

            switch (connectType){
                case CONNECTION_WIFI: networkType = NetworkType.WIFI; break;
                case CONNECTION_2G: networkType = NetworkType.Cellular_2G; break;
                case CONNECTION_3G: networkType = NetworkType.Cellular_3G; break;
                case CONNECTION_4G: networkType = NetworkType.Cellular_4G; break;
                case CONNECTION_5G: networkType = NetworkType.Cellular_5G; break;
                case CONNECTION_UNKNOWN_CELLULAR: networkType = NetworkType.Cellular_UNSPECIFIED; break;
                case CONNECTION_ETHERNET: networkType = NetworkType.ETHERNET; break;
                // Bluetooth and VPN leave networkType as it was, so state is recomputed from the
                // previous type and, if nothing else differs, no callback fires.
                case CONNECTION_BLUETOOTH:
                case CONNECTION_VPN: break;
                case CONNECTION_NONE: networkType = NetworkType.DISCONNECTED; break;
                default: networkType = NetworkType.UNKNOWN;break;
            }
            // Connected means any type other than UNKNOWN and DISCONNECTED; for example WIFI gives
            // true, while CONNECTION_NONE gives DISCONNECTED and false.
            if (networkType != NetworkType.UNKNOWN && networkType != NetworkType.DISCONNECTED) {
                state = true;
            }else {
                state = false;
            }
            // Reports only a real change: a repeated WIFI notice stays silent, while WIFI followed
            // by 4G reports (WIFI, true, Cellular_4G, true).
            if(old != networkType || oldStatus != state){
                if(networkStatusCallBack != null){
                    networkStatusCallBack.onNetworkChanged(old,oldStatus,networkType,state);
                }
            }
        });
    }

    /**
     * Check the current network status by accessing an external HTTP address
     * @return success or failed
     */
    public boolean isAvailable(){
        boolean isAvailable = false;
        HttpURLConnection httpUrl = null;
        try{
            // Connect and read each wait at most two seconds, so a failed check can block the
            // caller for up to about four seconds.
            httpUrl = (HttpURLConnection) new URL(serverUrl).openConnection();
            httpUrl.setRequestProperty("User-Agent", "HiCloudNetworkMonitor");
            httpUrl.setRequestProperty("Connection", "close");
            httpUrl.setConnectTimeout(2000);
            httpUrl.setReadTimeout(2000);
            httpUrl.connect();

            // Only status 200 counts as available; any other status, a timeout or any exception
            // leaves the result false.
            if(httpUrl.getResponseCode() == HttpURLConnection.HTTP_OK){
                isAvailable = true;
            }
        }catch (Exception e){
            HiCloudLog.w(TAG,"isAvailable:" + e);
        }finally {
            // The connection is released whether the request succeeded or threw.
            if(httpUrl != null){
                httpUrl.disconnect();
            }
        }
        return isAvailable;
    }

    public void setHttpUrl(final String url){
        // The new address is applied later on the helper's thread, so an isAvailable call made
        // right after this may still request the old address.
        threadHelper.postRunnable(() -> {
            serverUrl = url;
            HiCloudLog.d(TAG,"setHttpUrl:" + url);
        });
    }

    /**
     * Called from the runnable posted to threadHelper with the previous and new type and connected
     * flag.
     */
    public interface NetworkCallBack{
        void onNetworkChanged(NetworkType beforeType,boolean beforeStatus,NetworkType nowType,boolean nowStatus);
    }
}
