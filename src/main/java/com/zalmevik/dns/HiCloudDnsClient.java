/*
 * Wraps DnsClient's native handle in calls that check for null arguments and for the handle, log
 * their results, and tie the resolver to the shared HiCloudConfiguration. The constructor
 * registers this object for four DNS keys. onCheck validates an incoming value for each key, and
 * onChanged maps each changed key to a HiDnsOption passed to the native setOption. Once
 * nativeClient is 0, every wrapper returns -1 or null without a native call.
 */
package com.zalmevik.dns;

import android.text.TextUtils;

import com.zalmevik.configuration.ChangeCallback;
import com.zalmevik.configuration.HiCloudConfiguration;
import com.zalmevik.configuration.HiCloudConfigurationKey;
import com.zalmevik.hirtc.android.kit.HiCloudLog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class HiCloudDnsClient extends DnsClient implements ChangeCallback {
    private static final String TAG = "HiCloudDnsClient";

    public HiCloudDnsClient() {
        super();
        // Runs after super() has created the native handle, so any callback arriving from here on
        // can reach the native client.
        watchSetting();
    }

    private void watchSetting() {
        HiCloudConfiguration config = HiCloudConfiguration.sharedInstance();
        HiCloudLog.d(TAG, "watchSetting");
        config.addConfigurationCallback(HiCloudConfigurationKey.KEY_STRING_NET_DNS_EXTRA_DOMAIN_IP_LIST, this);
        config.addConfigurationCallback(HiCloudConfigurationKey.KEY_STRING_NET_DNS_SERVER, this);
        config.addConfigurationCallback(HiCloudConfigurationKey.KEY_STRING_NET_HTTP_DNS_SERVER, this);
        config.addConfigurationCallback(HiCloudConfigurationKey.KEY_STRING_NET_DNS_LOG_PATH, this);
    }

    public int setOption(HiDnsOption opt, String ipDomainlist) {
        // The enum ordinal is sent as the native option number, so reordering HiDnsOption changes
        // what gets set. A null option, a null list or a zero handle gives -1.
        int r = nativeClient != 0 && opt != null && ipDomainlist != null ? setOption(nativeClient, opt.ordinal(), ipDomainlist) : -1;
        HiCloudLog.d(TAG, "setOption:" + opt + "->" + ipDomainlist + ",ret:" + r);
        return r;
    }

    public String resolveHost(String host, @HiCloudDnsFlag int dnsFlag) {
        // dnsFlag is passed through as a bit mask of HiCloudDnsFlag values; for example, CACHE|NS
        // is 0x0A. A null host or a zero handle yields null.
        String result = nativeClient != 0 && host != null ? query(nativeClient, host, dnsFlag) : null;
        HiCloudLog.d(TAG, "resolveHost:" + host + ",flag:" + dnsFlag + ",ip:" + result);
        return result;
    }

    public int setCache(String host, String ip, int expiredTimeSeconds) {
        int r = nativeClient != 0 && host != null && ip != null ? setCache(nativeClient, host, ip, expiredTimeSeconds) : -1;
        HiCloudLog.d(TAG, "setCache:" + host + "->" + ip + ",expiredTimeSeconds:" + expiredTimeSeconds + ",ret:" + r);
        return r;
    }

    public int clearCache() {
        int r = nativeClient != 0 ? clearCache(nativeClient) : -1;
        HiCloudLog.d(TAG, "clearCache ret:" + r);
        return r;
    }

    @Override
    public boolean onCheck(String key, Object value) {
        boolean r = true;
        switch (key) {
            case HiCloudConfigurationKey.KEY_STRING_NET_DNS_EXTRA_DOMAIN_IP_LIST: {
                String list = (String) value;
                try {
                    // Null or empty text is allowed. Otherwise the JSONArray is built only as a
                    // parse check, and the result is discarded.
                    if (!TextUtils.isEmpty(list)) {
                        new JSONArray(list);
                    }
                } catch (JSONException e) {
                    r = false;
                }
            }
            break;
            case HiCloudConfigurationKey.KEY_STRING_NET_DNS_LOG_PATH:
                String path = (String) value;
                try {
                    // A null path makes the File constructor throw, which the catch below turns
                    // into false with a warning.
                    File file = new File(path);
                    if (!file.exists()) {
                        r = file.mkdirs();
                    } else {
                        if (file.isDirectory()) {
                            // An existing directory passes only if it is writable; an existing
                            // regular file fails.
                            r = file.canWrite();
                        } else {
                            r = false;
                        }
                    }
                } catch (Exception e) {
                    r = false;
                    HiCloudLog.w(TAG, "KEY_STRING_NET_DNS_LOG_PATH:" + e);
                }
                break;
            case HiCloudConfigurationKey.KEY_STRING_NET_DNS_SERVER:
                String dns = (String) value;
                if (!TextUtils.isEmpty(dns)) {
                    try {
                        JSONArray array = new JSONArray(dns);
                        for (int i = 0; i < array.length(); i++) {
                            if (!(array.get(i) instanceof String) || !isIpV4Address((String) array.get(i))) {
                                r = false;
                                break;
                            }
                        }
                    } catch (JSONException ignored) {
                        r = isIpV4Address(dns);
                    }
                }
                break;
        }
        return r;
    }

    @Override
    public void onChanged(String key, Object origin, Object value) {
        HiCloudLog.d(TAG, "onChanged:" + key + " " + origin + "->" + value);
        switch (key) {
            case HiCloudConfigurationKey.KEY_STRING_NET_DNS_EXTRA_DOMAIN_IP_LIST:
                setOption(HiDnsOption.DNS_OPT_IPDOMAIN_LIST, (String) value);
                break;
            case HiCloudConfigurationKey.KEY_STRING_NET_DNS_SERVER:
                setOption(HiDnsOption.DNS_OPT_NAME_SERVER, (String) value);
                break;
            case HiCloudConfigurationKey.KEY_STRING_NET_HTTP_DNS_SERVER:
                setOption(HiDnsOption.DNS_OPT_JHK_HTTPDNS_SERVER, (String) value);
                break;
            case HiCloudConfigurationKey.KEY_STRING_NET_DNS_LOG_PATH:
                setOption(HiDnsOption.DNS_OPT_LOG_PATH, (String) value);
                break;
        }
    }
}
