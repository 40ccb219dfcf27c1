/*
 * Builds the standard overlay for the video player and turns player events into JSON messages for
 * one action listener. Call addDefaultControlComponent before use: it stores the listener and the
 * video model, configures the title, bottom, prepare, gesture and cast views from an options
 * object, and registers them. After that the player's state callbacks toggle the lock, screenshot,
 * play, replay, loading and error views, and each change is reported as a JSONObject with a
 * numeric "code". A long press plays at double speed until the finger lifts. The lock and
 * screenshot icons can load from assets or from an http(s) address.
 */
package com.gardavex.oxeplayer.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.gardavex.oxeplayer.util.AssetUtil;
import com.gardavex.oxeplayer.util.HttpTask;
import com.gardavex.oxeplayer.util.HttpsTask;
import com.gardavex.oxeplayer.util.ImageSaveTask;
import com.gardavex.oxeplayer.view.component.BottomView;
import com.gardavex.oxeplayer.view.component.DlnaControlView;
import com.gardavex.oxeplayer.view.component.GestureView;
import com.gardavex.oxeplayer.view.component.LiveControlView;
import com.gardavex.oxeplayer.view.component.PrepareView;
import com.gardavex.oxeplayer.view.component.TitleView;
import com.ox.player.exo.GestureVideoController;
import com.ox.player.exo.player.L;
import com.ox.player.exo.player.PlayerUtils;
import com.ox.player.exo.player.VideoInfoModel;
import com.ox.player.exo.player.VideoView;
import com.ox.widget.SmartImageView;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gesture-driven controller that extends the base controller and handles clicks for the lock,
 * screenshot, play, retry and replay buttons itself.
 */
public class StandardVideoController extends GestureVideoController implements View.OnClickListener {

    private SmartImageView mLockButton;
    private SmartImageView mShotButton;

    private ProgressBar mLoadingProgress;
    private SmartImageView replayBtn;

    /**
     * Shown on STATE_ERROR and hidden again on STATE_IDLE or when its status button starts a
     * retry.
     */
    private LinearLayout errorLayout;
    private ImageView iv_play;
    private ImageView shotImage;
    private TextView errorText;

    private TitleView mTitleView;
    private BottomView mBottomView;

    /**
     * Created in initView, so showDlnaControlView and dlnaStop can use it even before
     * addDefaultControlComponent runs.
     */
    private DlnaControlView dlnaView;
    /**
     * Receives every JSON event this controller emits; may be null, and each send checks for that.
     */
    private VideoView.OnActionListener listener;
    /**
     * Source of vid, uid and url in outgoing events; set by addDefaultControlComponent and null
     * before then.
     */
    private VideoInfoModel bean;

    /**
     * 遮盖层，是否开启截图功能
     */
    private boolean showShot;

    /**
     * 遮盖层，是否开启锁屏功能
     */
    private boolean showLock;

    public StandardVideoController(Context context) {
        this(context, null);
    }

