/*
 * Feeds the shared HiCloudConfiguration network settings into the native signaling client before
 * each token request. Construction creates the native handle in RoomClient and then subscribes to
 * nine configuration keys. onCheck vets proposed values for those keys, and onChanged only logs
 * the changes. getRoomToken re-reads every key on each call and hands the values to init, which
 * re-initialises native code only when something differs, then issues the request.
 */
package com.zalmevik.room;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.hirtc.android.kit.HiCloudLog;

public class HiCloudRoomClient extends RoomClient implements ChangeCallback {
    private static final String TAG = "HiCloudRoomClient";

    public HiCloudRoomClient() {
        super();
        // Runs after super(), so the native client already exists when the callbacks are
        // registered.
        watchSetting();
    }

    private void watchSetting() {
        HiCloudConfiguration configuration = HiCloudConfiguration.sharedInstance();
        configuration.addConfigurationCallback("n_sa",this);
        configuration.addConfigurationCallback("n_sr",this);
        configuration.addConfigurationCallback("n_av",this);
        configuration.addConfigurationCallback("n_as",this);
        configuration.addConfigurationCallback("n_rs",this);
        configuration.addConfigurationCallback("n_ash",this);
        configuration.addConfigurationCallback("n_rsh",this);
        configuration.addConfigurationCallback("n_dns",this);
        configuration.addConfigurationCallback("n_type",this);
    }



    /**
     * Returns roomTokenGet's code, while the token fields arrive through callback.onGetRoomToken.
     * Because the settings are read here, a configuration change takes effect at the next request.
     */
    public int getRoomToken(String reqId, String appId, String appKey, String userId, String role, String  roomName, HiCloudRoomCallback callback) {
        HiCloudLog.i(TAG,"getRoomToken reqId " + reqId + " userId " + userId + " role " + role + " roomName " + roomName);
        HiCloudConfiguration sharedInstance = HiCloudConfiguration.sharedInstance();
        int netType = sharedInstance.getIntegerParameter("n_type");
        boolean sa = sharedInstance.getBooleanParameter("n_sa");
        boolean sr = sharedInstance.getBooleanParameter("n_sr");
        String av = sharedInstance.getStringParameter("n_av");
        String as = sharedInstance.getStringParameter("n_as");
        String rs = sharedInstance.getStringParameter("n_rs");
        String ash = sharedInstance.getStringParameter("n_ash");
        String rsh = sharedInstance.getStringParameter("n_rsh");
        String dns = sharedInstance.getStringParameter("n_dns");

        init(netType,av,as,ash,rs,rsh,dns,sa,sr);
        return roomTokenGet(nativeClient,reqId,appId,appKey,userId,role,roomName,callback);
    }
    public void networkChanged() {
        // dispose sets nativeClient to 0, so after it this call does nothing.
        if (nativeClient != 0) {
            roomNetworkChanged(nativeClient);
        }
    }

    @Override
    public boolean onCheck(String key, Object val) {
        switch (key) {
            case "n_type":
                int netType = (int)val;
                HiCloudLog.d(TAG,"netType:" + netType);
                // Only 1, 2 or 3 is accepted, so 0 or 4 returns false. The (int) cast unboxes val,
                // which therefore must be an Integer.
                if(netType < 1 || netType > 3){
                    return false;
                }
                break;
            case "n_sa": break;
            case "n_sr": break;
            case "n_av":
                try {
                    // Validates without keeping the number: "10" passes, while "v1" or a
                    // non-String val returns false, because the cast also throws inside the try.
                    Integer.parseInt((String)val);
                }catch (Exception e){
                    return false;
                }
                break;
            case "n_as":
                String as = (String)val;
                break;
            case "n_rs":
                String rs = (String)val;
                break;
            case "n_ash": break;
            case "n_rsh": break;
            case "n_dns": break;
        }
        return true;
    }

    @Override
    public void onChanged(String key, Object oldVal, Object newVal) {
        HiCloudLog.d(TAG,"onChanged:" + key + " "  + oldVal + "->" + newVal);
    }
}
