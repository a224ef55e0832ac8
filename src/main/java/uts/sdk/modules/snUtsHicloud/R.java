package uts.sdk.modules.snUtsHicloud;

public final class R {
    private R() {
    }
}
