// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Forwards the stand-in's own log lines to the injected logger. */
public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Loggable loggable;
    private static volatile Severity minSeverity = Severity.LS_NONE;

    static void injectLoggable(Loggable logger, Severity severity) {
        loggable = logger;
        minSeverity = severity;
    }

    static void log(Severity severity, String tag, String message) {
        Loggable logger = loggable;
        if (logger != null && severity != Severity.LS_NONE && severity.ordinal() >= minSeverity.ordinal()) {
            logger.onLogMessage(message, severity, tag);
        }
    }
}
