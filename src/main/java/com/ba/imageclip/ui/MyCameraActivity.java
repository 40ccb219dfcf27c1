/*
 * Full-screen camera that produces one image, either a preview snapshot or a gallery pick, and
 * hands it on for cropping. onCreate wires the views, attaches the camera listener, then asks for
 * the camera permission and opens the camera once it is granted. A snapshot is written to a file
 * in the app's external files directory. A gallery pick returns through onActivityResult with
 * request code 100. Both routes lead to goToCropPic, which starts CropPicActivity with a callback
 * that passes the crop outcome on to the static iResultCallback and closes this screen. Closing or
 * denying the permission reports a failure instead.
 */
package com.ba.imageclip.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ba.imageclip.R;
import com.ba.imageclip.callback.IResultCallback;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Flash;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.util.List;

public class MyCameraActivity extends AppCompatActivity {

    /**
     * Tied to this screen's lifecycle in initView and opened once permission is granted.
     */
    CameraView cameraView;
    /**
     * Static handoff from startCameraActivity; cleared in onDestroy once this screen finishes, so
     * a screen recreated after a configuration change keeps it.
     */
    public static IResultCallback iResultCallback;
    ImageView mIvClose;//关闭
    ImageView mIvPics;//跳转相册
    ImageView mIvTakePic;//拍照
    LinearLayout mLLFlash;//控制放灯
    TextView mTvFlashStates;

    /**
     * The callback is stored statically before the screen starts, so every later step, including
     * the crop callback, reaches it through the field.
     */
    public static void startCameraActivity(Context context, IResultCallback iResultCallback) {
        Intent intent = new Intent(context, MyCameraActivity.class);
        MyCameraActivity.iResultCallback = iResultCallback;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);
        // This order matters: initView assigns cameraView, which initCameraListener and the
        // permission callback both use.
        initView();
        initCameraListener();
        requestMyPermission();
    }

    private void requestMyPermission() {
        String[] permission = {Permission.CAMERA};
        XXPermissions.with(this).permission(permission).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // Only a full grant opens the camera. A partial grant leaves the preview closed
                // without reporting anything.
                if (all) {
                    if (cameraView == null) {
                        return;
                    }
                    cameraView.open();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // Denial closes the screen and reports a failure, so the caller still gets its one
                // result.
                if (iResultCallback != null) iResultCallback.onFailed("未获取到相机权限");
                finish();
            }
        });
    }


    private void initCameraListener() {
        // onPictureTaken is the only override that does anything beyond calling super.
        CameraListener cameraListener = new CameraListener() {

            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                super.onCameraOpened(options);
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                super.onCameraError(exception);
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);
                Log.e("result", "" + result.getSize());
                UniLogUtils.e("onPictureTaken  ");
                transformToFile(result);

            }

            @Override
            public void onOrientationChanged(int orientation) {
                super.onOrientationChanged(orientation);
            }

            @Override
            public void onPictureShutter() {
                super.onPictureShutter();
            }
        };
        cameraView.addCameraListener(cameraListener);
    }

    /**
     * Names the file with the current time in milliseconds, for example 123.jpg at time 123.
     * toFile writes it and then calls back with the file. A null file stops the flow quietly,
     * leaving the camera screen open.
     */
    private void transformToFile(PictureResult result) {
        File f = new File(getExternalFilesDir(null), System.currentTimeMillis() + ".jpg");
        UniLogUtils.e("transformToFile f is null  " + (f == null));
        result.toFile(f, file -> {
            if (file == null) {
                return;
            }
            Uri uri = Uri.fromFile(file);
            if (uri == null) {
                return;
            }
            UniLogUtils.e("transformToFile goToCropPic ");
            goToCropPic(uri);
        });
    }

    private void initView() {
        cameraView = findViewById(R.id.camera);

        mIvClose = findViewById(R.id.iv_close);
        mIvPics = findViewById(R.id.iv_pictures);
        mIvTakePic = findViewById(R.id.iv_take_pic);
        mLLFlash = findViewById(R.id.ll_flash_toggle);
        mTvFlashStates = findViewById(R.id.tv_flash_status);
        cameraView.setLifecycleOwner(this);

        // Closing counts as a failure with a cancel message, so the caller is not left waiting.
        mIvClose.setOnClickListener(v -> {
            if (iResultCallback != null) iResultCallback.onFailed("取消");
            finish();
        });
        mIvPics.setOnClickListener(v -> {
            goToAlbum();
        });
        mIvTakePic.setOnClickListener(v -> {
            takePictures();
        });
        mLLFlash.setOnClickListener(v -> {
            toggleFlash();
        });
    }

    /**
     * Tracks only this screen's toggles; it starts false, so the first tap turns the torch on.
     */
    private boolean flash = false;

    /**
     * TORCH keeps the light on continuously rather than firing only at capture. The label text
     * switches to describe what the next tap will do.
     */
    private void toggleFlash() {
        if (cameraView == null) return;
        flash = !flash;
        if (flash) {
            cameraView.setFlash(Flash.TORCH);
            mTvFlashStates.setText("轻点关闭");
        } else {
            cameraView.setFlash(Flash.OFF);
            mTvFlashStates.setText("轻点照亮");
        }
    }

    private void goToAlbum() {
        Intent intentToPickPic = new Intent(Intent.ACTION_GET_CONTENT);
        intentToPickPic.setType("image/*");
        startActivityForResult(intentToPickPic, 100);
    }

    /**
     * Taps that arrive while a capture is in progress are ignored, so each capture finishes before
     * the next one starts. The snapshot is taken from the preview.
     */
    private void takePictures() {
        if (cameraView == null) return;
        if (cameraView.isTakingPicture()) return;
        cameraView.takePictureSnapshot();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for any other request code, leaves the camera screen open
        // with nothing reported.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            UniLogUtils.e("onActivityResult ");
            Log.e("-->", "onActivityResult ");
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            UniLogUtils.e("onActivityResult  2 ");
            Log.e("-->", "onActivityResult  2 ");
            goToCropPic(uri);
        }
    }


    /**
     * Both the snapshot route and the gallery route end here. The camera screen stays underneath
     * until the crop screen reports back.
     */
    private void goToCropPic(Uri uri) {
        CropPicActivity.startCropActivity(this, uri, new IResultCallback() {
            @Override
            public void success(Uri uri) {
                // Reads the static field at result time; onDestroy nulls it only when this screen
                // finishes, so a recreated screen still forwards the result.
                MyCameraActivity.iResultCallback.success(uri);
                // Closes the camera once the outcome has been passed on, so the caller sees the
                // result after both screens are gone.
                finish();
            }

            @Override
            public void onFailed(@Nullable String msg) {
                MyCameraActivity.iResultCallback.onFailed(msg);
                finish();
            }
        });
    }

    private void releaseCallback() {
        MyCameraActivity.iResultCallback = null;
    }

    @Override
    protected void onDestroy() {
        // The callback is cleared only on a real finish, because the crop callback above still
        // reads it after a recreation.
        if (isFinishing()) releaseCallback();
        super.onDestroy();
    }
}
