/*
 * Full-screen crop screen that hosts a uCrop UCropFragment for an image Uri passed in the Intent.
 * It returns the cropped image's Uri through the static callback. startCropActivity stores the
 * callback and launches the screen, and onCreate reads the Uri and adds the fragment unless one
 * was restored. The confirm control asks the fragment to crop and save, and the result arrives in
 * onCropFinish, which reports success or failure and then finishes. onDestroy clears the callback
 * only when the screen is finishing.
 */
package com.example.uni_plugin_camera_crop.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.uni_plugin_camera_crop.IResultCallback;
import com.example.uni_plugin_camera_crop.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallback;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CropPicActivity extends AppCompatActivity implements UCropFragmentCallback {
    /**
     * Intent extra key for the source image Uri.
     */
    private static final String KEY = "key";
    private Uri uri;
    /**
     * Static so the launcher can pass a listener without a Parcelable. Only one crop can be
     * pending at once, and the next start replaces it; it is cleared only when this screen finishes.
     */
    public static IResultCallback callback;
    LinearLayout mLLRotate;
    TextView mTvReset;
    ImageView mIvOk;
    UCropFragment fragment;


    /**
     * The callback is stored before startActivity so it is in place by the time onCreate or
     * onCropFinish runs.
     */
    public static void startCropActivity(Context context, Uri uri, IResultCallback iResultCallback) {
        Intent intent = new Intent(context, CropPicActivity.class);
        intent.putExtra(KEY, uri);
        callback = iResultCallback;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView for the no-title feature to apply.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_crop_pic);
        Intent intent = getIntent();
        uri = intent.getParcelableExtra(KEY);
        // Without a source Uri, onCreate stops here before views are bound or any crop starts, and
        // the callback is not invoked.
        if (uri == null) return;
        Log.e("onCreate", "" + uri.toString());
        if (uri == null) {
            if (callback == null) return;
            callback.onFailed("未获取到图片");
            return;
        }
        initView();
        // A screen recreated from saved state already holds the restored crop fragment.
        fragment = (UCropFragment) getSupportFragmentManager().findFragmentByTag(UCropFragment.TAG);
        if (fragment == null) startCrop(uri);
    }

    private void initView() {
        mIvOk = findViewById(R.id.iv_ok);
        mTvReset = findViewById(R.id.tv_reset);
        mLLRotate = findViewById(R.id.ll_rotate);
        // 确认
        mIvOk.setOnClickListener(view -> {
            // Cropping and saving run inside the fragment, and the outcome comes back through
            // onCropFinish.
            if (fragment == null) return;
            fragment.cropAndSaveImage();
        });

        // 旋转
        mLLRotate.setOnClickListener(view -> {
            if (fragment == null) return;
            toRotate();
        });

        // 重置
        mTvReset.setOnClickListener(view -> {
            // Closes the screen without invoking the callback; onDestroy then clears it because
            // the screen is finishing.
            finish();
        });
    }

    private void startCrop(Uri uri) {
        // A millisecond timestamp prefix gives each crop its own output file under getCacheDir().
        String destinationFileName = System.currentTimeMillis() + "_result.jpg";
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), destinationFileName)));
        // The initial crop frame matches the source image's aspect ratio, and free-style cropping
        // below lets the user resize it.
        uCrop.useSourceImageAspectRatio();
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // JPEG output at quality 80 on the 0 to 100 scale.
        options.setCompressionQuality(80);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(true);
        // NONE for all three tabs turns off gesture scaling and rotation in the crop view, so
        // rotation happens only through toRotate.
        options.setAllowedGestures(UCropActivity.NONE, UCropActivity.NONE, UCropActivity.NONE);
        uCrop.withOptions(options);
        setupFragment(uCrop);
    }

    public void setupFragment(UCrop uCrop) {
        // The fragment is built from the extras of the Intent uCrop would send to its own
        // activity, so the source, destination and options set above carry over.
        fragment = uCrop.getFragment(uCrop.getIntent(this).getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragment, UCropFragment.TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void loadingProgress(boolean showLoader) {
    }

    @Override
    public void onCropFinish(UCropFragment.UCropResult result) {
        // If the callback is already cleared, there is no one to notify, so the screen just
        // closes.
        if (callback == null) {
            finish();
            return;
        }
        // On RESULT_ERROR the EXTRA_ERROR value is cast to Throwable, and its message, or the text
        // "null", is reported.
        if (result.mResultCode == UCrop.RESULT_ERROR) {
            Intent intent = result.mResultData;
            Serializable error = intent.getSerializableExtra(UCrop.EXTRA_ERROR);

            String msg = ((Throwable)error).getMessage();
            callback.onFailed( ""+msg);
            finish();
            return;
        }
        Intent intent = result.mResultData;
        // getOutput reads the saved file's Uri from the result Intent; a null Uri is reported as
        // empty data.
        final Uri resultUri = UCrop.getOutput(intent);
        if (resultUri == null) {
            callback.onFailed("数据为空");
            finish();
            return;
        }
        // Success is reported before finish, and the callback is cleared afterwards in onDestroy.
        callback.success(resultUri);
        finish();
    }


    private void toRotate() {
        if (fragment == null) return;
        try {
            // rotateByAngle is not public in UCropFragment, so it is called via reflection
            Class clz = fragment.getClass();
            Method method = clz.getDeclaredMethod("rotateByAngle", Integer.TYPE);
            method.setAccessible(true);
            // Each tap rotates the image by a further 90 degrees. A reflection failure is only
            // printed, and the image stays as it is.
            method.invoke(fragment, 90);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void releaseCallback() {
        callback = null;
    }


    @Override
    protected void onDestroy() {
        // Clears only when finishing, so a screen recreated after a configuration change keeps the
        // pending caller.
        if (isFinishing()) releaseCallback();
        super.onDestroy();
    }
}
