/*
 * Reruns every ManagerTest test against PluginTool by overriding the three hooks, and adds one
 * test of Md5Util.
 */
package com.example.uni_plugin_camera_crop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.ba.imageclip.ManagerTest;
import com.example.uni_plugin_camera_crop.common.Md5Util;
import com.example.uni_plugin_camera_crop.plugin.CropPicActivity;
import com.example.uni_plugin_camera_crop.plugin.MyCameraActivity;

import org.junit.Test;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** Version B: the same jobs as version A (inherited), plus its licence helper. */
public class PluginToolTest extends ManagerTest {
    @Override
    protected void openCamera(Context context, UniJSCallback cb) {
        // Same wiring as the parent: the context goes in through mUniSDKInstance and the options
        // are empty.
        PluginTool tool = new PluginTool();
        tool.mUniSDKInstance = new UniSDKInstance(context);
        tool.openCamera(new JSONObject(), cb);
    }

    @Override
    protected Class<? extends Activity> cameraScreen() {
        return MyCameraActivity.class;
    }

    @Override
    protected Class<? extends Activity> cropScreen() {
        return CropPicActivity.class;
    }

    @Test
    public void licenceHelperRefuses() {
        // validate must refuse both strings without storing anything, since noSavedLicense still
        // holds after them.
        assertFalse(Md5Util.validate(app, ""));
        assertFalse(Md5Util.validate(app, "0123456789abcdef0123456789abcdef"));
        assertTrue(Md5Util.noSavedLicense(app));
    }
}
