/*
 * Native DNS option ids; HiCloudDnsClient sends each constant's ordinal, so their order matters.
 */
package com.zalmevik.dns;

public enum HiDnsOption {
    DNS_OPT_LOG_PATH,
    DNS_OPT_TIMEOUT_MS,
    DNS_OPT_JHK_HTTPDNS_SERVER,
    DNS_OPT_NAME_SERVER,
    DNS_OPT_IPDOMAIN_LIST,
}
