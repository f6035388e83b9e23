/*
 * Checks whether any of a set of runtime permissions is still denied to the app, using the Context
 * passed to the constructor.
 */
package com.ralnolin.control.tool;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * 权限检查类
 *
 */
public class PermissionsChecker {
    private final Context context;

    public PermissionsChecker(Context context) {
        this.context = context;
    }

    /**
     * 判断当前应用是否缺少权限 
     * @param permissions 要检测的权限数组
     * @return true  存在没有授权的权限   false  所有权限都已授权
     */
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first denied permission; an empty argument list returns false.
        for (String permission: permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前应用是否缺少对应权限
     * @param permission 需要检测的权限
     * @return 应用 是否缺少对应权限
     */
    private boolean lacksPermission(String permission) {
        // On Android 6.0 and later the Context method is called directly, and older versions go
        // through ContextCompat. In both cases only PERMISSION_DENIED counts as lacking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED;
        }else{
        	return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
        } 
    }

}
