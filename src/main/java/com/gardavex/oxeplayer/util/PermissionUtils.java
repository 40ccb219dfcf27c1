package com.gardavex.oxeplayer.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * True when every permission is granted; otherwise asks the activity for the missing ones with
     * requestCode and returns false.
     */
    public static boolean checkPermissionFirst(Context context, int requestCode, String[] perms) {
        List<String> missing = new ArrayList<>();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        // Only an Activity can ask, so other contexts just get false. An empty perms array gives
        // true.
        if (!missing.isEmpty() && context instanceof Activity) {
            // The answer arrives in the activity's onRequestPermissionsResult with requestCode.
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), requestCode);
        }
        return missing.isEmpty();
    }
}
