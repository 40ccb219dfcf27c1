/*
 * Shows uCrop's UCropFragment to crop the image Uri passed in the Intent, with this screen's own
 * buttons. Confirm calls cropAndSaveImage, rotate turns the image 90 degrees by reflection, and
 * reset closes the screen. The cropped output, or an error, arrives in onCropFinish. It reports to
 * the static callback set by startCropActivity and then finishes the screen. onDestroy clears that
 * callback when the screen finishes, which limits the process to one pending crop.
 */
package com.ba.imageclip.ui;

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

import com.ba.imageclip.R;
import com.ba.imageclip.callback.IResultCallback;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallback;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CropPicActivity extends AppCompatActivity implements UCropFragmentCallback {

    /**
     * Either restored by its tag after recreation or created in setupFragment; the click handlers
     * check it for null because it is unset until one of those runs.
     */
    UCropFragment fragment;
    /**
     * Intent extra name under which the source Uri travels.
     */
    private static final String KEY = "key";
    private Uri uri;
    /**
     * Static so the launcher can hand it over without the Intent; only one crop screen can report
     * at a time, and onDestroy clears it once the screen finishes (not when it is recreated).
     */
    public static IResultCallback callback;
    ImageView mIvOk;
    TextView mTvReset;
    LinearLayout mLLRotate;

    /**
     * The callback is stored before startActivity, so it is in place by onCreate. Calling this
     * again before the first crop reports replaces the earlier callback.
     */
    public static void startCropActivity(Context context, Uri uri, IResultCallback iResultCallback) {
        Intent intent = new Intent(context, CropPicActivity.class);
        intent.putExtra(KEY, uri);
        CropPicActivity.callback = iResultCallback;
        context.startActivity(intent);
    }

    private void initView() {
        mIvOk = findViewById(R.id.iv_ok);
        mTvReset = findViewById(R.id.tv_reset);
        mLLRotate = findViewById(R.id.ll_rotate);
        mIvOk.setOnClickListener(v -> {
            if (fragment != null) {
                fragment.cropAndSaveImage();
            }
        });
        mLLRotate.setOnClickListener(v -> {
            if (fragment != null) {
                toRotate();
            }
        });
        // Finishing here reports nothing to the callback; onDestroy then clears it.
        mTvReset.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, which is why it precedes the
        // layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop_pic);
        Intent intent = getIntent();
        uri = intent.getParcelableExtra(KEY);
        // With no Uri extra, neither the buttons nor the crop fragment are set up.
        if (uri != null) {
            Log.e("onCreate", "" + uri.toString());
            if (uri == null) {
                if (callback != null) {
                    callback.onFailed("未获取到图片");
                }
            } else {
                initView();
                // A screen recreated from saved state already holds the restored crop fragment.
                fragment = (UCropFragment) getSupportFragmentManager().findFragmentByTag(UCropFragment.TAG);
                if (fragment == null) {
                    startCrop(uri);
                }
            }
        }

    }

    /**
     * Writes the result to the app's external files directory under the current time in
     * milliseconds plus "crop_result.jpg", for example 123crop_result.jpg at time 123, so each
     * crop gets its own file.
     */
    private void startCrop(Uri uri) {
        File externalFilesDir = getExternalFilesDir(null);
        UCrop uCrop = UCrop.of(
                uri,
                Uri.fromFile(new File(externalFilesDir, System.currentTimeMillis() + "crop_result.jpg")));
        // Starts from the source image's proportions; free-style cropping below still lets the
        // user drag the frame to any shape.
        uCrop.useSourceImageAspectRatio();

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);

        // JPEG quality on the 0 to 100 scale.
        options.setCompressionQuality(80);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(true);

        //修改可允许的滑动手势
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.NONE);
        // The uCrop arguments taken from the options above end up in the Intent extras that
        // setupFragment reads.
        uCrop.withOptions(options);

        setupFragment(uCrop);
    }

    /**
     * Builds the fragment from the extras uCrop would put in its own Intent. It adds the fragment
     * under UCropFragment.TAG so onCreate can find it after recreation. commitAllowingStateLoss
     * lets the commit go through even after state has been saved.
     */
    public void setupFragment(UCrop uCrop) {
        fragment = uCrop.getFragment(uCrop.getIntent(this).getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, UCropFragment.TAG)
                .commitAllowingStateLoss();
    }


    /**
     * No loader is shown while uCrop works.
     */
    @Override
    public void loadingProgress(boolean showLoader) {

    }

    @Override
    public void onCropFinish(UCropFragment.UCropResult result) {
        if (callback == null) {
            finish();
            return;
        }
        if (result.mResultCode == UCrop.RESULT_ERROR) {
            Throwable throwable = (Throwable) result.mResultData.getSerializableExtra(UCrop.EXTRA_ERROR);
            String message = throwable.getMessage();
            // Concatenating with an empty string means a Throwable without a message is reported
            // as the text "null".
            callback.onFailed("" + message);
            finish();
        } else {
            Uri output = UCrop.getOutput(result.mResultData);
            if (output == null) {
                callback.onFailed("数据为空");
                finish();
            } else {
                callback.success(output);
                finish();
            }
        }

    }

    /**
     * Calls the fragment's rotateByAngle with 90 on each tap. getDeclaredMethod looks only at
     * methods declared on the runtime class itself, not on its superclasses. Lookup or invocation
     * errors are only printed, so a failed tap leaves the image as it was.
     */
    private void toRotate() {
        if (fragment != null) {
            Class<? extends UCropFragment> clz = fragment.getClass();
            Method rotateByAngle = null;
            try {
                rotateByAngle = clz.getDeclaredMethod("rotateByAngle", Integer.TYPE);
                rotateByAngle.setAccessible(true);
                rotateByAngle.invoke(fragment, 90);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }


        }
    }

    private void releaseCallback() {
        CropPicActivity.callback = null;
    }

    @Override
    protected void onDestroy() {
        // isFinishing separates the final destroy from a recreation after a configuration change,
        // which must keep the callback.
        if (isFinishing()) releaseCallback();
        super.onDestroy();
    }
}
