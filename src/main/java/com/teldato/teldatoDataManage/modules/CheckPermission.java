/*
 * Checks and requests runtime permissions for one context. permissionSet reports whether any
 * listed permission is still missing. requestPermissions asks for the permissions through the
 * given activity, and the grant result comes back tagged with REQUEST_CODE.
 */
package com.teldato.teldatoDataManage.modules;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

//检查并申请运行时权限
public class CheckPermission {
    private static final int REQUEST_CODE = 10087;
    private final Context mContext;

    public CheckPermission(Context context) {
        this.mContext = context;
    }

    //有任一权限未授予时返回true
    public boolean permissionSet(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                // Stops at the first missing permission; an empty list returns false.
                return true;
            }
        }
        return false;
    }

    //向用户申请权限
    public void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
