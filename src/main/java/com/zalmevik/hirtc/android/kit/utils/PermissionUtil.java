/*
 * Checks whether the app context holds a permission, with an optional second permission that is
 * also required from a given SDK level upward. Each call logs its outcome.
 */
package com.zalmevik.hirtc.android.kit.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.SharedRuntime;

public class PermissionUtil {

    private static final String TAG = "PermissionUtil";

    /**
     * Requires BLUETOOTH, and on Android S or later also BLUETOOTH_CONNECT.
     */
    public static boolean hasBTPermission() {
        if (!hasPermission(Manifest.permission.BLUETOOTH, Build.VERSION_CODES.S,
                Manifest.permission.BLUETOOTH_CONNECT)) {
            return false;
        }

        return true;
    }

    /**
     * Requires BLUETOOTH_ADMIN, and on Android S or later also BLUETOOTH_CONNECT.
     */
    public static boolean hasBTAdminPermission() {
        if (!hasPermission(Manifest.permission.BLUETOOTH_ADMIN, Build.VERSION_CODES.S,
                Manifest.permission.BLUETOOTH_CONNECT)) {
            return false;
        }

        return true;
    }

    public static boolean hasPermission(String permission) {
        // SDK_INT never reaches Integer.MAX_VALUE and the second permission is null, so only the
        // first permission is checked.
        return hasPermission(permission, Integer.MAX_VALUE, null);
    }

    /**
     * 检查权限, 在系统版本达到指定值时额外检查第二个权限
     * @param permission 要检查的权限
     * @param secondLastVersionCode 需要额外检查第二个权限的最低系统版本
     * @param secondPermission 额外检查的权限, 为空时不检查
     * @return 是否已授权
     */
    public static boolean hasPermission(String permission, int secondLastVersionCode, String secondPermission) {
        Context context = SharedRuntime.sharedInstance().getAppContext();
        // The check is made against this process's own pid and uid.
        boolean granted = context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        HiCloudLog.i(TAG, "check permission for " + permission + " granted: " + granted);

        // The second permission is consulted only when the first is granted, so the result is the
        // logical AND of both checks.
        if (granted) {
            // check permission add by android S
            if (Build.VERSION.SDK_INT >= secondLastVersionCode
                    && !TextUtils.isEmpty(secondPermission)) {
                granted =
                        context.checkPermission(secondPermission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;

                HiCloudLog.i(TAG, "extra check permission:" + secondPermission + " granted: " + granted + " on "
                        + Build.VERSION.SDK_INT + " >= " + secondLastVersionCode);
            }
        }

        return granted;
    }
}
