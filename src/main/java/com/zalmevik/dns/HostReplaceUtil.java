/*
 * Keeps the host domain read from PropertyUtil, once when the class loads and again on each init
 * call. The domain is stored only if it is non-empty and contains none of the listed special
 * characters; otherwise an empty string is stored. isMango compares the stored value with one
 * fixed domain, and processUrl returns its argument unchanged.
 */
package com.zalmevik.dns;

import android.text.TextUtils;

import com.zalmevik.utils.PropertyUtil;

import java.util.regex.Pattern;

public class HostReplaceUtil {

    private static final String TAG = "rtcHostReplace";
    private static final String DOMAIN_MANGO = "yysh.mgtv.com";
    private static final String DES_HOST_PREFIX = "hisense-";
    private static final String SOURCE_HOST_SUFFIX = ".hismarttv.com";
    private static final Pattern URL_PTN = Pattern.compile("(.+://)(\\S+\\.)" + "hismarttv\\.com" + "(.*)");
    private static String mSystemSettingsHostDomain;

    static {
        init();
    }

    public static void init() {
        String domain = PropertyUtil.getHostDomain();
        mSystemSettingsHostDomain = isValidHostDomain(domain) ? domain : "";
    }


    public static String processUrl(String url) {
        return url;
    }

    public static boolean isMango() {
        return DOMAIN_MANGO.equals(mSystemSettingsHostDomain);
    }

    private static boolean isValidHostDomain(String domain) {
        // This is a plain substring test: "tv.a-b.com" passes, while "a/b.com" fails on the slash.
        // Dots and hyphens are allowed.
        String[] invalidKey = new String[]{"~", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "?", "|", "/", ";", ":", ",", "=", "+", "{", "}", "[", "]"};
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        for (String key : invalidKey) {
            if (domain.contains(key)) {
                return false;
            }
        }
        return true;
    }
}
