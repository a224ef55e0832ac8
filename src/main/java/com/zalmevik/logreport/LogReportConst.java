/*
 * Tables of string codes used for reporting: event codes, error categories, user events,
 * connection error codes, and an enum whose constants each carry a code string. Every value is a
 * digit string rather than a number, so compare codes with equals.
 */
package com.zalmevik.logreport;

public class LogReportConst {
    public @interface EventCode {
        /**
         * Event codes run from 203001 to 203013 in steps of two.
         */
        String QOSUP = "203001";
        String QOSDOWN = "203003";
        String AUDIOSTUCK = "203005";
        String VIDEOSTUCK = "203007";
        String P2PDELAY = "203009";
        String ERROR = "203011";
        String ACTION = "203013";
    }

    public @interface ErrorType {
        String AUDIO = "1";
        String VIDEO = "2";
        String OTHER = "3";
    }

    public @interface UserEvent {
        String JOIN_ROOM = "1";
        String LEAVE_ROOM = "2";
        String PUBLISHED = "3";
        String UNPUBLISHED = "4";
        String SUBSCRIBED = "5";
        String UNSUBSCRIBED = "6";
        String UPLOADED = "7";
        String DOWNLOADED = "8";
        String MUTE = "9";
    }

    public @interface ConErrorCode {
        String GET_TOKEN_FAIL = "1";
        String SIGNAL_ERROR = "2";
        String PUBLISH_FAIL = "3";
        String SUBSCRIBE_FAIL = "4";
        String PUBLISH_ICE_FAIL = "5";
        String SUBSCRIBE_ICE_FAIL = "6";
        String UPLOAD_WEAK = "7";
    }

    public enum ErrorCode {
        CAPTURER("1"),
        ENCODER("2"),
        SENDER("3"),
        RECEIVER("4"),
        RTPDEMUX("5"),
        DECODER("6"),
        RENDER("7");
        String key;

        /**
         * Each constant passes its code string here, and key() returns it unchanged; for example,
         * DECODER.key() returns "6".
         */
        ErrorCode(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }
}
