/*
 * Carries public parameter fields; reset(), which can be called only within the package, puts each
 * field back to its starting value: userId and nickName to empty, the other strings and enterTime
 * to null, and the numbers to 0.
 */
package com.zalmevik.hirtc.android.kit;

public class HiCloudTokenParams {
    public String reqId;
    public int maxVideoBW;


    public HiEventTime enterTime;

    public String serviceId;
    public String serviceKey;
    public String meetingId;
    public String userId = "";
    public String nickName = "";
    public int role = 0;
    public int privateID = 0;

    void reset() {
        serviceId = null;
        serviceKey = null;
        meetingId = null;
        reqId = null;
        userId = "";
        role = 0;
        nickName = "";
        enterTime = null;
        maxVideoBW = 0;
        privateID = 0;
    }
}