    public StandardVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StandardVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Badge shown only while a long press holds playback at double speed.
     */
    private LinearLayout speed_layout;
    public TextView speed_text;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_standard_controller;
    }

    @Override
    protected void initView() {
        super.initView();
        iv_play = findViewById(R.id.iv_play);
        mLockButton = findViewById(R.id.lock);
        mShotButton = findViewById(R.id.iv_shot);
        shotImage = findViewById(R.id.snapshot_image);
        mLockButton.setOnClickListener(this);
        mShotButton.setOnClickListener(this);
        mLoadingProgress = findViewById(R.id.loading);
        replayBtn = findViewById(R.id.iv_replay);
        replayBtn.setOnClickListener(this);
        errorLayout = findViewById(R.id.error_view);
        errorText = findViewById(R.id.message);
        findViewById(R.id.status_btn).setOnClickListener(this);
        iv_play.setOnClickListener(this);
        // Built here rather than in addDefaultControlComponent, so the cast view exists as soon as
        // the layout is inflated.
        dlnaView = new DlnaControlView(getContext());
        speed_layout = findViewById(R.id.speed_layout);
        speed_text = findViewById(R.id.speed_text);
    }

    /**
     * Starts the temporary double-speed mode. It sets isLongPress so that onTouchEvent knows to
     * restore the normal rate when the finger lifts.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        isLongPress = true;
        speed_layout.setVisibility(VISIBLE);
        mControlWrapper.setSpeed(2.0f);
        speed_text.setText("2X" + "倍速中");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Both UP and CANCEL end the boost, so an interrupted gesture cannot leave playback at 2x.
        // The rate goes back to the stored speed field, not to 1.0.
        if ((action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL)) {
            if (isLongPress) {
                speed_layout.setVisibility(INVISIBLE);
                mControlWrapper.setSpeed(speed);
                isLongPress = false;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Rate to restore after a long press. setSpeed only records it; for example, after
     * setSpeed(1.5f) a long press plays at 2.0 and release returns to 1.5.
     */
    public float speed = 1.0f;
    public boolean isLongPress = false;

    /**
     * 开启截图功能
     * @param isShow
     */
    public void showShot(boolean isShow){
        showShot = isShow;
        if(isShow){
            mShotButton.setVisibility(VISIBLE);
        }else{
            mShotButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * 开启锁屏功能
     * @param isShow
     */
    public void showLock(boolean isShow){
        showLock = isShow;
        if(isShow){
            mLockButton.setVisibility(VISIBLE);
        }else{
            mLockButton.setVisibility(INVISIBLE);
        }
    }

    public void showKipe(boolean isShow){
    }

    /**
     * Replaces the message inside the error layout; the layout itself becomes visible only on
     * STATE_ERROR.
     */
    public void setFailText(String text){
        errorText.setText(text);
    }

    /**
     * Wires the whole overlay from controlsOptions, which must be non-null; bean must also be
     * non-null because its thumb is read at once. Keys that are missing fall back to defaults:
     * "backgroundAlpha" becomes 1.0, "sliderColor" becomes #ff0000, and "showBack" and
     * "showDefinition" become true.
     */
    public void addDefaultControlComponent(TitleView titleView, boolean isLive, final BottomView tempBottomView,JSONObject controlsOptions, final VideoInfoModel bean, final VideoView.OnActionListener listener){
        this.listener = listener;
        this.bean = bean;
        OxDlnaManager.getInstance().setCurBean(bean);
        JSONObject showDlnaOptions = controlsOptions.optJSONObject("showDlna");
        JSONObject vipAttr = controlsOptions.optJSONObject("vipStyle");
        JSONObject showMore = controlsOptions.optJSONObject("showMore");
        String startIcon = controlsOptions.optString("startIcon","");
        JSONObject showDunmaku = controlsOptions.optJSONObject("showDunmaku");

        String background = controlsOptions.optString("backgroundHolder", "");
        String backgroundAlpha = controlsOptions.optString("backgroundAlpha", "1.0");
        String sliderColor = controlsOptions.optString("sliderColor", "#ff0000");
        // A non-numeric "backgroundAlpha" string makes Float.parseFloat throw
        // NumberFormatException, and setup stops here.
        float alpha = Float.parseFloat(backgroundAlpha);
        boolean showBack = controlsOptions.optBoolean("showBack",true);
        boolean showDefinition = controlsOptions.optBoolean("showDefinition",true);

        // The bottom view is configured even for live streams, although it is added to the
        // controller only in the non-live branch.
        tempBottomView.showDefinition(showDefinition);

        PrepareView prepareView = new PrepareView(getContext());
        prepareView.setBackgroundHolder(background, bean.getThumb(), alpha);
        prepareView.setClickStart();
        prepareView.setStartStyle(startIcon);
        dlnaView.setVideoBean(bean);
        dlnaView.setOnActionListener(new DlnaControlView.OnActionListener() {
            @Override
            public void onClick(JSONObject obj) {
                if(listener != null){
                    listener.onClick(obj);
                }
            }
        });
        // A device pick in the title bar opens the cast panel, and title actions are forwarded
        // unchanged to the outer listener.
        titleView.showShotDlna(showDlnaOptions,showMore);
        tempBottomView.showDunmaku(showDunmaku);
        tempBottomView.setVipStyle(vipAttr);
        titleView.setListener(new TitleView.DlnaListener() {
            @Override
            public void onClick(Device device) {
                dlnaView.dlnaShow();
            }
        });
        titleView.setOnActionListener(new TitleView.OnActionListener() {
            @Override
            public void onClick(JSONObject obj) {
                if(listener != null){
                    listener.onClick(obj);
                }
            }
        });
        titleView.showBack(showBack);
        tempBottomView.setSliderColor(sliderColor);


        // These must be assigned before any tap or visibility callback arrives, because
        // onSingleTapConfirmed and the prepare view's callback dereference them.
        mTitleView = titleView;
        mBottomView = tempBottomView;

        // Keeps the title and bottom bars in step with the prepare view's show/hide animation.
        prepareView.setOnVisibilityChanged(new PrepareView.OnVisibilityChanged() {
            @Override
            public void onClick(boolean visibility, Animation anim) {
                mTitleView.onVisibilityChanged(visibility, anim);
                mBottomView.onVisibilityChanged(visibility, anim);
            }
        });
        GestureView gestureView = new GestureView(getContext());

        addControlComponent(prepareView, dlnaView, titleView, gestureView);

        // Live streams use LiveControlView instead of the bottom bar, and their events carry vid
        // and uid. On-demand bottom-bar events also carry url.
        if (isLive){
            JSONArray rateLists = controlsOptions.optJSONArray("styles");
            JSONObject fullSmallIcon = controlsOptions.optJSONObject("fullSmallIcon");
            JSONObject playIcon = controlsOptions.optJSONObject("playIcon");

            LiveControlView liveControlView = new LiveControlView(getContext());
            liveControlView.setStyles(rateLists);
            liveControlView.showBack(showBack);
            liveControlView.setFullStyle(fullSmallIcon);
            liveControlView.setPlayStyle(playIcon);
            liveControlView.setStartStyle(startIcon);

            liveControlView.setOnActionListener(new LiveControlView.OnActionListener() {
                @Override
                public void onClick(JSONObject obj) {
                    // If tagging the event fails with a JSONException, nothing is forwarded.
                    try {
                        obj.put("vid", bean.getVid());
                        obj.put("uid", bean.getUid());
                        if(listener != null){
                            listener.onClick(obj);
                        }
                    }catch (JSONException e){

                    }

                }
            });

            addControlComponent(liveControlView);
        }else{
            tempBottomView.setOnActionListener(new BottomView.OnActionListener() {
                @Override
                public void onClick(JSONObject obj) {
                    try {
                        obj.put("vid", bean.getVid());
                        obj.put("uid", bean.getUid());
                        obj.put("url", bean.getUrl());
                        if(listener != null){
                            listener.onClick(obj);
                        }
                    }catch (JSONException e){

                    }

                }
            });
            addControlComponent(tempBottomView);
        }
        // Seeking by gesture is allowed only for non-live content.
        setCanChangePosition(!isLive);
    }

    /**
     * Closes the title bar's more-menu on any confirmed tap before normal tap handling; this needs
     * mTitleView to be set.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        mTitleView.hideMoreMenu();
        return super.onSingleTapConfirmed(e);
    }

    /**
     * Routes the button clicks registered in initView by view id.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.lock) {
            mControlWrapper.toggleLockState();

        } else if (i == R.id.iv_shot) {
            //截屏
            final Bitmap screenshot = mControlWrapper.doScreenShot();
            // The screenshot preview is shown immediately. After 2000 ms the same bitmap and
            // preview view are handed to ImageSaveTask.
            shotImage.setImageBitmap(screenshot);
            shotImage.setVisibility(VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable(){
                public void run() {
                    //保存截图
                    new ImageSaveTask(getContext(),shotImage,screenshot).execute();
                }
            }, 2000);
        }
        else if(i == R.id.iv_play ){
            mControlWrapper.togglePlay();
        }else if(i == R.id.status_btn){
            // The status button belongs to the error layout, so it hides that layout before asking
            // for replay(false). The replay button on the completion screen passes true instead.
            errorLayout.setVisibility(GONE);
            mControlWrapper.replay(false);
        }else if(i == R.id.iv_replay){
            mControlWrapper.replay(true);
        }
    }

    /**
     * 锁定状态改变
     *
     * @param isLocked 是否锁定
     */
    @Override
    protected void onLockStateChanged(boolean isLocked) {
        if (isLocked) {
            mLockButton.setSelected(true);
            Toast.makeText(getContext(), R.string.dkplayer_locked, Toast.LENGTH_SHORT).show();
        } else {
            mLockButton.setSelected(false);
            Toast.makeText(getContext(), R.string.dkplayer_unlocked, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Title and bottom bars follow visibility only while unlocked, so a locked screen keeps them
     * hidden. The lock and screenshot buttons are handled separately and only in full screen, so
     * the lock control stays reachable.
     */
    @Override
    protected void onVisibilityChanged(boolean isVisible, Animation anim) {
        if (!mControlWrapper.isLocked()) {//没锁住时才去处理事件显示和隐藏
            if (mTitleView != null) {
                mTitleView.onVisibilityChanged(isVisible,anim);
            }
            if (mBottomView != null){
                mBottomView.onVisibilityChanged(isVisible, anim);
            }
        }
        if (mControlWrapper.isFullScreen()) {
            if (isVisible) {
                // A button is shown only when its feature flag is on and it is currently GONE. A
                // button set INVISIBLE by showLock(false) or showShot(false) therefore stays
                // hidden.
                if(showLock && mLockButton.getVisibility() == GONE) {
                    mLockButton.setVisibility(VISIBLE);
                    if (anim != null) {
                        mLockButton.startAnimation(anim);
                    }
                }
                if(showShot && mShotButton.getVisibility() == GONE) {
                    mShotButton.setVisibility(VISIBLE);
                    if (anim != null) {
                        mShotButton.startAnimation(anim);
                    }
                }
            } else {
                // Hiding touches only enabled buttons; disabled ones keep whatever visibility they
                // already have.
                if(showLock){
                    mLockButton.setVisibility(GONE);
                    if (anim != null){
                        mLockButton.startAnimation(anim);
                    }
                }
                if(showShot){
                    mShotButton.setVisibility(GONE);
                    if (anim != null){
                        mShotButton.startAnimation(anim);
                    }
                }
            }
        }
    }

    /**
     * On a screen-mode change, the controller resizes or reveals its buttons and sends code 13
     * with "isFull" set to 0 for normal mode or 1 for full screen.
     */
    @Override
    protected void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        switch (playerState) {
            case VideoView.PLAYER_NORMAL:
                L.e("PLAYER_NORMAL");
                // Returning to normal mode makes the overlay fill its parent again and removes the
                // lock and screenshot buttons, which are full-screen only.
                setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mLockButton.setVisibility(GONE);
                mShotButton.setVisibility(GONE);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("isFull", 0);
                    jsonObject.put("code", 13);
                    if(listener != null){
                        listener.onClick(jsonObject);
                    }
                }catch (JSONException e){

                }
                break;
            case VideoView.PLAYER_FULL_SCREEN:
                L.e("PLAYER_FULL_SCREEN");
                // When entering full screen, the buttons appear only if the controls are currently
                // showing; otherwise they wait for onVisibilityChanged.
                if (isShowing()) {
                    if(showLock){
                        mLockButton.setVisibility(VISIBLE);
                    }
                    if(showShot){
                        mShotButton.setVisibility(VISIBLE);
                    }
                } else {
                    mLockButton.setVisibility(GONE);
                    mShotButton.setVisibility(GONE);
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("isFull", 1);
                    jsonObject.put("code", 13);
                    if(listener != null){
                        listener.onClick(jsonObject);
                    }
                }catch (JSONException e){

                }
                break;
        }

        //适配刘海屏，全面屏
        if (mActivity != null && hasCutout()) {
            // Lock-button margins depend on orientation. Portrait and reverse landscape use 24dp
            // on each side, while landscape adds the cutout height: at density 3, with a cutout of
            // 80 px, that is 72 + 80 = 152 px per side.
            int orientation = mActivity.getRequestedOrientation();
            int dp24 = PlayerUtils.dp2px(getContext(), 24);
            int cutoutHeight = getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                //竖屏
                FrameLayout.LayoutParams lockLayoutParams = (FrameLayout.LayoutParams) mLockButton.getLayoutParams();
                lockLayoutParams.setMargins(dp24, 0, dp24, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                //横屏
                FrameLayout.LayoutParams lockLayoutParams = (FrameLayout.LayoutParams) mLockButton.getLayoutParams();
                lockLayoutParams.setMargins(dp24 + cutoutHeight, 0, dp24 + cutoutHeight, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                FrameLayout.LayoutParams lockLayoutParams = (FrameLayout.LayoutParams) mLockButton.getLayoutParams();
                lockLayoutParams.setMargins(dp24, 0, dp24, 0);
            }
        }
    }

    /**
     * Each play state sends a JSON event with its own code and text. There is no event for
     * STATE_IDLE, and STATE_ERROR sends its event only when a listener is set.
     */
    @Override
    protected void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        // Every call first hides the replay and play buttons, and each case below shows again only
        // what it needs. Without this reset, a replay button from a finished video would remain
        // after a restart.
        replayBtn.setVisibility(GONE);
        iv_play.setVisibility(View.INVISIBLE);
        // One object is shared by the single case that runs; the completion case builds its own
        // instead.
        JSONObject jsonObject = new JSONObject();
        switch (playState) {
            case VideoView.STATE_IDLE:
                if(!mControlWrapper.isFullScreen()){
                    iv_play.setVisibility(VISIBLE);
                }
                L.e("STATE_IDLE");
                mLockButton.setSelected(false);
                mLoadingProgress.setVisibility(GONE);
                errorLayout.setVisibility(GONE);
                break;
            case VideoView.STATE_PLAYING:
                L.e("STATE_PLAYING");
                mLoadingProgress.setVisibility(GONE);

                int[] videoSize = mControlWrapper.getVideoSize();
                int videoWidth = videoSize[0];
                int videoHeight = videoSize[1];

                // Scale mode 0 picks by shape: 1920x1080 has width >= height and gets the default
                // scale, while 720x1280 is portrait and gets center crop. Modes 1, 2 and 3 force
                // default, match-parent and center crop. Any other value leaves the scale type
                // unchanged.
                if(AssetUtil.getInstance().getScaleMode() == 0){
                    if (videoWidth >= videoHeight){
                        mControlWrapper.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
                    }else {
                        mControlWrapper.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
                    }
                }else if(AssetUtil.getInstance().getScaleMode() == 1){
                    mControlWrapper.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
                }else if(AssetUtil.getInstance().getScaleMode() == 2){
                    mControlWrapper.setScreenScaleType(VideoView.SCREEN_SCALE_MATCH_PARENT);
                }else if(AssetUtil.getInstance().getScaleMode() == 3){
                    mControlWrapper.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
                }

                try{
                    jsonObject.put("code", 6);
                    jsonObject.put("text", "播放");
                    if(listener != null){
                        listener.onClick(jsonObject);
                    }
                }catch (JSONException e){

                }

                break;
            case VideoView.STATE_PAUSED:
                if(!mControlWrapper.isFullScreen()){
                    iv_play.setVisibility(VISIBLE);
                }
                L.e("STATE_PAUSED");
                mLoadingProgress.setVisibility(GONE);

                try{
                    jsonObject.put("code", 7);
                    jsonObject.put("text", "暂停");
                    if(listener != null){
                        listener.onClick(jsonObject);
                    }
                }catch (JSONException e){

                }

                break;
            case VideoView.STATE_BUFFERING:
                L.e("STATE_BUFFERING");
                mLoadingProgress.setVisibility(VISIBLE);

                try{
                    jsonObject.put("code", 81);
                    jsonObject.put("text", "缓冲中");
                    if(listener != null){
                        listener.onClick(jsonObject);
                    }
                }catch (JSONException e){

                }

                break;
            case VideoView.STATE_PREPARING:
                L.e("STATE_PREPARING");
                mLoadingProgress.setVisibility(VISIBLE);

                try{
                    jsonObject.put("code", 82);
                    jsonObject.put("text", "准备中");
                    if(listener != null){
                        listener.onClick(jsonObject);
                    }
                }catch (JSONException e){

                }

                break;
            case VideoView.STATE_BUFFERED:
                L.e("STATE_BUFFERED");
                mLoadingProgress.setVisibility(GONE);

                try{
                    jsonObject.put("code", 8);
                    jsonObject.put("text", "缓冲");
                    if(listener != null){
                        listener.onClick(jsonObject);
                    }
                }catch (JSONException e){

                }

                break;
            case VideoView.STATE_PREPARED:
                L.e("STATE_PREPARED");
                mLoadingProgress.setVisibility(GONE);

                try{
                    jsonObject.put("text", "开始播放");
                    // The vid, uid and url fields are added only once addDefaultControlComponent
                    // has supplied a model.
                    if (bean != null){
                        jsonObject.put("vid", bean.getVid());
                        jsonObject.put("uid", bean.getUid());
                        jsonObject.put("url", bean.getUrl());
                    }
                    jsonObject.put("code", 20);
                    if (listener != null){
                        listener.onClick(jsonObject);
                    }
                }catch (JSONException e){

                }
                break;
            case VideoView.STATE_ERROR:
                L.e("STATE_ERROR");
                mLoadingProgress.setVisibility(GONE);
                errorLayout.setVisibility(VISIBLE);
                // The error layout is shown even when no listener is set; only the event is
                // skipped.
                if(listener != null){
                    try {
                        jsonObject.put("code", 9);
                        jsonObject.put("text", "网络错误");
                        listener.onClick(jsonObject);
                    }catch (JSONException e){

                    }
                }
                break;
            // On completion the controller hides the loading view and the lock and screenshot
            // buttons, shows the replay button, and reports code 17 with the model's ids when
            // known.
            case VideoView.STATE_PLAYBACK_COMPLETED:
                L.e("STATE_PLAYBACK_COMPLETED");
                mLoadingProgress.setVisibility(GONE);
                mLockButton.setVisibility(GONE);
                mShotButton.setVisibility(GONE);
                replayBtn.setVisibility(VISIBLE);
                try {
                    JSONObject params = new JSONObject();
                    if (bean != null){
                        params.put("vid", bean.getVid());
                        params.put("uid", bean.getUid());
                        params.put("url", bean.getUrl());
                    }
                    params.put("text", "播放结束");
                    params.put("code", 17);
                    if(listener != null){
                        listener.onClick(params);
                    }
                }catch (JSONException e){

                }
                break;
        }
    }

    /**
     * 设置播放进度
     *
     * @param curr 当前播放的位置
     * @param duration 视频总时长
     */
    @Override
    public void setProgress(int duration, int curr) {
        // Only the current position is forwarded, paired with the current model; nothing is called
        // if no process listener is set.
        if (this.mOnProcessListener != null) {
            this.mOnProcessListener.onProcessChanged(bean, curr);
        }
    }

    private OnProcessListener mOnProcessListener;

    /**
     * Callback for playback position updates, receiving the model set by
     * addDefaultControlComponent.
     */
    public interface OnProcessListener {
        void onProcessChanged(VideoInfoModel bean, int position);
    }

    public void setOnProcessListener(OnProcessListener listener) {
        mOnProcessListener = listener;
    }

    /**
     * The back key is consumed while locked: the controls are shown with a hint and true is
     * returned. Otherwise full screen is left first, and only in normal mode does the base
     * handling run.
     */
    public boolean onBackPressed() {
        if (isLocked()) {
            show();
            Toast.makeText(getContext(), R.string.dkplayer_lock_tip, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (mControlWrapper.isFullScreen()) {
            return stopFullScreen();
        }
        return super.onBackPressed();
    }

    public void showDlnaControlView() {
        if (dlnaView != null){
            dlnaView.dlnaShow();
        }
    }

    public void dlnaStop() {
        if (dlnaView != null){
            dlnaView.stop();
        }
    }

    /**
     * Only records the rate that onTouchEvent restores after a long press; it does not change the
     * current playback rate.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }


    /**
     * Each icon setter is a no-op until initView has found its button.
     */
    public void setLockIcon(String url) {
        if (mLockButton != null) {
            mLockButton.setGifImage(url);
        }
    }

    public void setShotIcon(String url) {
        if (mShotButton != null) {
            mShotButton.setGifImage(url);
        }
    }

    public void setReplayIcon(String url) {
        if (replayBtn != null) {
            replayBtn.setGifImage(url);
        }
    }

    /**
     * A null styles object leaves the icon unchanged. "unlock" becomes the normal image and "lock"
     * the selected image, which appears when onLockStateChanged selects the button. Both bitmaps
     * must decode, or the icon stays as it was.
     */
    public void setLockStyle(JSONObject styles) {
        if (mLockButton != null) {
            if (styles != null) {
                String unLock = styles.optString("unlock", "");
                String lock = styles.optString("lock", "");
                Bitmap unlockBitmap = null;
                Bitmap lockBitmap = null;
                // The icons are fetched over the network only when both values start with "http",
                // on a worker thread, and the selector is set on the main thread. Otherwise both
                // are read from assets. Each connection waits at most 3000 ms to connect.
                if (unLock.startsWith("http") && lock.startsWith("http")) {
                    new HttpsTask(unLock, lock, new HttpsTask.ICallback() {
                        @Override
                        public void getInputStream(InputStream unlockStream, InputStream lockStream) {
                            if (unlockStream != null && lockStream != null) {
                                Bitmap unlockBitmap = BitmapFactory.decodeStream(unlockStream);
                                Bitmap lockBitmap = BitmapFactory.decodeStream(lockStream);
                                if (unlockBitmap != null && lockBitmap != null){
                                    mLockButton.setImageDrawable(initSelector(unlockBitmap, lockBitmap));
                                }
                            }
                        }
                    }).execute();
                } else {
                    unlockBitmap = AssetUtil.getInstance().getBitmap(unLock);
                    lockBitmap = AssetUtil.getInstance().getBitmap(lock);
                    if (unlockBitmap != null && lockBitmap != null){
                        mLockButton.setImageDrawable(initSelector(unlockBitmap, lockBitmap));
                    }
                }
            }
        }
    }

    /**
     * Addresses starting with "http" are downloaded, and the bitmap is decoded and set on the main
     * looper. Anything else is looked up through AssetUtil. A null path, or a bitmap that fails to
     * decode, leaves the icon unchanged.
     */
    public void setShotStyle(String path) {
        if (mShotButton != null && path != null) {
            if (path.startsWith("http")) {
                HttpTask httpTask = new HttpTask(path, new HttpTask.ICallback() {
                    @Override
                    public void getInputStream(final InputStream in) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (in != null) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                                    if (bitmap != null) {
                                        mShotButton.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });
                    }
                });

                httpTask.execute();
            } else {
                Bitmap bitmap = AssetUtil.getInstance().getBitmap(path);
                if (bitmap != null){
                    mShotButton.setImageBitmap(bitmap);
                }
            }
        }

    }

    /**
     * Bound to the main looper so that network callbacks can post view updates from any thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The first bitmap is the default image and the second is shown while the view is selected.
     */
    private StateListDrawable initSelector(Bitmap bitmap, Bitmap bitmap2) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(bitmap2));
        // The empty state set matches every state and the first matching entry wins, so it must be
        // added after the selected entry or the selected image would never show.
        bg.addState(new int[]{}, new BitmapDrawable(bitmap));
        return bg;
    }

}
