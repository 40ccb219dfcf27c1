// Stands in for XXPermissions' OnPermissionCallback.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** all is true only when every requested permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** never is true when a refused permission will not be asked for again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
