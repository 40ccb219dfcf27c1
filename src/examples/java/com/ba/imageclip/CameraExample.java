/*
 * Runs one uni-app page through the camera-and-crop flow twice, once with the Manager module and
 * once with PluginTool, on Robolectric. shootFromAlbum binds a module to the page, calls
 * openCamera, launches each screen from the intent the previous one recorded, answers the album
 * request with a PNG written here, then rotates and confirms. Every callback payload lands in the
 * shared answers list, and each run finds its own at the index recorded just before waiting.
 * Afterwards both modules are rebound to an Application-based instance and called once more, with
 * whatever comes back printed.
 */
package com.ba.imageclip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.example.uni_plugin_camera_crop.PluginAppProxy;
import com.example.uni_plugin_camera_crop.PluginTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Does the uni-app host's part for both camera-and-crop versions: a page calls openCamera, the screens the
 * module starts are launched as Android would, the user picks a picture from the album, rotates it and confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {
    /**
     * Lets shootFromAlbum take either module's openCamera as a method reference, since Manager and
     * PluginTool share no declared type for it.
     */
    interface OpenCamera {
        void call(JSONObject json, UniJSCallback callback);
    }

    /**
     * Collects payloads from both runs in arrival order, so the second run's result sits after the
     * first run's.
     */
    private final List<Object> answers = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The proxy's onCreate gets the Application before any module is built, as the host would
        // call it at startup.
        new PluginAppProxy().onCreate(app);
        // The shadow records CAMERA as granted, so a permission check made by the screens sees it
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // setup() drives the blank Activity through create, start and resume, so it can start
        // other activities whose intents its shadow records.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = new File(app.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The 64 by 48 source size is the one the result line in shootFromAlbum prints beside
            // the decoded size.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Manager manager = new Manager();
        PluginTool tool = new PluginTool();
        shootFromAlbum("A Manager", manager, manager::openCamera, page, picture);
        shootFromAlbum("B PluginTool", tool, tool::openCamera, page, picture);
        // Rebinding to a UniSDKInstance built on the Application gives the next two calls a
        // context that is not an Activity.
        for (UniModule module : new UniModule[]{manager, tool}) {
            module.mUniSDKInstance = new UniSDKInstance(app);
        }
        manager.openCamera(new JSONObject(), data -> System.out.println("A from a non-Activity context: " + data));
        tool.openCamera(new JSONObject(), data -> System.out.println("B from a non-Activity context: " + data));
    }

    private void shootFromAlbum(String name, UniModule module, OpenCamera openCamera, Activity page, File picture)
            throws Exception {
        // Binding the instance to page means an activity the module starts is recorded on page's
        // shadow, which is where the launch below reads it.
        module.mUniSDKInstance = new UniSDKInstance(page);
        JSONObject json = new JSONObject();
        System.out.println(name + ".openCamera(" + json + ")");
        openCamera.call(json, data -> {
            System.out.println(name + " callback: " + data);
            answers.add(data);
        });
        // getNextStartedActivity pops the recorded intent; launch then builds the activity class
        // that intent names.
        Activity camera = launch(shadowOf(page).getNextStartedActivity());
        camera.findViewById(R.id.iv_pictures).performClick();
        // The pending request keeps its requestCode and intent, and receiveResult needs that same
        // intent to route the reply back to the camera screen.
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        System.out.println(name + " album request " + pick.requestCode + ": " + pick.intent);
        // The reply is RESULT_OK with a file Uri pointing at the PNG, standing in for the picture
        // the user picks.
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Activity crop = launch(shadowOf(camera).getNextStartedActivity());
        crop.findViewById(R.id.ll_rotate).performClick();
        crop.findViewById(R.id.iv_ok).performClick();
        // Records the list size so the loop can tell when this run's callback arrives and the read
        // below can take exactly that entry.
        int before = answers.size();
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s, so work on other
        // threads can finish and anything posted to the main thread runs. If nothing arrives,
        // answers.get(before) throws IndexOutOfBoundsException.
        for (int i = 0; i < 500 && answers.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Uri.parse(((JSONObject) answers.get(before)).getString("data")).getPath(), size);
        // The closing check prints true only when both the crop screen and the camera screen are
        // finishing.
        System.out.println(name + " cropped 64x48 to " + size.outWidth + "x" + size.outHeight
                + "; screens closed: " + (crop.isFinishing() && camera.isFinishing()));
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        System.out.println("start " + intent.getComponent().getShortClassName());
        // The component's class name is loaded by reflection, which throws ClassNotFoundException
        // if it is not on the classpath. The cast is unchecked, which is why the method suppresses
        // that warning.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The intent is passed to buildActivity so that the screen's getIntent returns the extras
        // the previous screen put in it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
