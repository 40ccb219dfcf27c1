// Stand-in for the uni-app host SDK (DCloud, not served): the host's log helper.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    public static void e(String msg) {
        Log.e("UniLogUtils", String.valueOf(msg));
    }
}
