/*
 * Checks each permission and, when all are granted, calls onGranted at once; otherwise it keeps
 * the callback and starts AuthActivity, whose result comes back through onResult.
 */
package cn.m4399.common.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for runtime permissions: granted ones answer at once, the rest through AuthActivity.
 */
public class PermissionHelper {
    /**
     * Holds one request only; a second request before the answer replaces it.
     */
    private PermissionCallback pending;

    public void requestPermission(Context context, PermissionCallback listener, String rationale,
                                  String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            // Below API 23 every permission counts as granted; one missing permission sends the
            // whole list to AuthActivity.
            granted &= Build.VERSION.SDK_INT < 23
                    || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onGranted();
            return;
        }
        pending = listener;
        Intent intent = new Intent(context, AuthActivity.class);
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AuthActivity.EXTRA_PERMISSIONS, permissions);
        intent.putExtra(AuthActivity.EXTRA_RATIONALE, rationale);
        context.startActivity(intent);
    }

    void onResult(boolean granted) {
        PermissionCallback listener = pending;
        // Cleared before the call, so a callback that starts a new request keeps it, and a
        // repeated answer finds nothing.
        pending = null;
        if (listener == null) {
            return;
        }
        if (granted) {
            listener.onGranted();
        } else {
            listener.onDenied();
        }
    }
}
