package com.zalmevik.hirtc.android.kit;

public final class R {
    private R() { }


    public static final class attr {
        private attr() { }
        public static int bkColor = 2130903106;
        public static int clearColor = 2130903129;
        public static int dynamicLargeBuffer = 2130903177;
        public static int refreshWhenLayoutChanged = 2130903300;
    }
    public static final class string {
        private string() { }
        public static int app_name = 2131623964;
        public static int rights_insufficient = 2131624290;
    }
    public static final class styleable {
        private styleable() { }
        public static int HiCloudSurfaceView_clearColor;
        public static int HiCloudTextureView_bkColor;
        public static int HiCloudTextureView_dynamicLargeBuffer = 1;
        public static int HiCloudTextureView_refreshWhenLayoutChanged = 2;
        public static int[] HiCloudSurfaceView = new int[]{2130903129};
        public static int[] HiCloudTextureView = new int[]{2130903106, 2130903177, 2130903300};
    }
}
