/*
 * Screenless activity that asks for permissions on behalf of another activity.
 * startActivityForResult packs the permission names into the intent, onCreate requests them at
 * once, and the grant callback reports one result code to the caller and closes the activity.
 */
package com.teldato.teldatoDataManage.modules;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

//申请启动时传入的权限，全部授予时返回RESULT_OK
public class PermissionActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";

    public static void startActivityForResult(Activity activity, int requestCode, String[] permissions) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single refusal turns the result into RESULT_CANCELED. The loop does not stop early,
        // but the outcome is the same.
        int result = RESULT_OK;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                result = RESULT_CANCELED;
            }
        }
        setResult(result);
        finish();
    }
}
