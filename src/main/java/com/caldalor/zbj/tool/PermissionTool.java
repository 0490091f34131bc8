/*
 * Checks and requests Android runtime permissions through the support library, all with one fixed
 * request code that the activity's permission-result callback receives.
 */
package com.caldalor.zbj.tool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 运行时权限的检查与申请。
 */
public class PermissionTool {
    /** 申请权限的请求码，结果回到Activity的onRequestPermissionsResult */
    private static final int REQUEST_CODE = 1001;

    /**
     * 所有权限都已授予时返回true。
     */
    public static boolean checkPermission(Context context, String... permissions) {
        // Stops at the first permission that is not granted; with no permissions passed, the loop
        // is skipped and the result is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 向用户申请这些权限。
     */
    public static void requestPermission(Activity activity, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
