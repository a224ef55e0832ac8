/*
 * Java side of a native DNS resolver loaded from the HiNetUtils library. The constructor obtains a
 * native handle into nativeClient, and each static native takes that handle as its first argument.
 * dispose only zeroes the field, and subclasses treat zero as the disposed state.
 */
package com.zalmevik.dns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DnsClient {
    static {
        System.loadLibrary("HiNetUtils");
    }

    private static native long create();

    public static native int setOption(long client, int name, String ipDomainlist);

    public static native int clearCache(long client);

    public static native String query(long client, String hostname, int flags);

    public static native int setCache(long client, String host, String ip, int expiredTimeSeconds);

    public long nativeClient;

    public DnsClient() {
        nativeClient = create();
    }

    public void dispose() {
        if (nativeClient != 0) {
            nativeClient = 0;
        }
    }

    public boolean isIpV4Address(String ip) {
        Matcher m;
        try {
            String pattern = "(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)";
            Pattern p = Pattern.compile(pattern);
            m = p.matcher(ip);
            if (!m.matches()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        try {
            for (int i = 0; i < m.groupCount(); i++) {
                int cur = Integer.parseInt(m.group(i + 1));
                if (cur > 255 || cur < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }
}
