// Stand-in for the XXPermissions library (com.hjq.permissions), not served by the registries here: a small working replacement.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /**
     * The permissions held after the request; allGranted when none is missing.
     */
    void onGranted(List<String> permissions, boolean allGranted);

    /**
     * The permissions the user refused.
     */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
