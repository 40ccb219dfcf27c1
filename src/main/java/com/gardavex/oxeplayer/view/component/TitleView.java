/*
 * Builds the player's top bar from oxe_title_view and routes its clicks. Back either leaves full
 * screen or reports an action, the cast button opens a device panel filled from an OxDlnaManager
 * search, and the more menu cycles the loop and scale settings, which go to listeners or to the
 * attached ControlWrapper. The controller drives the bar through the IControlComponent callbacks,
 * which show, animate or hide it. A tiny-window mode swaps the bar for a separate close/back strip
 * and freezes those callbacks. Flags set by the page (landscape, forced orientation, tiny) decide
 * how back behaves and whether visibility changes apply.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.ox.player.exo.player.User;
import com.ox.widget.SmartImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IControlComponent;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.util.PlayerUtils;

/**
 * Title bar: back, title, cast button with the device list, "more" menu (loop, scale type), the
 * viewer and time labels, and the close/back buttons of the tiny window.
 */
public class TitleView extends FrameLayout implements IControlComponent {
    /**
     * Parallel to SCALE_NAMES: index i of each array is the same mode, and indexOfScale relies on
     * that pairing. A click steps default, fill, crop, then back to default.
     */
    private static final int[] SCALE_TYPES = {VideoView.SCREEN_SCALE_DEFAULT, VideoView.SCREEN_SCALE_MATCH_PARENT,
            VideoView.SCREEN_SCALE_CENTER_CROP};
    private static final int[] SCALE_NAMES = {R.string.oxe_scale_default, R.string.oxe_scale_fill, R.string.oxe_scale_crop};

    /**
     * Set by attach and null until the controller attaches, so every use checks for it.
     */
    private ControlWrapper mControlWrapper;
    private final View mBar;
    private final TextView mTitle;
    private final View mBack;
    private final View mCast;
    private final View mMore;
    private final View mMoreMenu;
    private final TextView mLoop;
    private final TextView mScale;
    private final View mDevicePanel;
    private final TextView mDeviceState;
    private final ArrayAdapter<String> mDeviceNames;
    /**
     * Kept in the same order as the names in mDeviceNames, so a list position picks the matching
     * Device.
     */
    private final List<Device> mDevices = new ArrayList<>();
    private final View mUsers;
    private final SmartImageView mMineAvatar;
    private final TextView mMineName;
    private final LinearLayout mUserList;
    private final TextView mTime;
    private final TextView mKll;
    private final View mTinyBar;
    /**
     * Set through toggleFullScreen(boolean). When true, back never leaves full screen and the
     * press is reported instead.
     */
    private boolean mLandscape;
    private boolean mForceDeviceOrientation;
    /**
     * True between enterTinyWindow and exitTinyWindow; while set, onVisibilityChanged leaves the
     * bar alone.
     */
    private boolean mTiny;
    private boolean mIsLoop;
    private int mScaleType;
    private OnSkipListener mOnSkipListener;
    private LoopListener mLoopListener;
    private DlnaListener mDlnaListener;
    private OnActionListener mOnActionListener;

