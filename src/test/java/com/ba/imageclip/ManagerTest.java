/*
 * Runs the camera-and-crop flow under Robolectric. A plain host activity calls openCamera to start
 * the camera screen. Each test builds every started screen from its intent, clicks its views and
 * checks the JSON answers collected in the answers list. openCamera, cameraScreen and cropScreen
 * are the hooks PluginToolTest overrides, so every test here runs a second time against PluginTool
 * and its own screens. pickFromAlbum clicks on the screen that startCamera returns, so startCamera
 * runs first. Results that arrive later are waited for with await, which also runs queued
 * main-looper tasks.
 */
package com.ba.imageclip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.ba.imageclip.ui.CropPicActivity;
import com.ba.imageclip.ui.MyCameraActivity;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.PictureFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** The camera-and-crop jobs of version A; PluginToolTest runs the same jobs on version B. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    /**
     * Every answer sent through callback, in order; JUnit makes a new test instance for each test,
     * so each test starts with an empty list.
     */
    protected final List<JSONObject> answers = new ArrayList<>();
    /**
     * Casts each payload to JSONObject, so a payload of any other type throws ClassCastException.
     */
    protected final UniJSCallback callback = data -> answers.add((JSONObject) data);
    protected Context app;
    protected Activity host;

    /**
     * Entry-point hook: the context reaches the plugin through mUniSDKInstance, and the options
     * are empty; the application context gives a failure here, while the host activity starts a
     * screen.
     */
    protected void openCamera(Context context, UniJSCallback cb) {
        Manager manager = new Manager();
        manager.mUniSDKInstance = new UniSDKInstance(context);
        manager.openCamera(new JSONObject(), cb);
    }

    /**
     * Expected camera screen; startCamera compares full class names, so an override must return
     * the exact class the plugin starts.
     */
    protected Class<? extends Activity> cameraScreen() {
        return MyCameraActivity.class;
    }

    protected Class<? extends Activity> cropScreen() {
        return CropPicActivity.class;
    }

    @Before
    public void setUp() {
        // host is a fully set-up plain Activity, the context openCamera needs to start screens;
        // app serves the files and the non-Activity case.
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the camera screen as Android would start it; CAMERA granted unless said otherwise. */
    protected ActivityController<? extends Activity> startCamera(boolean granted) {
        // The grant must come before the screen is built; without it the screen asks for CAMERA
        // instead, as the refused-camera test checks.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        openCamera(host, callback);
        // The camera screen is built from the very intent the plugin started on host, so it reads
        // the same extras.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(cameraScreen().getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> camera = Robolectric.buildActivity(cameraScreen(), intent);
        // When refused, only create() runs; that already records the screen's permission request
        // and leaves the answer to the test.
        return granted ? camera.setup() : camera.create();
    }

    /**
     * Up to 500 rounds of a 10 ms sleep, about 5 seconds, idling the main looper each round so
     * posted work such as answers and screen starts can run; it fails by assertion if done never
     * becomes true.
     */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Picks an image from the album and returns the crop screen the camera screen starts for it. */
    protected ActivityController<? extends Activity> pickFromAlbum(Activity camera, Uri image) {
        // The album button must start a GET_CONTENT for images with request code 100; the result
        // is fed back under that same intent, as the system would return it.
        camera.findViewById(R.id.iv_pictures).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(100, pick.requestCode);
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // An OK result carrying the image uri makes the camera screen start the crop screen; that
        // intent is taken here and built with setup().
        Intent crop = shadowOf(camera).getNextStartedActivity();
        assertEquals(cropScreen().getName(), crop.getComponent().getClassName());
        return Robolectric.buildActivity(cropScreen(), crop).setup();
    }

    /**
     * Encodes a blank width x height PNG into the cache folder; each call overwrites the same
     * album.png.
     */
    protected File writeImage(int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void cameraOpensWithTorchAndClose() throws Exception {
        // Camera 0 faces front, and camera 1 keeps CameraInfo's default facing 0, which is
        // CAMERA_FACING_BACK; the wait below therefore needs the back camera, not the lowest id.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        Activity camera = startCamera(true).get();
        // The view opens the back camera (id 1) once the permission is granted.
        await(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        CameraView view = camera.findViewById(R.id.camera);

        // Each click flips both the label text and the flash mode between TORCH and OFF, starting
        // from the OFF label.
        TextView label = camera.findViewById(R.id.tv_flash_status);
        assertEquals("轻点照亮", label.getText().toString());
        camera.findViewById(R.id.ll_flash_toggle).performClick();
        assertEquals("轻点关闭", label.getText().toString());
        assertEquals(Flash.TORCH, view.getFlash());
        camera.findViewById(R.id.ll_flash_toggle).performClick();
        assertEquals("轻点照亮", label.getText().toString());
        assertEquals(Flash.OFF, view.getFlash());

        camera.findViewById(R.id.iv_close).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(JSONObject.parseObject("{\"code\":0,\"data\":\"\",\"msg\":\"取消\"}"), answers.get(0));
    }

    @Test
    public void albumPickRotateConfirmAnswersTheCroppedJpeg() throws Exception {
        Activity camera = startCamera(true).get();
        // The 40 x 20 image is wider than tall, so after one rotate the output must be 20 wide and
        // 40 tall.
        Activity crop = pickFromAlbum(camera, Uri.fromFile(writeImage(40, 20))).get();
        crop.findViewById(R.id.ll_rotate).performClick();
        crop.findViewById(R.id.iv_ok).performClick();
        await(() -> !answers.isEmpty());

        JSONObject answer = answers.get(0);
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("成功", answer.getString("msg"));
        // data holds a uri string; its path locates the written file.
        File out = new File(Uri.parse(answer.getString("data")).getPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the bounds are decoded, so the size check needs no pixel memory.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), bounds);
        byte[] bytes = Files.readAllBytes(out.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the output is JPEG even though the input
        // was a PNG.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
        // Confirming closes both screens and answers exactly once.
        assertTrue(crop.isFinishing());
        assertTrue(camera.isFinishing());
        assertEquals(1, answers.size());
    }

    @Test
    public void photoIsWrittenToAFileAndCropped() throws Exception {
        Activity camera = startCamera(true).get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // PictureResult and its Stub are made through their declared constructors, made
        // accessible, so the test can build a result outside CameraView.
        Constructor<PictureResult.Stub> stub = PictureResult.Stub.class.getDeclaredConstructor();
        stub.setAccessible(true);
        PictureResult.Stub picture = stub.newInstance();
        picture.format = PictureFormat.JPEG;
        picture.data = jpeg.toByteArray();
        Constructor<PictureResult> result = PictureResult.class.getDeclaredConstructor(PictureResult.Stub.class);
        result.setAccessible(true);
        // Each listener in CameraView's mListeners gets onPictureTaken with the 8 x 6 JPEG, as if
        // the camera had captured it.
        Field listeners = CameraView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        // What CameraView does once the snapshot is taken.
        for (Object listener : (List<?>) listeners.get(camera.findViewById(R.id.camera))) {
            ((CameraListener) listener).onPictureTaken(result.newInstance(picture));
        }
        // The crop screen may be started later, so its start is awaited rather than read at once.
        await(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent crop = shadowOf(camera).getNextStartedActivity();
        assertEquals(cropScreen().getName(), crop.getComponent().getClassName());
        // The crop intent carries the saved file's uri under "key"; its bytes must equal the JPEG
        // byte for byte, so the photo is stored without re-encoding.
        Uri shot = crop.getParcelableExtra("key");
        assertArrayEquals(picture.data, Files.readAllBytes(new File(shot.getPath()).toPath()));
    }

    @Test
    public void nonActivityContextFailsAndNoCallbackDoesNothing() {
        // An application context is not an Activity, so the failure answer is already there
        // without waiting.
        openCamera(app, callback);
        assertEquals(JSONObject.parseObject("{\"code\":0,\"data\":\"\",\"msg\":\"未设置回调\"}"), answers.get(0));
        // With a null callback the call starts no screen and adds no answer, as the size check of
        // 1 shows.
        openCamera(host, null);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(1, answers.size());
    }

    @Test
    public void refusedCameraClosesTheScreenAndAnswersAFailure() {
        // Built with create() only, the screen has asked for CAMERA but does not finish until the
        // result arrives.
        Activity camera = startCamera(false).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertFalse(camera.isFinishing());
        // The denial is delivered by hand, and that alone must finish the screen with a failure
        // answer.
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(camera.isFinishing());
        assertEquals(JSONObject.parseObject("{\"code\":0,\"data\":\"\",\"msg\":\"未获取到相机权限\"}"), answers.get(0));
    }

    @Test
    public void failedCropAnswersTheErrorMessage() throws Exception {
        // The exact FileNotFoundException message for the missing file is captured first, because
        // the crop failure must pass it through unchanged as msg.
        File missing = new File(app.getCacheDir(), "gone.png");
        String message = null;
        try {
            new FileInputStream(missing).close();
        } catch (FileNotFoundException e) {
            message = e.getMessage();
        }
        Activity camera = startCamera(true).get();
        // The missing file still reaches the crop screen; the failure only appears on confirming.
        Activity crop = pickFromAlbum(camera, Uri.fromFile(missing)).get();
        crop.findViewById(R.id.iv_ok).performClick();
        await(() -> !answers.isEmpty());
        assertEquals(0, answers.get(0).getIntValue("code"));
        assertEquals("", answers.get(0).getString("data"));
        assertEquals(message, answers.get(0).getString("msg"));
        assertTrue(crop.isFinishing());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cancelledPickAndCancelledCropReportNothing() throws Exception {
        Activity camera = startCamera(true).get();
        camera.findViewById(R.id.iv_pictures).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        // The pick request also sits in the started-activity list; taking it out leaves the list
        // empty, so the null check after the cancelled result shows that no crop screen was
        // started.
        shadowOf(camera).getNextStartedActivity();
        // A cancelled pick with no data intent must start nothing and answer nothing.
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(camera).getNextStartedActivity());
        Activity crop = pickFromAlbum(camera, Uri.fromFile(writeImage(4, 4))).get();
        // Reset closes only the crop screen and returns to the open camera screen without an
        // answer.
        crop.findViewById(R.id.tv_reset).performClick();
        assertTrue(crop.isFinishing());
        assertFalse(camera.isFinishing());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void screensTurnedBeforeTheCropStillAnswerIt() throws Exception {
        // A device turn recreates the camera screen, then the crop screen.
        Activity camera = startCamera(true).recreate().get();
        // Both screens are recreated before confirming, so the callback must still be reached from
        // the new instances.
        ActivityController<? extends Activity> crop = pickFromAlbum(camera, Uri.fromFile(writeImage(4, 4))).recreate();
        // After recreation the crop screen must hold exactly one fragment, not a second beside the
        // restored one.
        assertEquals(1, ((FragmentActivity) crop.get()).getSupportFragmentManager().getFragments().size());
        crop.get().findViewById(R.id.iv_ok).performClick();
        await(() -> !answers.isEmpty());
        assertEquals(1, answers.get(0).getIntValue("code"));
        // camera is the recreated instance, and it is the one that must finish on success.
        assertTrue(camera.isFinishing());
    }
}
