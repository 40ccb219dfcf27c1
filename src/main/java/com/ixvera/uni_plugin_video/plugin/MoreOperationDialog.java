/*
 * Shows a side panel for playback speed, volume and screen brightness. get() puts the starting
 * speed, volume max and volume into the arguments. initView reads those arguments, highlights the
 * matching speed and wires the controls, and onStart pins the window to the right edge. Speed taps
 * and volume changes go out through the two listener interfaces, while brightness is written
 * straight to the host activity's window.
 */
package com.ixvera.uni_plugin_video.plugin;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvera.uni_plugin_video.R;

import java.math.BigDecimal;

public class MoreOperationDialog extends DialogFragment {
    float speedValue;
    int max;
    int volumeValue;

    TextView mTvSpeed1, mTvSpeed2, mTvSpeed3, mTvSpeed4;

    SeekBar mVoiceSeek, mBrightSeek;

    /**
     * Build the dialog here, since initView reads all three values back from this bundle; for
     * example get(1.5f, 15, 7) highlights the 1.5 option and puts the volume bar at 7 of 15.
     */
    public static MoreOperationDialog get(float speedValue, int max, int volumeValue){
        MoreOperationDialog dialog = new MoreOperationDialog();
        Bundle bundle = new Bundle();
        bundle.putFloat("speed", speedValue);
        bundle.putInt("max", max);
        bundle.putInt("volume", volumeValue);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NormalDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_more_operation, container);
        // The dialog already exists when onCreateView runs, so its window can be styled before the
        // view is returned.
        initStatusBar(getDialog().getWindow());
        initView(root);
        return root;
    }

    private void initView(View root){
        speedValue = getArguments().getFloat("speed");
        max = getArguments().getInt("max");
        volumeValue = getArguments().getInt("volume");
        mVoiceSeek = root.findViewById(R.id.seek_voice);
        mBrightSeek = root.findViewById(R.id.seek_light);
        mTvSpeed1 = root.findViewById(R.id.tv_speed_1);
        mTvSpeed2 = root.findViewById(R.id.tv_speed_2);
        mTvSpeed3 = root.findViewById(R.id.tv_speed_3);
        mTvSpeed4 = root.findViewById(R.id.tv_speed_4);
        // The passed speed is highlighted first.
        mTvSpeed1.setSelected(speedValue == 1.0f);
        // Exact float equality works because 1.0, 1.25, 1.5 and 2.0 are exactly representable; a
        // speed such as 0.5f matches none, so no option starts highlighted.
        mTvSpeed2.setSelected(speedValue == 1.25f);
        mTvSpeed3.setSelected(speedValue == 1.5f);
        mTvSpeed4.setSelected(speedValue == 2.0f);
        // With no listener set the tap is ignored and the highlight is left unchanged, so after
        // the passed speed the highlight only ever follows a speed that was reported.
        mTvSpeed1.setOnClickListener(view -> {
            if(null==chooseListener){return;}
            // Speeds go out as plain strings with no x suffix, unlike the strings SpeedDialog
            // sends.
            chooseListener.choosed("1.0");
            mTvSpeed1.setSelected(true);
            mTvSpeed2.setSelected(false);
            mTvSpeed3.setSelected(false);
            mTvSpeed4.setSelected(false);
        });
        mTvSpeed2.setOnClickListener(view -> {
            if(null==chooseListener){return;}
            mTvSpeed2.setSelected(true);
            mTvSpeed1.setSelected(false);
            mTvSpeed3.setSelected(false);
            mTvSpeed4.setSelected(false);
            chooseListener.choosed("1.25");
        });
        mTvSpeed3.setOnClickListener(view -> {
            if(null==chooseListener){return;}
            chooseListener.choosed("1.5");
            mTvSpeed3.setSelected(true);
            mTvSpeed2.setSelected(false);
            mTvSpeed1.setSelected(false);
            mTvSpeed4.setSelected(false);
        });
        mTvSpeed4.setOnClickListener(view -> {
            if(null==chooseListener){return;}
            chooseListener.choosed("2.0");
            mTvSpeed4.setSelected(true);
            mTvSpeed3.setSelected(false);
            mTvSpeed2.setSelected(false);
            mTvSpeed1.setSelected(false);
        });
        // Brightness comes from the activity window rather than the system setting, so the bar
        // starts from whatever this screen last set.
        float p = getActivity().getWindow().getAttributes().screenBrightness;
        // A non-positive value means the window does not override brightness; start in the middle
        if (p <= 0) {
            p = 0.5f;
        } else if (p < 0.01f) {
            p = 0.01f;
        }
        int progress = (int) (p * 100);
        // The max must come before the progress, because SeekBar clamps progress to its current
        // max, which defaults to 100; volume 120 of 150 would otherwise start at 100.
        mVoiceSeek.setMax(max);
        mVoiceSeek.setProgress(volumeValue);
        mBrightSeek.setProgress(progress);
        // Both listeners are attached after the initial setProgress calls, so opening the dialog
        // neither reports the volume nor rewrites the brightness.
        mBrightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress becomes a 0 to 1 fraction, so 37 gives 0.37; an integer divided by 100
                // always ends in a finite decimal, so this exact BigDecimal division cannot throw.
                float brightness = new BigDecimal(i).divide(new BigDecimal(100)).floatValue();
                Log.i("bright:", brightness+"");
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.screenBrightness = brightness;
                // The brightness bar keeps its default max of 100, so only the lower bound bites:
                // progress 0 becomes 0.01.
                if (lp.screenBrightness > 1) {
                    lp.screenBrightness = 1;
                } else if (lp.screenBrightness < 0.01f) {
                    lp.screenBrightness = 0.01f;
                }
                // The brightness only takes effect once the attributes are set back on the window.
                getActivity().getWindow().setAttributes(lp);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mVoiceSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // This fires for drags and for programmatic changes alike, passing the bar
                // position in the 0 to max range.
                if(null==voiceChangeListener){return;}
                voiceChangeListener.onValueChanged(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs each time the dialog starts, so the panel width follows the activity's current
        // decor width.
        setLocation(getDialog().getWindow());
    }

    private void initStatusBar(Window window) {
        if (window == null || getContext() == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Content is laid out under the status bar with dark icons, and the transparent color set
        // below lets the panel show through.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private void setLocation(Window window) {
        if (window == null || getContext() == null) {
            return;
        }
        WindowManager.LayoutParams p = window.getAttributes();
        // The panel takes a third of the width at full height: a 1920 px decor gives 640 px, and
        // the content beside it is dimmed by 0.3.
        p.width = getActivity().getWindow().getDecorView().getWidth() / 3;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        p.dimAmount = 0.3f;
        window.setGravity(Gravity.RIGHT);
        window.setAttributes(p);
    }

    /**
     * This is read on each tap, so it can be set before or after showing; until it is set, speed
     * taps are ignored.
     */
    ISpeedChooseListener chooseListener;
    public void setChooseListener(ISpeedChooseListener chooseListener){
        this.chooseListener = chooseListener;
    }

    public interface ISpeedChooseListener{
        void choosed(String speed);
    }

    IOnVoiceChangeListener voiceChangeListener;
    public void setVoiceChangeListener(IOnVoiceChangeListener voiceChangeListener){
        this.voiceChangeListener = voiceChangeListener;
    }
    public interface IOnVoiceChangeListener{
        void onValueChanged(int value);
    }

}
