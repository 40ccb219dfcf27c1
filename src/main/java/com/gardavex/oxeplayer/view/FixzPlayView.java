/*
 * Wraps IjkVideoView as a player driven by a JSON config passed to setData, which builds a
 * playlist and wires a controller holding a bottom bar, a title bar and a danmaku layer. setData
 * stores the config and calls fixPlay, which reads the options, registers the bottom-bar listeners
 * and hands the chosen entry to playStart. playStart may first run a video ad; start then adds an
 * optional image ad, the danmaku and default components, sets the URL and begins playback. The
 * playlist position lives in mCurPos as one past the playing index, shared by the navigation
 * methods and the listeners. User actions reach the inherited listener as JSON objects tagged with
 * a numeric code.
 */
package com.gardavex.oxeplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.gardavex.oxeplayer.util.AssetUtil;
import com.gardavex.oxeplayer.util.ModuleUtil;
import com.gardavex.oxeplayer.view.component.AdImageView;
import com.gardavex.oxeplayer.view.component.AdVideoView;
import com.gardavex.oxeplayer.view.component.BottomView;
import com.gardavex.oxeplayer.view.component.MDanmakuView;
import com.gardavex.oxeplayer.view.component.TitleView;
import com.gardavex.oxeplayer.view.component.VodControlView;
import com.ox.player.exo.ijk.IjkVideoView;
import com.ox.player.exo.player.User;
import com.ox.player.exo.player.VideoInfoModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switching entries follows the same order everywhere here: release the player, remove every
 * control component, then call playStart or start, which adds the components again for the new
 * entry.
 */
public class FixzPlayView extends IjkVideoView {

    /**
     * 固定菜单
     */
    private StandardVideoController mController;
    /**
     * 底部菜单控件
     */
    private BottomView bottomView;
    /**
     * 数据源
     */
    private List<VideoInfoModel> mBeans;
    /**
     * Danmaku layer, created once in the constructor and re-added to the controller by each start
     * call.
     */
    private MDanmakuView danmakuView;
    /**
     * Video-ad overlay; null until playStart finds a shown ad with a non-empty URL, and released
     * and replaced on the next such call.
     */
    private AdVideoView adControlView;
    /**
     * Title bar, created once and reconfigured by start for each entry.
     */
    private TitleView titleView;
    /**
     * 当前播放位置的下一个索引（当前索引 + 1）
     */
    private int mCurPos;
    /**
     * Set from getContext() in setData and used to build the ad views, so the ad paths need
     * setData to have run first.
     */
    private Context mContext;
    /**
     * Config object from setData; fixPlay, playStart and start all read options from it, so it
     * must be set before fixPlay runs.
     */
    private JSONObject uzContext;
    /**
     * Read in fixPlay with default true, and passed inverted to the bottom and title bars and to
     * toggleFullScreen.
     */
    private boolean forceDeviceOrientation;
    /**
     * Style array from the config's "styles" key, handed to the bottom bar in fixPlay.
     */
    private JSONArray mStyles;
    /**
     * When true, picking an entry from the bottom bar's selection or next button restarts playback
     * with that entry; when false, only mCurPos moves.
     */
    private boolean selectAutoPlay;
    /**
     * Stored by setData and passed to setCacheEnabled.
     */
    private boolean openCache;

    /**
     * Corner radius used by dispatchDraw; 0 draws plain square corners.
     */
    private int radius = 0;
    /**
     * Cached playback speed returned by getSpeed, updated both by the bottom bar's speed listener
     * and by setSpeed.
     */
    private float currentSpeed = 1.0f;


    /**
     * All three constructors build the same controller and child views but load no data; mBeans
     * stays null until setData runs fixPlay, so navigation methods need setData first.
     */
    public FixzPlayView(Context context) {
        super(context);
        // Controller
        mController = new StandardVideoController(getContext());

        bottomView = new BottomView(getContext());
        danmakuView = new MDanmakuView(getContext());
        titleView = new TitleView(getContext());

    }

