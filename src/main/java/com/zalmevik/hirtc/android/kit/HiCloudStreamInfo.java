/*
 * Holds one user's entry: id, nickname, device type, local flag, the stream parameter sets and a
 * list of string-pair subscriptions. Defaults are empty strings, the Android phone device type and
 * not local. The getters return the live lists, so callers' changes show up here, and nothing is
 * synchronized.
 */
package com.zalmevik.hirtc.android.kit;

import android.util.Pair;

import com.zalmevik.logreport.DeviceType;

import java.util.ArrayList;
import java.util.List;

class HiCloudStreamInfo {
    private String userId = "";
    private String nickName = "";
    private int deviceType = DeviceType.AndroidPhone;
    private boolean local = false;
    private final List<HiCloudStreamParameters> parameters = new ArrayList<>();
    private final List<Pair<String, String>> subscriptions = new ArrayList<>();

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserId() {
        return userId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void addParameters(HiCloudStreamParameters parameter) {
        parameters.add(parameter);
    }

    /**
     * Removes the first match by equals, which for HiCloudStreamParameters is identity because it
     * does not override it.
     */
    public void removeParameters(HiCloudStreamParameters parameter) {
        parameters.remove(parameter);
    }

    public List<HiCloudStreamParameters> getParameters() {
        return parameters;
    }

    public void addSubscription(Pair<String, String> subscription) {
        subscriptions.add(subscription);
    }

    public List<Pair<String, String>> getSubscriptions() {
        return subscriptions;
    }

    public void clearSubscriptions() {
        subscriptions.clear();
    }

}
