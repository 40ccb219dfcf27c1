/*
 * Reports the outcome of a camera and crop flow: either a result Uri or a failure message.
 */
package com.example.uni_plugin_camera_crop;

import android.net.Uri;

public interface IResultCallback {
    void success(Uri resultUri);

    void onFailed(String tips);
}