    public FixzPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Controller
        mController = new StandardVideoController(getContext());
        bottomView = new BottomView(getContext());
        danmakuView = new MDanmakuView(getContext());
        titleView = new TitleView(getContext());

    }

    public FixzPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Controller
        mController = new StandardVideoController(getContext());
        bottomView = new BottomView(getContext());
        danmakuView = new MDanmakuView(getContext());
        titleView = new TitleView(getContext());


    }

    //添加圆角处理
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A new rounded-rect path is built on each draw from the measured size, so the clip
        // follows size changes; e.g. a 400x300 view with radius 16 clips to a 400x300 rectangle
        // with 16-pixel corners.
        Path path = new Path();
        RectF rectF = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        // From API 28 on, clipPath with Region.Op.REPLACE is rejected, so that level uses the
        // single-argument form, which intersects with the current clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            canvas.clipPath(path);
        } else {
            canvas.clipPath(path, Region.Op.REPLACE);
        }
        // Children draw after the clip is set, so video and overlays are cut to the rounded shape.
        super.dispatchDraw(canvas);

    }

    @Override
    public void setData(JSONObject uzContext, boolean isLive, boolean openCache, int radius) {

        // Stores the config fields before fixPlay, because fixPlay reads uzContext and mStyles
        // through these fields.
        setEnableAccurateSeek(true);
        this.radius = radius;
        this.openCache = openCache;
        this.uzContext = uzContext;
        this.mContext = getContext();
        this.mStyles = uzContext.optJSONArray("styles");

        fixPlay(isLive);

        // Caching is set after fixPlay, which has already picked the entry and called playStart.
        setCacheEnabled(openCache);
        // With "isLandscape" true the bottom bar enters full screen; the title bar is told the
        // state in both cases.
        boolean isFullScreen = uzContext.optBoolean("isLandscape", false);
        if (isFullScreen) {
            bottomView.toggleFullScreen(true);
        }
        titleView.toggleFullScreen(isFullScreen);
    }

    public void fixPlay(boolean isLive) {
        // Each option falls back to the default given here when its key is absent or of the wrong
        // type.
        forceDeviceOrientation = uzContext.optBoolean("forceDeviceOrientation", true);
        boolean showBottomProcess = uzContext.optBoolean("showBottomProcess", true);
        boolean showSelect = uzContext.optBoolean("showSelect", true);
        boolean showSpeed = uzContext.optBoolean("showSpeed", true);
        boolean smallGestureSlide = uzContext.optBoolean("smallGestureSlide", true);
        boolean fullGestureSlide = uzContext.optBoolean("fullGestureSlide", true);
        boolean loop = uzContext.optBoolean("loop", false);
        int scaleMode = uzContext.optInt("scaleMode", 0);
        AssetUtil.getInstance().setScaleMode(scaleMode);
        selectAutoPlay = uzContext.optBoolean("selectAutoPlay", true);
        JSONObject seekbarStyle = uzContext.optJSONObject("seekbarStyle");
        JSONObject fullSmallIcon = uzContext.optJSONObject("fullSmallIcon");
        JSONObject playIcon = uzContext.optJSONObject("playIcon");
        JSONObject lockIcon = uzContext.optJSONObject("lockIcon");
        String shotIcon = uzContext.optString("shotIcon", "");
        String nextIcon = uzContext.optString("nextIcon", "");
        boolean showShot = uzContext.optBoolean("showShot", true);
        boolean showLock = uzContext.optBoolean("showLock", true);
        String failText = uzContext.optString("failText", "");

        setLooping(loop);
        // The playlist is built from the config's "data" array; the live flag is passed along to
        // ModuleUtil.getfixdList.
        mBeans = ModuleUtil.getfixdList(uzContext.optJSONArray("data"),isLive);


        // Controller
        setVideoController(mController);
        // "index" selects the first entry; it is used directly with get, so it must be a valid
        // index into mBeans.
        mCurPos = uzContext.optInt("index", 0);

        VideoInfoModel bean = mBeans.get(mCurPos);

        // The bottom bar gets the list and the zero-based starting index here, before mCurPos is
        // moved one past it at the end of this method.
        bottomView.mIsShowBottomProgress = showBottomProcess;
        bottomView.setData(mBeans, mCurPos);
        bottomView.setStyles(mStyles);
        bottomView.showSelect(showSelect);
        bottomView.showSpeed(showSpeed);
        mController.setEnableInFull(fullGestureSlide);
        mController.setEnableInNormal(smallGestureSlide);
        mController.setLockStyle(lockIcon);
        mController.setShotStyle(shotIcon);
        mController.showShot(showShot);
        mController.showLock(showLock);
        mController.setFailText(failText);
        // Both bars receive the inverted flag, so with the default true for forceDeviceOrientation
        // they get false.
        bottomView.setForceDeviceOrientation(!forceDeviceOrientation);
        titleView.setForceDeviceOrientation(!forceDeviceOrientation);
        // 拖动条颜色
        bottomView.setProgressStyle(seekbarStyle);
        bottomView.setFullStyle(fullSmallIcon);
        bottomView.setPlayStyle(playIcon);
        bottomView.setNextStyle(nextIcon);
        bottomView.setOnSpeedListener(new BottomView.OnSpeedListener() {
            @Override
            public void onSpeedChange(float speed) {
                // The speed is cached here and applied through the controller, not through this
                // class's setSpeed.
                currentSpeed = speed;
                mController.setSpeed(speed);
            }
        });
        // Progress events carry the entry that plays, as the controller hands it over.
        mController.setOnProcessListener(new StandardVideoController.OnProcessListener() {
            @Override
            public void onProcessChanged(VideoInfoModel bean, int position) {
                try {
                    JSONObject object = new JSONObject();
                    // Reported with code 1, carrying the entry's ids, URL and the position the
                    // controller passes.
                    object.put("vid", bean.getVid());
                    object.put("uid", bean.getUid());
                    object.put("url", bean.getUrl());
                    object.put("position", position);
                    object.put("code", 1);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException e) {

                }
            }
        });

        bottomView.setOnRateSwitchListener(new BottomView.OnRateSwitchListener() {
            @Override
            public void onRateChange(VideoInfoModel bean, int index) {
                // mCurPos is set to one past the picked index before the event goes out, so
                // getCurrentItem and the action listener see the picked entry even when
                // selectAutoPlay is off; e.g. index 2 sets mCurPos to 3.
                mCurPos = index + 1;
                try {
                    JSONObject object = new JSONObject();
                    object.put("vid", bean.getVid());
                    object.put("uid", bean.getUid());
                    object.put("url", bean.getUrl());
                    object.put("index", index);
                    // Code 11 marks a selection made from the bottom bar.
                    object.put("code", 11);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException e) {

                }
                // This path calls start directly, so the video ad in playStart is not shown for a
                // picked entry.
                if (selectAutoPlay) {
                    release();
                    mController.removeAllControlComponent();
                    start(bean);
                }
            }
        });
        bottomView.setOnNextListener(new BottomView.OnNextListener() {
            @Override
            public void onNextChange(VideoInfoModel bean, int index) {
                // Same position update as a selection, but nothing is reported to the listener.
                mCurPos = index + 1;
                if (selectAutoPlay) {
                    release();
                    mController.removeAllControlComponent();
                    start(bean);
                }
            }
        });

        bottomView.setOnActionListener(new BottomView.OnActionListener() {
            @Override
            public void onClick(JSONObject object) {

                try {
                    // The item that plays: mCurPos is one past it.
                    VideoInfoModel bean = mBeans.get(mCurPos - 1);
                    object.put("vid", bean.getVid());
                    object.put("uid", bean.getUid());
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException e) {
                }
            }
        });

        bottomView.setOnSeekListener(new BottomView.OnSeekListener() {
            @Override
            public void onChange(int type, int value) {
                // 1: 透明度, 2: 行数, 4: 滚动速度, 3: 字号
                if (type == 1) {
                    // Alpha is a percentage scaled to 0..1; e.g. value 50 gives 0.5f.
                    danmakuView.setAlpha(value / 100.0f);
                } else if (type == 2) {
                    // The line count is passed together with the bottom bar's current height.
                    danmakuView.setMaximumLines(value, bottomView.getHeight());
                } else if (type == 4) {
                    // Scroll speed runs downward from 2.4f at setting 1 to 0.6f at setting 5; any
                    // other value leaves the speed unchanged.
                    if (value == 1) {
                        danmakuView.setScrollSpeed(2.4f);
                    } else if (value == 2) {
                        danmakuView.setScrollSpeed(1.8f);
                    } else if (value == 3) {
                        danmakuView.setScrollSpeed(1.2f);
                    } else if (value == 4) {
                        danmakuView.setScrollSpeed(0.8f);
                    } else if (value == 5) {
                        danmakuView.setScrollSpeed(0.6f);
                    }
                } else if (type == 3) {
                    // Text size runs the other way, from 0.6f at setting 1 up to 2.4f at setting
                    // 5; other values are ignored.
                    if (value == 1) {
                        danmakuView.setTextSize(0.6f);
                    } else if (value == 2) {
                        danmakuView.setTextSize(0.8f);
                    } else if (value == 3) {
                        danmakuView.setTextSize(1.2f);
                    } else if (value == 4) {
                        danmakuView.setTextSize(1.8f);
                    } else if (value == 5) {
                        danmakuView.setTextSize(2.4f);
                    }
                }
            }
        });
        bottomView.setOnProgressSeekListener(new VodControlView.OnProgressSeekListener() {
            @Override
            public void onChange(long position) {
                // Seeking on the progress bar moves the danmaku timeline to the same position so
                // comments stay in step.
                if (danmakuView != null) {
                    danmakuView.seekTo(position);
                }
            }
        });

        // mCurPos now points one past the starting entry; e.g. "index" 2 leaves it at 3 while
        // entry 2 plays.
        mCurPos++;
        playStart(bean);


    }

    private void playStart(VideoInfoModel bean) {
        // The video ad runs only when "vad" is non-empty, its "isShow" is true and its "url" is
        // non-empty; each other case falls through to start.
        JSONObject adVideo = uzContext.optJSONObject("vad");
        if (adVideo != null && adVideo.length() > 0) {
            boolean isShow = adVideo.optBoolean("isShow", false);
            // Defaults are a skip button shown, type "video" and a duration of 10.
            final boolean isShowSkip = adVideo.optBoolean("isShowSkip", true);
            final String adVideoType = adVideo.optString("type", "video");
            int adVideoTime = adVideo.optInt("duration", 10);
            if (isShow) {
                // An earlier ad view is released and dropped before a new one is made, so at most
                // one ad view is held.
                if (adControlView != null) {
                    adControlView.release();
                    adControlView = null;
                }
                String url = adVideo.optString("url", "");
                if (url != null && url.length() > 0) {
                    adControlView = new AdVideoView(mContext);
                    boolean showBack = uzContext.optBoolean("showBack", true);
                    if (showBack) {
                        adControlView.showBack();
                    }
                    // optString never returns null, so only the length check decides here.
                    // Skip, onSkip and completion all release the ad and start the entry. Clicks,
                    // back, detail and time only report to listener.
                    adControlView.setListener(new AdVideoView.AdVideoListener() {
                        @Override
                        public void onAdClick() {
                            try {
                                JSONObject object = new JSONObject();
                                // Ad events carry the whole "vad" object under "ad1" plus the
                                // entry's ids; a click is code 2.
                                object.put("ad1", adVideo);
                                object.put("vid", bean.getVid());
                                object.put("uid", bean.getUid());
                                object.put("text", "vad点击返回");
                                object.put("code", 2);
                                if (listener != null) {
                                    listener.onClick(object);
                                }
                            } catch (JSONException e) {
                            }

                        }

                        @Override
                        public void onSkipAd() {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("ad1", adVideo);
                                object.put("vid", bean.getVid());
                                object.put("uid", bean.getUid());
                                object.put("text", "Skip点击返回");
                                object.put("code", 14);
                                if (listener != null) {
                                    listener.onClick(object);
                                }
                            } catch (JSONException e) {
                            }

                            // A skip is reported with code 14 first, then the ad is torn down and
                            // the entry starts.
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        @Override
                        public void onComplete() {

                            // When the ad finishes, the entry starts with the same
                            // release-and-rebuild sequence as a skip.
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        @Override
                        public void onBack() {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("text", "返回按钮点击");
                                // Back reports code 0 with no entry ids.
                                object.put("code", 0);
                                if (listener != null) {
                                    listener.onClick(object);
                                }
                            } catch (JSONException e) {
                            }
                        }

                        @Override
                        public void detail() {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("text", "广告详情按钮点击");
                                // The detail button reports code 12 with no entry ids.
                                object.put("code", 12);
                                if (listener != null) {
                                    listener.onClick(object);
                                }
                            } catch (JSONException e) {
                            }
                        }

                        @Override
                        public void onSkip() {

                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        @Override
                        public void onTimeClick() {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("ad1", adVideo);
                                object.put("vid", bean.getVid());
                                object.put("uid", bean.getUid());
                                object.put("text", "Skip点击返回");
                                // A tap on the ad's time reports code 15 and does not end the ad.
                                object.put("code", 15);
                                if (listener != null) {
                                    listener.onClick(object);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });

                    // The ad view is added to the controller before play is called on it.
                    mController.addControlComponent(adControlView);

                    adControlView.play(url, isShowSkip, adVideoType, adVideoTime);

                } else {
                    start(bean);
                }
            } else {
                start(bean);
            }
        } else {
            start(bean);

        }
    }

    /**
     * 播放下一集
     */
    @Override
    public void next() {
        // With more than one entry, mCurPos is already the next index; e.g. with 5 entries and
        // mCurPos 3, entry 3 plays and mCurPos becomes 4, while mCurPos 5 shows the no-next toast.
        if (mBeans.size() > 1) {
            if (mCurPos <= mBeans.size() - 1) {
                VideoInfoModel bean = mBeans.get(mCurPos);

                bottomView.setData(mBeans, mCurPos);
                mCurPos++;
                release();
                mController.removeAllControlComponent();
                playStart(bean);

            } else {
                //不存在下一集
                Toast.makeText(getContext(), "没有下一集了!", Toast.LENGTH_LONG).show();
            }
        } else {
            // A single-entry list restarts entry 0 and leaves mCurPos unchanged.
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            playStart(bean);

        }
    }

    /**
     * 播放上一集
     */
    @Override
    public void prev() {
        if (mBeans.size() > 1) {
            // The previous entry is mCurPos - 2; e.g. mCurPos 3 plays entry 1 and becomes 2, while
            // mCurPos 1 shows the no-previous toast.
            if (mCurPos <= mBeans.size() && mCurPos - 2 >= 0) {
                VideoInfoModel bean = mBeans.get(mCurPos - 2);

                bottomView.setData(mBeans, mCurPos - 2);
                mCurPos--;
                release();
                mController.removeAllControlComponent();
                // This path calls start directly, so the video ad is not shown when going back.
                start(bean);
            } else {
                //不存在上一集
                Toast.makeText(getContext(), "没有上一集了!", Toast.LENGTH_LONG).show();
            }
        } else {
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            start(bean);

        }
    }

    @Override
    public void playIndex(int index) {
        if (mBeans.size() > 1) {
            if (mCurPos <= mBeans.size()) {
                // An out-of-range index is silently ignored; a valid one sets mCurPos to index + 1
                // and goes through playStart.
                if (index >= 0 && index < mBeans.size()) {

                    VideoInfoModel bean = mBeans.get(index);

                    bottomView.setData(mBeans, index);
                    mCurPos = index + 1;
                    release();
                    mController.removeAllControlComponent();
                    playStart(bean);

                }
            }
        } else {
            // With a single entry, any index plays entry 0.
            VideoInfoModel bean = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            playStart(bean);
        }
    }


    private void start(VideoInfoModel bean) {

        // "autoPlay" defaults to true; when false the URL is set but playback does not begin and
        // code 20 is not sent.
        boolean autoPlay = uzContext.optBoolean("autoPlay", true);

        // The image ad from the "ad" key is added as a control component only when its "isShow" is
        // true; a click reports code 3.
        JSONObject image = uzContext.optJSONObject("ad");
        if (image != null && image.length() > 0) {
            boolean isShow = image.optBoolean("isShow", false);
            if (isShow) {
                AdImageView adImageView = new AdImageView(mContext);
                adImageView.setAdImage(image);
                adImageView.setListener(new AdImageView.AdImageListener() {
                    @Override
                    public void onAdClick() {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("text", " 点击返回");
                            object.put("vid", bean.getVid());
                            object.put("uid", bean.getUid());
                            object.put("ad", image);
                            object.put("code", 3);
                            if (listener != null) {
                                listener.onClick(object);
                            }
                        } catch (JSONException e) {

                        }


                    }
                });
                mController.addControlComponent(adImageView);
            }

        }
        String title = bean.getTitle();
        boolean isLive = bean.isLive();
        String url = bean.getUrl();
        titleView.setTitle(title);
        // The title bar gets the inverted orientation flag again here, as in fixPlay.
        titleView.setForceDeviceOrientation(!forceDeviceOrientation);

        titleView.setOnSkipListener(new TitleView.OnSkipListener() {
            @Override
            public void onCloseClick() {
                // Close and skip taps are forwarded to the inherited skipListener only when one is
                // set.
                if (skipListener != null) {
                    skipListener.onCloseClick();
                }
            }

            @Override
            public void onSkipClick() {
                if (skipListener != null) {
                    skipListener.onSkipClick();
                }

            }
        });
        // The loop toggle starts from the player's current looping flag, and the screen type from
        // the current scale type.
        titleView.setLoopState(mIsLooping);
        titleView.setScreenType(mCurrentScreenScaleType);
        titleView.setLoopListener(new TitleView.LoopListener() {
            @Override
            public void onClick(boolean isOpen) {
                setLooping(isOpen);
            }
        });
        bottomView.setDunListener(new BottomView.DanmakuListener() {
            @Override
            public void onClick(boolean isOpen) {
                // Opening shows the danmaku layer and the bottom bar's panel; closing hides both,
                // and either way code 5 is reported with the new state.
                if (isOpen) {
                    danmakuView.show();
                    bottomView.showPan();
                } else {
                    danmakuView.hide();
                    bottomView.hidePan();
                }
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", "弹幕开启状态");
                    object.put("vid", bean.getVid());
                    object.put("uid", bean.getUid());
                    object.put("isOpen", isOpen);
                    object.put("code", 5);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException e) {

                }
            }
        });

        // The danmaku layer is added before the default components.
        mController.addControlComponent(danmakuView);
        mController.addDefaultControlComponent(titleView, isLive, bottomView, uzContext, bean,listener);
        boolean hideControl = uzContext.optBoolean("hideControl", false);
        // "hideControl" removes every component just added, the image ad and danmaku layer
        // included.
        if (hideControl) {
            mController.removeAllControlComponent();
        }
        // Request headers from the entry are used when it has them; otherwise only the URL is set.
        if (bean.getHeaders() != null) {
            setUrl(url, bean.getHeaders());
        } else {
            setUrl(url);
        }

        if (autoPlay) {
            // This calls the overridden start, so a held ad view is started along with the player.
            start();
            try {
                JSONObject object = new JSONObject();
                object.put("text", "开始播放");
                object.put("vid", bean.getVid());
                object.put("uid", bean.getUid());
                object.put("code", 20);
                if (listener != null) {
                    listener.onClick(object);
                }
            } catch (JSONException e) {

            }
        }
    }

    //弹幕开启
    @Override
    public void openDanmaku() {
        // Goes through the bottom bar rather than the danmaku view.
        bottomView.dunmakuClick(true);

    }

    //弹幕关闭
    @Override
    public void closeDanmaku() {
        bottomView.dunmakuClick(false);
    }

    @Override
    public void addDanmaku(JSONObject danmakus) {
        if (danmakuView != null) {
            // Missing fields fall back to the danmaku view's current time, empty text, white and
            // size 14.
            long time = danmakus.optLong("time", danmakuView.getCurrentTime());
            String text = danmakus.optString("text", "");
            String color = danmakus.optString("color", "#FFFFFF");
            int size = danmakus.optInt("size", 14);
            danmakuView.addDanmaku(time, text, color, size);
        }
    }

    @Override
    public void addDanmakus(JSONArray danmakus) {
        if (danmakuView != null) {
            // A null or empty array adds nothing; each element uses the same defaults as
            // addDanmaku.
            if (danmakus != null && danmakus.length() > 0) {
                for (int i = 0; i < danmakus.length(); i++) {
                    JSONObject json = danmakus.optJSONObject(i);
                    long time = json.optLong("time", danmakuView.getCurrentTime());
                    String text = json.optString("text", "");
                    String color = json.optString("color", "#FFFFFF");
                    int size = json.optInt("size", 14);

                    danmakuView.addDanmaku(time, text, color, size);
                }
            }
        }
    }

    @Override
    public void addVipView() {
        // The VIP view is shown and hidden by the bottom bar.
        bottomView.showVipView();
    }

    @Override
    public void removeVipView() {
        bottomView.hideVipView();
    }

    @Override
    public void enterFullScreen() {
        // Acts only when not already in full screen; the argument is the inverted orientation
        // flag, not the target state.
        if (bottomView != null && !isFullScreen()) {
            bottomView.toggleFullScreen(!forceDeviceOrientation);
        }
    }

    @Override
    public void exitFullScreen() {
        // Acts only when in full screen and passes the same inverted flag as enterFullScreen, so
        // toggleFullScreen decides the direction.
        if (bottomView != null && isFullScreen()) {
            bottomView.toggleFullScreen(!forceDeviceOrientation);
        }

    }

    @Override
    public void pause() {
        // The ad view, when present, is paused together with the player.
        super.pause();
        if (adControlView != null) {
            adControlView.pause();
        }
    }

    @Override
    public void start() {
        // The ad view, when present, is started together with the player.
        super.start();
        if (adControlView != null) {
            adControlView.start();
        }
    }

    @Override
    public void skip() {
        // Does nothing when no video ad has been created.
        if (adControlView != null) {
            adControlView.skip();
        }
    }

    @Override
    public void clean() {
        // The ad view is released first, then the player is paused and released.
        if (adControlView != null) {
            adControlView.release();
        }
        pause();
        release();


    }


    @Override
    public void updateData(int index, VideoInfoModel videoBean) {
        // An index past the end is ignored; the bottom bar is not refreshed here.
        if (mBeans.size() - 1 >= index) {
            mBeans.set(index, videoBean);
        }
    }

    @Override
    public void updateAll(List<VideoInfoModel> beans) {
        // mCurPos is kept within a shorter list, and the bottom bar is given the new list.
        mBeans = beans;
        // E.g. mCurPos 5 with a new list of 3 becomes 3, and the bar is then told entry 2; with
        // mCurPos 0 the bar is not updated.
        mCurPos = Math.min(mCurPos, beans.size());
        if (mCurPos > 0) {
            bottomView.setData(mBeans, mCurPos - 1);
        }
    }

    @Override
    public void addComponent(JSONObject object) {
        // JSON errors from the bottom bar are swallowed.
        if (bottomView != null) {
            try {
                bottomView.addComponent(object);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public boolean isLock() {
        // Reports unlocked when there is no controller.
        if (mController != null) {
            return mController.isLocked();
        }
        return false;
    }

    @Override
    public void showSelectView() {
        if (bottomView != null) {
            // The selection, speed and DLNA views are opened on whichever bar owns them.
            bottomView.showSelectView();
        }
    }

    @Override
    public void showDlnaView() {
        if (titleView != null) {
            titleView.showDlnaView();
        }
    }

    @Override
    public void showSpeedView() {
        if (bottomView != null) {
            bottomView.showSpeedView();
        }
    }

    @Override
    public void showUserLabel() {
        if (titleView != null) {
            titleView.showUserLabel();
        }
    }

    @Override
    public void showDlnaControlView() {
        if (mController != null) {
            mController.showDlnaControlView();
        }
    }

    @Override
    public void hideUserLabel() {
        if (titleView != null) {
            titleView.hideUserLabel();
        }
    }

    @Override
    public void addUser(User user) {
        if (titleView != null) {
            titleView.addUser(user);
        }
    }

    @Override
    public void updateUsers(List<User> users) {
        if (titleView != null) {
            titleView.updateUsers(users);
        }
    }

    @Override
    public void updateMine(String avatar, String name) {
        if (titleView != null) {
            titleView.updateMine(avatar, name);
        }
    }

    @Override
    public void showTime() {
        if (titleView != null) {
            titleView.showTime();
        }
    }

    @Override
    public void updateTime(String time,String kll) {
        if (titleView != null) {
            // Both values go to the title bar, the second through updateKLL.
            titleView.updateTime(time);
            titleView.updateKLL(kll);
        }

    }

    @Override
    public void clearDanmaku() {
        if (danmakuView != null) {
            // Clears the danmaku comments.
            danmakuView.removeAllLiveDanmakus();
        }
    }

    @Override
    public void dmSeekTo(long msec) {
        if (danmakuView != null) {
            // Moves only the danmaku timeline, not the player.
            danmakuView.seekTo(msec);
        }

    }

    @Override
    public JSONObject getCurrentItem() {
        JSONObject object = new JSONObject();
        try {
            // mCurPos is one past the playing index; updateAll keeps it within a shorter list.
            int index = mCurPos - 1;
            // E.g. mCurPos 3 reports currentIndex 2 with that entry's vid and URL.
            VideoInfoModel bean = mBeans.get(index);
            object.put("currentIndex", index);
            object.put("vid", bean.getVid());
            object.put("url", bean.getUrl());
        } catch (JSONException e) {
        }
        return object;
    }

    @Override
    public void replay() {
        // Replays the current entry through playIndex, so a configured video ad plays again.
        playIndex(mCurPos - 1);
    }

    @Override
    public void dlnaStop() {
        if (mController != null) {
            mController.dlnaStop();
        }
    }

    @Override
    public void enterTinyWindow() {
        if (titleView != null) {
            // The title bar switches to its small-window form and the bottom bar is hidden.
            titleView.enterTinyWindow();
        }
        if (bottomView != null) {
            bottomView.setVisibility(View.GONE);
        }
    }

    @Override
    public void exitTinyWindow() {
        if (titleView != null) {
            // The title bar leaves its small-window form and the bottom bar is shown again.
            titleView.exitTinyWindow();
        }
        if (bottomView != null) {
            bottomView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setSpeed(float speed) {
        // The speed is applied to the player and cached for getSpeed.
        super.setSpeed(speed);
        currentSpeed = speed;
    }

    @Override
    public float getSpeed() {
        // Returns the cached value, not a value read back from the player.
        return currentSpeed;
    }
}
