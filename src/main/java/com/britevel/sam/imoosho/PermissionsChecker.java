/*
 * Checks whether any of a set of runtime permissions is denied, using the application context so
 * it keeps no reference to the activity.
 */
package com.britevel.sam.imoosho;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 权限检测器
 */
public class PermissionsChecker {

    private final Context context;

    public PermissionsChecker(Context mContext) {
        context = mContext.getApplicationContext();
    }

    // 判断权限集合
    public boolean lacksAnyPermission(String... permissions) {
        // Stops at the first denied permission; an empty list counts as lacking none.
        for (String permission : permissions) {
            if (isPermissionMissing(permission)) return true;
        }
        return false;
    }

    // 判断是否缺少权限
    private boolean isPermissionMissing(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }
}
