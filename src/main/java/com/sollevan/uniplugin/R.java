package com.sollevan.uniplugin;

public final class R {
    private R() {
    }

    public static final class id {
        public static int real = 2131231023;
        public static int video = 2131231148;

        private id() {
        }
    }

    public static final class layout {
        public static int temp_video_layout = 2131427426;

        private layout() {
        }
    }
}