    public TitleView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.oxe_title_view, this, true);
        mBar = findViewById(R.id.oxe_title_bar);
        mTitle = findViewById(R.id.oxe_title);
        mBack = findViewById(R.id.oxe_back);
        mCast = findViewById(R.id.oxe_cast);
        mMore = findViewById(R.id.oxe_more);
        mMoreMenu = findViewById(R.id.oxe_more_menu);
        mLoop = findViewById(R.id.oxe_loop);
        mScale = findViewById(R.id.oxe_scale);
        mDevicePanel = findViewById(R.id.oxe_device_panel);
        mDeviceState = findViewById(R.id.oxe_device_state);
        mUsers = findViewById(R.id.oxe_users);
        mMineAvatar = findViewById(R.id.oxe_mine_avatar);
        mMineName = findViewById(R.id.oxe_mine_name);
        mUserList = findViewById(R.id.oxe_user_list);
        mTime = findViewById(R.id.oxe_time);
        mKll = findViewById(R.id.oxe_kll);
        mTinyBar = findViewById(R.id.oxe_tiny_bar);
        // The adapter holds only friendly names; the Device objects live in mDevices.
        mDeviceNames = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView deviceList = findViewById(R.id.oxe_device_list);
        deviceList.setAdapter(mDeviceNames);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a device makes it the manager's current device, closes the panel and
                // then hands the device to the listener.
                Device device = mDevices.get(position);
                OxDlnaManager.getInstance().setmCurDevice(device);
                mDevicePanel.setVisibility(GONE);
                if (mDlnaListener != null) {
                    mDlnaListener.onClick(device);
                }
            }
        });
        // One listener serves all seven buttons. The first five are matched by reference and the
        // tiny-window buttons by id, since no fields hold them.
        OnClickListener clicks = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == mBack) {
                    back();
                } else if (v == mCast) {
                    showDlnaView();
                } else if (v == mMore) {
                    mMoreMenu.setVisibility(mMoreMenu.getVisibility() == VISIBLE ? GONE : VISIBLE);
                } else if (v == mLoop) {
                    // The state flips first, so the listener receives the new value.
                    setLoopState(!mIsLoop);
                    if (mLoopListener != null) {
                        mLoopListener.onClick(mIsLoop);
                    }
                } else if (v == mScale) {
                    // Example: with fill set, indexOfScale gives 1, so the next type is index 2
                    // (crop); from crop, (2 + 1) % 3 wraps to default. The label always changes,
                    // but the player changes only if a ControlWrapper is attached.
                    setScreenType(SCALE_TYPES[(indexOfScale() + 1) % SCALE_TYPES.length]);
                    if (mControlWrapper != null) {
                        mControlWrapper.setScreenScaleType(mScaleType);
                    }
                } else if (v.getId() == R.id.oxe_tiny_close) {
                    if (mOnSkipListener != null) {
                        mOnSkipListener.onCloseClick();
                    }
                } else if (v.getId() == R.id.oxe_tiny_back && mOnSkipListener != null) {
                    mOnSkipListener.onSkipClick();
                }
            }
        };
        for (View v : new View[]{mBack, mCast, mMore, mLoop, mScale,
                findViewById(R.id.oxe_tiny_close), findViewById(R.id.oxe_tiny_back)}) {
            v.setOnClickListener(clicks);
        }
        // Starts with the loop off and the default scale so both labels have text before any
        // click.
        setLoopState(false);
        setScreenType(VideoView.SCREEN_SCALE_DEFAULT);
    }

    /** Back leaves full screen, unless the page itself is landscape; otherwise it is code 0. */
    private void back() {
        // Full screen is left only while attached, in full screen and not on a landscape page; in
        // every other case the press is passed on as an action.
        if (mControlWrapper != null && mControlWrapper.isFullScreen() && !mLandscape) {
            // With forced device orientation, the toggle is given the activity found from the
            // context, the same call VodControlView uses when it rotates.
            if (mForceDeviceOrientation) {
                mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext()));
            } else {
                mControlWrapper.toggleFullScreen();
            }
        } else if (mOnActionListener != null) {
            try {
                // The action carries a text and code 0. A JSONException here is dropped, and the
                // listener is then not called.
                JSONObject obj = new JSONObject();
                obj.put("text", "返回按钮点击");
                obj.put("code", 0);
                mOnActionListener.onClick(obj);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Returns the position of mScaleType in SCALE_TYPES, or 0 when it is not one of them, so an
     * unknown type is labelled as the default.
     */
    private int indexOfScale() {
        for (int i = 0; i < SCALE_TYPES.length; i++) {
            if (SCALE_TYPES[i] == mScaleType) {
                return i;
            }
        }
        return 0;
    }

    /** Only records that the page is landscape; the player's full screen is left as it is. */
    public void toggleFullScreen(boolean landscape) {
        // Only stored; back() reads it.
        mLandscape = landscape;
    }

    public void setForceDeviceOrientation(boolean forceDeviceOrientation) {
        mForceDeviceOrientation = forceDeviceOrientation;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setLoopState(boolean isLoop) {
        mIsLoop = isLoop;
        mLoop.setText(isLoop ? R.string.oxe_loop_on : R.string.oxe_loop_off);
    }

    public void setScreenType(int type) {
        mScaleType = type;
        // Must run after mScaleType is set, since indexOfScale reads it to pick the label.
        mScale.setText(SCALE_NAMES[indexOfScale()]);
    }

    /** Cast and more buttons: each shown when its option is given and its "full" is not false. */
    public void showShotDlna(JSONObject showDlna, JSONObject showMore) {
        // optBoolean defaults to true, so an option object without "full" still shows the button;
        // a null object hides it.
        mCast.setVisibility(showDlna != null && showDlna.optBoolean("full", true) ? VISIBLE : GONE);
        mMore.setVisibility(showMore != null && showMore.optBoolean("full", true) ? VISIBLE : GONE);
    }

    public void showBack(boolean show) {
        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift.
        mBack.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /** Opens the device list and searches for renderers; a pick goes to the DlnaListener. */
    public void showDlnaView() {
        // The more menu and the device panel are never open together. The panel opens in the
        // searching state until results arrive.
        mMoreMenu.setVisibility(GONE);
        mDevicePanel.setVisibility(VISIBLE);
        mDeviceState.setText(R.string.oxe_dlna_searching);
        final OxDlnaManager dlna = OxDlnaManager.getInstance();
        // Each call installs a new listener on the shared manager, so results reach the panel of
        // the latest call.
        dlna.setDeviceChangeListener(new OxDlnaManager.DeviceChangeListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished() {
                // The old results are dropped and both lists are rebuilt together, which keeps the
                // positions in mDevices and mDeviceNames aligned.
                mDevices.clear();
                mDevices.addAll(dlna.getmMultiData());
                mDeviceNames.clear();
                for (Device device : mDevices) {
                    mDeviceNames.add(device.getFriendlyName());
                }
                // Example: a search that finds no renderers shows the none message; one or more
                // shows the pick prompt.
                mDeviceState.setText(mDevices.isEmpty() ? R.string.oxe_dlna_none : R.string.oxe_dlna_pick);
            }
        });
        dlna.startSearch(null);
    }

    public void hideMoreMenu() {
        mMoreMenu.setVisibility(GONE);
        mDevicePanel.setVisibility(GONE);
    }

    public void showUserLabel() {
        mUsers.setVisibility(VISIBLE);
    }

    public void hideUserLabel() {
        mUsers.setVisibility(GONE);
    }

    public void addUser(User user) {
        // Each row is tagged with the user's id. The default avatar shows until setGifImage loads
        // the user's picture.
        LinearLayout item = new LinearLayout(getContext());
        item.setGravity(android.view.Gravity.CENTER_VERTICAL);
        item.setTag(user.getUserId());
        SmartImageView avatar = new SmartImageView(getContext());
        avatar.setImageResource(R.drawable.oxe_avatar);
        avatar.setGifImage(user.getAvatar());
        // Uses the layout width of the viewer's own avatar for both sides, so every row's avatar
        // matches it.
        int size = mMineAvatar.getLayoutParams().width;
        item.addView(avatar, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(getContext());
        name.setTextColor(mMineName.getCurrentTextColor());
        name.setText(user.getName());
        item.addView(name);
        mUserList.addView(item);
    }

    public void updateUsers(List<User> users) {
        // Replaces the whole list: the rows are removed first, then re-added in the list's order.
        mUserList.removeAllViews();
        for (User user : users) {
            addUser(user);
        }
    }

    /** The viewer's own avatar and name, in the order OxePlayer passes them. */
    public void updateMine(String avatar, String name) {
        mMineAvatar.setGifImage(avatar);
        mMineName.setText(name);
    }

    public void showTime() {
        mTime.setVisibility(VISIBLE);
        mKll.setVisibility(VISIBLE);
    }

    public void updateTime(String time) {
        mTime.setText(time);
    }

    public void updateKLL(String kll) {
        mKll.setText(kll);
    }

    public void enterTinyWindow() {
        // The regular bar and any open menu or device panel are hidden while the tiny strip shows.
        mTiny = true;
        mBar.setVisibility(GONE);
        hideMoreMenu();
        mTinyBar.setVisibility(VISIBLE);
    }

    public void exitTinyWindow() {
        mTiny = false;
        mTinyBar.setVisibility(GONE);
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        // In tiny-window mode the controller's show and hide calls are ignored, so the normal bar
        // stays hidden.
        if (mTiny) {
            return;
        }
        mBar.setVisibility(isVisible ? VISIBLE : GONE);
        if (anim != null) {
            mBar.startAnimation(anim);
        }
        // Hiding the bar also closes the more menu, so it is not open when the bar comes back; the
        // device panel is not touched here.
        if (!isVisible) {
            mMoreMenu.setVisibility(GONE);
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        // Locking hides the bar. Unlocking does not show it again; that waits for the next
        // visibility change.
        if (isLocked) {
            mBar.setVisibility(GONE);
        }
    }

    public void setOnSkipListener(OnSkipListener listener) {
        mOnSkipListener = listener;
    }

    public void setLoopListener(LoopListener listener) {
        mLoopListener = listener;
    }

    public void setListener(DlnaListener listener) {
        mDlnaListener = listener;
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    public interface OnSkipListener {
        void onCloseClick();

        void onSkipClick();
    }

    public interface LoopListener {
        void onClick(boolean isLoop);
    }

    public interface DlnaListener {
        void onClick(Device device);
    }

    public interface OnActionListener {
        void onClick(JSONObject obj);
    }
}
