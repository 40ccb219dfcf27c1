/*
 * Full-screen camera screen. It takes a snapshot picture or lets the user pick an image from the
 * gallery, sends the image to CropPicActivity, and relays the crop result to the caller stored in
 * iResultCallback. onCreate binds views, attaches the camera listener and requests the CAMERA
 * permission; the camera opens only once that is granted, and a denial reports a failure and
 * closes the screen. A taken picture is first written to a file and then cropped, while a picked
 * image goes straight to cropping. On either crop outcome this screen forwards it and finishes.
 */
package com.example.uni_plugin_camera_crop.plugin;

import android.Manifest;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.example.uni_plugin_camera_crop.IResultCallback;
import com.example.uni_plugin_camera_crop.R;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.FileCallback;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Flash;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.util.List;

public class MyCameraActivity extends AppCompatActivity {
    ImageView mIvClose;
    ImageView mIvPics;
    ImageView mIvTakePic;
    LinearLayout mLLFlash;
    TextView mTvFlashStates;
    CameraView cameraView;
    /**
     * Static and single-slot like CropPicActivity's; a new start overwrites a pending caller. It is
     * cleared only when this screen finishes, so a screen recreated after a configuration change
     * keeps it.
     */
    public static IResultCallback iResultCallback;
    /**
     * Torch state flipped by toggleFlash; it starts off.
     */
    private boolean flash = false;

    /**
     * The callback is stored before launching so onCreate and every later handler can see it.
     */
    public static void startCameraActivity(Context context, IResultCallback callback) {
        Intent intent = new Intent(context, MyCameraActivity.class);
        iResultCallback = callback;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);
        // initView must run first: it assigns cameraView, which initCameraListener uses at once
        // and the permission callback uses later.
        initView();
        initCameraListener();
        requestMyPermission();
        UniLogUtils.e("MyCamera onCreate");
        Log.e("-->", "myCamera onCreate");
    }

    private void requestMyPermission() {
        String[] permission = {Manifest.permission.CAMERA};
        XXPermissions.with(this).permission(permission).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // Only CAMERA is requested, so all is true once it is granted; otherwise the
                // camera stays closed.
                if (all) {
                    if (cameraView == null) return;
                    cameraView.open();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                Log.e("Denied", "" + permissions.toString());
                // Any denial, temporary or permanent, reports the same failure and closes the
                // screen.
                if (iResultCallback != null) iResultCallback.onFailed("未获取到相机权限");
                MyCameraActivity.this.finish();
            }
        });
    }

    private void initCameraListener() {
        // Only onPictureTaken adds behaviour; the other overrides just call super.
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions options) {
                super.onCameraOpened(options);
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
            }

            @Override
            public void onCameraError(CameraException exception) {
                super.onCameraError(exception);
            }

            @Override
            public void onPictureTaken(PictureResult result) {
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
        });
    }

    private void transformToFile(PictureResult result) {
        // getExternalFilesDir returns a directory under the app's external files area named by
        // this argument, created if needed, or null when shared storage is unavailable.
        File f = getExternalFilesDir(System.currentTimeMillis() + ".jpg");
        UniLogUtils.e("transformToFile f is null  " + (f == null));
        // toFile writes the picture bytes and then calls onFileReady with the file, or with null
        // when the write failed.
        result.toFile(f, new FileCallback() {
            @Override
            public void onFileReady(@Nullable File file) {
                // A null file ends the flow without invoking any callback, and the camera screen
                // stays open.
                if (file == null) return;
                Uri inputUri = Uri.fromFile(file);
                if (inputUri == null) return;
                UniLogUtils.e("transformToFile goToCropPic ");
                // The crop callback forwards to this screen's caller before finishing this screen,
                // so the caller gets the result while the camera screen is still alive.
                CropPicActivity.startCropActivity(MyCameraActivity.this, inputUri, new IResultCallback() {
                    @Override
                    public void success(Uri resultUri) {
                        iResultCallback.success(resultUri);
                        MyCameraActivity.this.finish();
                    }

                    @Override
                    public void onFailed(String tips) {
                        iResultCallback.onFailed(tips);
                        MyCameraActivity.this.finish();
                    }
                });
            }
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
        // 关闭
        mIvClose.setOnClickListener(view -> {
            // Closing reports a cancel failure before finishing; onDestroy then clears the
            // callback.
            if (iResultCallback != null) iResultCallback.onFailed("取消");
            MyCameraActivity.this.finish();
        });

        // 相册
        mIvPics.setOnClickListener(view -> {
            goToAlbum();
        });

        // 拍照
        mIvTakePic.setOnClickListener(view -> {
            takePictures();
        });
        // 轻点照亮
        mLLFlash.setOnClickListener(view -> {
            toggleFlash();
        });
    }

    private void toggleFlash() {
        if (cameraView == null) return;
        // TORCH keeps the light on all the time, not just at capture.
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
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 100);
    }


    private void takePictures() {
        if (cameraView == null) return;
        // Taps are ignored while a capture is in progress, so each capture yields at most one
        // picture.
        if (cameraView.isTakingPicture()) return;
        // A snapshot captures the preview stream rather than a full sensor picture, and the result
        // arrives in onPictureTaken.
        cameraView.takePictureSnapshot();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, and the camera stays open.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            UniLogUtils.e("onActivityResult ");
            Log.e("-->", "onActivityResult ");
            Uri inputUri = data.getData();
            // A pick with no data Uri is dropped without a callback.
            if (inputUri == null) {
                return;
            }
            UniLogUtils.e("onActivityResult  2 ");
            Log.e("-->", "onActivityResult  2 ");
            // Same relay as the camera path: the picked content Uri is cropped, then the result is
            // forwarded and this screen finishes.
            CropPicActivity.startCropActivity(this, inputUri, new IResultCallback() {
                @Override
                public void success(Uri resultUri) {
                    iResultCallback.success(resultUri);
                    MyCameraActivity.this.finish();
                }

                @Override
                public void onFailed(String tips) {
                    iResultCallback.onFailed(tips);
                    MyCameraActivity.this.finish();
                }
            });
        }
    }

    private void releaseCallback() {
        iResultCallback = null;
    }


    @Override
    protected void onDestroy() {
        // Clears only when finishing, so a recreated screen still reports to the same caller.
        if (isFinishing()) releaseCallback();
        super.onDestroy();
    }
}
