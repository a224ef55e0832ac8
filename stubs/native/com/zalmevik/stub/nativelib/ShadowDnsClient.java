/*
 * Stand-in for the native library HiNetUtils (com.zalmevik.dns.DnsClient's natives), which is not in the tree.
 * A Robolectric shadow: query answers an IPv4 literal with itself, then (with the IP_LIST flag)
 * from the IPDOMAIN_LIST option, whose JSON array entries are "host ip"; otherwise null, and
 * the caller falls back to the system resolver. The other options are kept.
 */
package com.zalmevik.stub.nativelib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zalmevik.dns.DnsClient;
import com.zalmevik.dns.HiCloudDnsFlag;
import com.zalmevik.dns.HiDnsOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

@Implements(DnsClient.class)
public class ShadowDnsClient {
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Client> clients = new ConcurrentHashMap<>();

    private static final class Client {
        final Map<Integer, String> options = new ConcurrentHashMap<>();
        final Map<String, String> ipList = new ConcurrentHashMap<>();
    }

    @Implementation
    protected static long create() {
        long handle = nextHandle.getAndIncrement();
        clients.put(handle, new Client());
        return handle;
    }

    @Implementation
    protected static int setOption(long client, int name, String value) {
        Client c = clients.get(client);
        if (c == null || value == null) {
            return -1;
        }
        if (name == HiDnsOption.DNS_OPT_IPDOMAIN_LIST.ordinal()) {
            JSONArray entries;
            try {
                entries = value.isEmpty() ? new JSONArray() : JSON.parseArray(value);
            } catch (RuntimeException e) {
                return -1;
            }
            c.ipList.clear();
            for (Object entry : entries) {
                String[] hostIp = String.valueOf(entry).trim().split("\\s+");
                if (hostIp.length == 2 && IPV4.matcher(hostIp[1]).matches()) {
                    c.ipList.put(hostIp[0].toLowerCase(), hostIp[1]);
                }
            }
        }
        c.options.put(name, value);
        return 0;
    }

    @Implementation
    protected static String query(long client, String hostname, int flags) {
        Client c = clients.get(client);
        if (c == null || hostname == null) {
            return null;
        }
        if (IPV4.matcher(hostname).matches()) {
            return hostname;
        }
        return (flags & HiCloudDnsFlag.IP_LIST) != 0 ? c.ipList.get(hostname.toLowerCase()) : null;
    }
}
