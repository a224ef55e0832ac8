/*
 * Java side of a native signaling client loaded from rtc_signaling. Each instance gets a native
 * handle when it is constructed. init pushes network settings into that handle and caches them, so
 * repeated calls with identical settings skip the native call. dispose releases the client and
 * logger handles and zeroes them, and subclasses pass nativeClient to the static native methods.
 */
package com.zalmevik.room;

import android.text.TextUtils;

public class RoomClient {
    private static final String TAG = "HiCloudRoomClient";
    /**
     * Stays false until roomInit returns 0, so the first init always reaches native code whatever
     * the defaults below are.
     */
    private boolean initialized = false;
    private int netType = 1;
    private String areaCode = "";
    private String areaServerIp = "";
    private String areaHost = "";
    private String roomServerIp = "";
    private String roomHost = "";
    private String dnsIp = "";
    private boolean secureAreaService = false;
    private boolean secureRoomService = false;
    private long nativeLogger;
    /**
     * Created during construction; dispose relies on 0 meaning there is no client to destroy.
     */
    public long nativeClient = roomClientCreate();

    public int init(int netType, String av, String as, String ash, String rs, String rsh, String dns, boolean secureAs, boolean secureRs)
    {
        // TextUtils.equals treats two nulls as equal. For example, a second call with the same
        // nine values returns 0 without calling roomInit, while a changed dns alone triggers
        // roomInit again.
        if(initialized && this.netType == netType
                && TextUtils.equals(this.areaCode,av)
                && TextUtils.equals(this.areaHost,ash)
                && TextUtils.equals(this.areaServerIp,as)
                && TextUtils.equals(this.roomServerIp,rs)
                && TextUtils.equals(this.roomHost,rsh)
                && TextUtils.equals(this.dnsIp,dns)
                && this.secureAreaService == secureAs
                && this.secureRoomService == secureRs) return 0;
        // Settings are stored even when roomInit fails; initialized stays true only on code 0.
        this.netType = netType;
        this.areaCode = av;
        this.areaServerIp = as;
        this.areaHost = ash;
        this.roomServerIp = rs;
        this.roomHost = rsh;
        this.dnsIp = dns;
        this.secureAreaService = secureAs;
        this.secureRoomService = secureRs;
        int code = roomInit(nativeClient,netType,av,as,ash,rs,rsh,dns,secureAs,secureRs);
        initialized = code == 0;
        return code;
    }

    public void dispose() {
        if(nativeClient != 0)
        {
            roomClientDestroy(nativeClient);
            // Zeroing the handle makes a repeated dispose a no-op.
            nativeClient = 0;
        }
        if(nativeLogger != 0)
        {
            roomLoggerDestroy(nativeLogger);
            nativeLogger = 0;
        }
    }

    private static native long roomLoggerSet(HiCloudLogCallback callback);

    private static native void roomLoggerDestroy(long nativeLogger);

    private static native long roomClientCreate();

    private static native int roomInit(long nativeClient,int netType,String av,String as,String ash,String rs,String rsh,String dns,boolean secureAs, boolean secureRs);

    private static native void roomClientDestroy(long nativeClient);

    public static native void roomNetworkChanged(long nativeClient);

    public static native int roomTokenGet(long nativeClient, String reqId, String appId, String appKey, String userId, String role, String  roomName, HiCloudRoomCallback callback);

    static {
        // The static initialiser runs before any instance field initialiser, so the library is
        // loaded before roomClientCreate is called.
        System.loadLibrary("rtc_signaling");
    }
}
