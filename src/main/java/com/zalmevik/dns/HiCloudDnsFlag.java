/*
 * Bit flags for HiCloudDnsClient.resolveHost. flag = true lets them be OR-combined, and ALL (0x1F)
 * is the OR of the five single bits. SOURCE retention keeps the annotation out of compiled
 * classes.
 */
package com.zalmevik.dns;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef(flag = true, value = {
        HiCloudDnsFlag.IP_LIST,
        HiCloudDnsFlag.CACHE,
        HiCloudDnsFlag.JHK_HTTP,
        HiCloudDnsFlag.NS,
        HiCloudDnsFlag.SYS,
        HiCloudDnsFlag.ALL,
})
@Retention(RetentionPolicy.SOURCE)
public @interface HiCloudDnsFlag {
    int IP_LIST = 0x00000001;
    int CACHE = 0x00000002;
    int JHK_HTTP = 0x00000004;
    int NS = 0x00000008;
    int SYS = 0x00000010;
    int ALL = 0x0000001F;
}
