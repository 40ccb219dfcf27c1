/*
 * Shows a narrow panel on the right with no dimming and four speed choices, and sends the tapped
 * one to the listener as a string with an x suffix. get() stores the height and offsets in the
 * arguments, and onCreateView styles the status bar and wires the taps. onStart reads the
 * arguments and then positions the window, and that order matters because setLocation uses height
 * and top.
 */
package com.ixvera.uni_plugin_video.plugin;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvera.uni_plugin_video.R;

public class SpeedDialog extends DialogFragment {
    int height, top, bottom;

    /**
     * Use this factory, since onStart reads all three values back from the bundle it sets.
     */
    public static SpeedDialog get(int height, int top, int bottom) {
        SpeedDialog dialog = new SpeedDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("height", height);
        bundle.putInt("top", top);
        bundle.putInt("bottom", bottom);
        dialog.setArguments(bundle);
        return dialog;
    }

    boolean isHorizontal = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.speed_dialog, container);
        initStatusBar(getDialog().getWindow());
        initView(root);
        return root;
    }

    TextView mTv1, mTv2, mTv3, mTv4;

    private void initView(View root) {
        mTv1 = root.findViewById(R.id.tv_1);
        mTv2 = root.findViewById(R.id.tv_2);
        mTv3 = root.findViewById(R.id.tv_3);
        mTv4 = root.findViewById(R.id.tv_4);
        // No option is highlighted, and a tap made before a listener is set is ignored.
        mTv1.setOnClickListener(view -> {
            if(null==chooseListener){return;}
            chooseListener.choosed("0.5x");
        });
        mTv2.setOnClickListener(view -> {
            if(null==chooseListener){return;}
            chooseListener.choosed("1x");
        });
        mTv3.setOnClickListener(view -> {
            if(null==chooseListener){return;}
            chooseListener.choosed("1.5x");
        });
        mTv4.setOnClickListener(view -> {
            if(null==chooseListener){return;}
            chooseListener.choosed("2x");
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // These must be read before setLocation below, which sizes the window from height and top;
        // until then the fields stay 0.
        height = getArguments().getInt("height");
        top = getArguments().getInt("top");
        bottom = getArguments().getInt("bottom");
        setLocation(getDialog().getWindow());
    }

    private void initStatusBar(Window window) {
        if (window == null || getContext() == null) {
            return;
        }
        // From Lollipop on, the status bar is made fully transparent with dark icons. On KitKat
        // only the translucent flag is available, and older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void setLocation(Window window) {
        if (window == null || getContext() == null) {
            return;
        }

        WindowManager.LayoutParams p = window.getAttributes();
        // The panel is a fifth of the activity's width, so a 1080 px decor gives 216 px, with the
        // passed height and nothing dimmed behind it.
        p.width = getActivity().getWindow().getDecorView().getWidth() / 5;
        p.height = height;
        p.dimAmount = 0.0f;
        // top is in pixels, so it goes to y (verticalMargin would read it as a fraction of the
        // screen height).
        p.y = top;
        window.setGravity(Gravity.RIGHT);
        window.setAttributes(p);
    }

    /**
     * This is read on each tap, so setting it after the dialog is shown still takes effect.
     */
    ISpeedChooseListener chooseListener;
    public void setChooseListener(ISpeedChooseListener chooseListener){
        this.chooseListener = chooseListener;
    }

    public interface ISpeedChooseListener{
        void choosed(String speed);
    }
}
