package cn.m4399.common.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import cn.m4399.operate.api.SdkSession;
import cn.m4399.operate.screenshot.ShareDialog;

/**
 * A window-less activity that asks the user for the permissions PermissionHelper passes, then
 * reports the answer back to it.
 * With "screenshot_request" it hosts the screenshot share dialog instead.
 */
public class AuthActivity extends Activity {
    /**
     * Extra keys shared with PermissionHelper, which fills them in.
     */
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user centre's share button closes the centre first, then the share dialog shows
        // here over the game.
        if (getIntent().getBooleanExtra("screenshot_request", false)) {
            // The activity lives only as long as the share dialog and closes when it is dismissed.
            ShareDialog.show(this, false).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            return;
        }
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // With no permissions there is nothing to ask, so the activity closes without reporting.
        if (permissions == null) {
            finish();
            return;
        }
        String rationale = getIntent().getStringExtra(EXTRA_RATIONALE);
        for (String permission : permissions) {
            // The rationale is shown at most once, even when several permissions warrant it.
            if (rationale != null && shouldShowRequestPermissionRationale(permission)) {
                Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
                break;
            }
        }
        // The request code is not checked in onRequestPermissionsResult.
        requestPermissions(permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as from an interrupted request, counts as denied. Any single denial
        // denies the whole request.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The activity closes first, then the answer goes to the session's helper, which clears
        // its pending callback.
        finish();
        SdkSession.getInstance().getPermissionHelper().onResult(granted);
    }
}
