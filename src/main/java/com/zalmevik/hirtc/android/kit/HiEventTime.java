/*
 * Holds an event together with a request time and a response time, supplied by the package-private
 * constructor.
 */
package com.zalmevik.hirtc.android.kit;

public class HiEventTime {
    public HiCloudEvent event;
    public long requestTime;
    public long responseTime;

    HiEventTime(HiCloudEvent e, long requestTime, long responseTime) {
        event = e;
        this.requestTime = requestTime;
        this.responseTime = responseTime;
    }
}
