// Stands in for XXPermissions' Permission names (XXPermissions is not served): called members only.
package com.hjq.permissions;

public final class Permission {
    public static final String CAMERA = "android.permission.CAMERA";

    private Permission() {
    }
}
