// Stands in for uCrop's UCropFragment (not served): shows the picture, turns it by 90° steps and saves it
// to the output Uri with the options' format and quality; no crop frame or gestures.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the input picture and keeps a turn angle; cropAndSaveImage re-decodes, turns and
 * compresses the whole picture to the output Uri on a worker thread, then posts the result to the
 * main thread. Unlike uCrop's UCropFragment, nothing is cropped and there is no crop frame or
 * gesture view.
 */
public class UCropFragment extends Fragment {
    public static final String TAG = "UCropFragment";

    private UCropFragmentCallback callback;
    private ImageView mImageView;
    private Bitmap mPreview;
    private int mAngle;

    public static UCropFragment newInstance(Bundle uCrop) {
        UCropFragment fragment = new UCropFragment();
        fragment.setArguments(uCrop);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        callback = (UCropFragmentCallback) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mImageView = new ImageView(inflater.getContext());
        try {
            mPreview = decode(requireContext().getContentResolver(), requireArguments());
            mImageView.setImageBitmap(mPreview);
        } catch (Exception e) {
            // Left empty: cropAndSaveImage reports the same failure.
        }
        return mImageView;
    }

    private void rotateByAngle(int angle) {
        mAngle = (mAngle + angle) % 360;
        if (mPreview != null) {
            mPreview = rotate(mPreview, angle);
            mImageView.setImageBitmap(mPreview);
        }
    }

    public void cropAndSaveImage() {
        callback.loadingProgress(true);
        final ContentResolver resolver = requireContext().getContentResolver();
        final Bundle args = requireArguments();
        final int angle = mAngle;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Uri output = args.getParcelable(UCrop.EXTRA_OUTPUT_URI);
            UCropResult result;
            try {
                Bitmap bitmap = rotate(decode(resolver, args), angle);
                try (OutputStream out = resolver.openOutputStream(output)) {
                    bitmap.compress(Bitmap.CompressFormat.valueOf(args.getString(
                            UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME, "JPEG")),
                            args.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90), out);
                }
                // The result carries only the output Uri, without the crop size, offset and
                // aspect-ratio extras that uCrop adds.
                result = new UCropResult(Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
            } catch (Exception e) {
                result = new UCropResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
            }
            final UCropResult finalResult = result;
            main.post(() -> {
                callback.onCropFinish(finalResult);
                callback.loadingProgress(false);
            });
        }, TAG).start();
    }

    private static Bitmap decode(ContentResolver resolver, Bundle args) throws IOException {
        Uri input = args.getParcelable(UCrop.EXTRA_INPUT_URI);
        try (InputStream in = resolver.openInputStream(input)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + input);
            }
            return bitmap;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int angle) {
        if (angle == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static class UCropResult {
        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent data) {
            mResultCode = resultCode;
            mResultData = data;
        }
    }
}
