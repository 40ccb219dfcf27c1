/*
 * Converts dp to pixels by screen density.
 */
package com.gardavex.oxeplayer.util;

import android.content.Context;

public class UZUtility {

    /** dp to whole pixels, rounded. */
    public static int dipToPix(Context context, int dp) {
        // The added 0.5 rounds the result: 3 dp at density 1.5 is 4.5 + 0.5, truncated to 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
