/*
 * Receives one outcome: either an image Uri or an optional failure message.
 */
package com.ba.imageclip.callback;

import android.net.Uri;

import androidx.annotation.Nullable;

public interface IResultCallback {
    void success(Uri uri);

    void onFailed(@Nullable String msg);
}
