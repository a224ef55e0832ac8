// Stand-in for the XXPermissions library (com.hjq.permissions), not served by the registries here: a small working replacement.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the permissions and asks the activity for the missing ones through a headless fragment,
 * then calls back with the outcome.
 */
public final class XXPermissions {
    private static final int REQUEST_CODE = 1025;
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(List<String> permissions) {
        this.permissions.addAll(permissions);
        return this;
    }

    /**
     * onGranted always comes with the permissions held and whether all are; onDenied follows when
     * any is refused.
     */
    public void request(OnPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        // The context is cast straight to an Activity, so an Activity wrapped in a ContextWrapper
        // fails here with a ClassCastException, whereas XXPermissions looks through wrappers for
        // the activity.
        Activity activity = (Activity) context;
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        fragment.permissions = permissions;
        activity.getFragmentManager().beginTransaction().add(fragment, "XXPermissions").commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static class RequestFragment extends Fragment {
        private OnPermissionCallback callback;
        private List<String> permissions;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                boolean held = getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(permission)) {
                        held = results[i] == PackageManager.PERMISSION_GRANTED;
                    }
                }
                (held ? granted : denied).add(permission);
            }
            callback.onGranted(granted, denied.isEmpty());
            if (!denied.isEmpty()) {
                // doNotAskAgain is always false in this stub; XXPermissions reports whether the
                // refusal is permanent.
                callback.onDenied(denied, false);
            }
        }
    }
}
