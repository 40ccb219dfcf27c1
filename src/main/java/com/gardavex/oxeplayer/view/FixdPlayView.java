/*
 * Configures a fixed-position video player from one JSON object and runs a playlist through it.
 * setData stores the JSON and calls fixPlay, which builds the playlist from "data", sets up the
 * controller, title bar, bottom bar and danmaku layer, registers their listeners and plays the
 * item at "index". Playback goes through playStart, which may first run a pre-roll video ad, or
 * straight to start, which attaches an optional image ad and the item's components, sets the URL
 * and may autoplay. next, prev, playIndex, replay, getCurrentItem and the bottom-bar callbacks
 * share mCurPos, which they keep one past the playing item's 0-based index. User actions and ad
 * events go to the inherited listener as JSON objects with a numeric "code".
 */
package com.gardavex.oxeplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Toast;

import com.gardavex.oxeplayer.util.AssetUtil;
import com.gardavex.oxeplayer.util.ModuleUtil;
import com.gardavex.oxeplayer.view.component.AdImageView;
import com.gardavex.oxeplayer.view.component.AdVideoView;
import com.gardavex.oxeplayer.view.component.BottomView;
import com.gardavex.oxeplayer.view.component.MDanmakuView;
import com.gardavex.oxeplayer.view.component.TitleView;
import com.gardavex.oxeplayer.view.component.VodControlView;
import com.ox.player.exo.player.ExoVideoView;
import com.ox.player.exo.player.User;
import com.ox.player.exo.player.VideoInfoModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FixdPlayView extends ExoVideoView {

    /**
     * mContext is only assigned in setData, so the ad views built in playStart and start need
     * setData to have run first.
     */
    private Context mContext;
    /**
     * The controller and the three bars are created once per view when its fields initialise, and
     * are reused for every item of the playlist.
     */
    private StandardVideoController mController = new StandardVideoController(getContext());
    private BottomView bottomView = new BottomView(getContext());//底部控制条
    private MDanmakuView danmakuView = new MDanmakuView(getContext());//弹幕控件
    private TitleView titleView = new TitleView(getContext());//顶部控制条
    /**
     * Holds the pre-roll ad view. playStart replaces it each time a video ad is shown. pause,
     * start, skip and clean forward to it while it is non-null.
     */
    private AdVideoView adControlView;

    private JSONArray mStyles;// 视频按钮自定义管理

    /**
     * fixPlay reads it with a default of true. The bars and toggleFullScreen are always given its
     * inverse.
     */
    private boolean forceDeviceOrientation;

    /**
     * Holds the playing index plus one. Index 0 gives 1, so mBeans.get(mCurPos) is the next item
     * and mBeans.get(mCurPos - 2) is the previous one.
     */
    private int mCurPos;//记录当前播放的第几个
    private List<VideoInfoModel> mBeans;
    /**
     * This is the setup JSON passed to setData. fixPlay, playStart and start read their options
     * from it on each call, so the same options apply to every later item.
     */
    private JSONObject uzContext;

    private int radius = 0;// 圆角半径
    private boolean openCache;// 是否使用缓存
    private boolean selectAutoPlay;
    /**
     * Starts at 1.0 and tracks the last speed set, either by the bottom bar or through setSpeed.
     */
    private float currentSpeed = 1.0f;

    public FixdPlayView(Context context) {
        super(context);
    }

    public FixdPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixdPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clips all child drawing to the view bounds with corners rounded by radius. A radius of 0
     * gives a plain rectangle. The path is rebuilt on every draw, so a size change is picked up at
     * once.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        Path path = new Path();
        RectF rect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // From API 28, apps targeting that level may not use clip ops that can expand the clip,
        // such as REPLACE, so only the intersecting clipPath is used there.
        if (Build.VERSION.SDK_INT >= 28) {
            canvas.clipPath(path);
        } else {
            canvas.clipPath(path, Region.Op.REPLACE);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * The fields must be stored before fixPlay runs, because it reads openCache and uzContext.
     * Only after that does "isLandscape" take effect: when true it puts the bottom bar into full
     * screen, and the title bar gets the flag either way.
     */
    @Override
    public void setData(JSONObject jsonObject, boolean isLive, boolean openCache, int radius) {
        this.radius = radius;
        this.openCache = openCache;
        this.uzContext = jsonObject;
        mContext = getContext();
        mStyles = jsonObject.optJSONArray("styles");
        fixPlay(isLive);

        boolean landscape = jsonObject.optBoolean("isLandscape", false);
        if (landscape) {
            bottomView.toggleFullScreen(true);
        }
        titleView.toggleFullScreen(landscape);
    }

    /**
     * Each option is read with a default, so a missing key keeps the built-in behaviour, such as
     * "loop" false and "scaleMode" 0. The "data" list must hold the item at "index", because
     * mBeans.get(mCurPos) throws for an index outside the list. All bar listeners are registered
     * before playStart, so they already handle events from the first item.
     */
    public void fixPlay(boolean isLive) {
        final VideoInfoModel bean;
        setCacheEnabled(openCache);

        forceDeviceOrientation = uzContext.optBoolean("forceDeviceOrientation", true);
        boolean showBottomProcess = uzContext.optBoolean("showBottomProcess", true);
        boolean showSelect = uzContext.optBoolean("showSelect", true);
        boolean showSpeed = uzContext.optBoolean("showSpeed", true);
        boolean smallGestureSlide = uzContext.optBoolean("smallGestureSlide", true);
        boolean fullGestureSlide = uzContext.optBoolean("fullGestureSlide", true);
        boolean isDrag = uzContext.optBoolean("isDrag", true);
        boolean loop = uzContext.optBoolean("loop", false);
        JSONObject seekbarStyle = uzContext.optJSONObject("seekbarStyle");
        JSONObject fullSmallIcon = uzContext.optJSONObject("fullSmallIcon");
        JSONObject playIcon = uzContext.optJSONObject("playIcon");
        JSONObject lockIcon = uzContext.optJSONObject("lockIcon");
        String shotIcon = uzContext.optString("shotIcon", "");
        String nextIcon = uzContext.optString("nextIcon", "");
        int scaleMode = uzContext.optInt("scaleMode", 0);
        AssetUtil.getInstance().setScaleMode(scaleMode);
        selectAutoPlay = uzContext.optBoolean("selectAutoPlay", true);
        boolean showShot = uzContext.optBoolean("showShot", true);
        boolean showLock = uzContext.optBoolean("showLock", true);
        String failText = uzContext.optString("failText", "");
        JSONObject dm = uzContext.optJSONObject("dmSize");

        setLooping(loop);

        // Assigning the list replaces any earlier playlist, so calling fixPlay again starts over
        // from "index".
        mBeans = ModuleUtil.getfixdList(uzContext.optJSONArray("data"), isLive);
        setVideoController(mController);
        // "index" is 0-based here. It is moved to the one-past form only at the end of this
        // method, after bean has been read.
        mCurPos = uzContext.optInt("index", 0);
        bean = mBeans.get(mCurPos);
        danmakuView.setDanmakuSize(dm);
        bottomView.mIsShowBottomProgress = showBottomProcess;
        bottomView.setData(mBeans, mCurPos);
        bottomView.setStyles(mStyles);
        bottomView.showSelect(showSelect);
        bottomView.showSpeed(showSpeed);
        bottomView.setIsDrag(isDrag);
        // Both bars get the inverse flag, so the default of true passes false to each.
        bottomView.setForceDeviceOrientation(!forceDeviceOrientation);
        titleView.setForceDeviceOrientation(!forceDeviceOrientation);

        mController.setLockStyle(lockIcon);
        mController.setShotStyle(shotIcon);
        mController.showShot(showShot);
        mController.showLock(showLock);
        mController.setFailText(failText);

        bottomView.setProgressStyle(seekbarStyle);
        bottomView.setFullStyle(fullSmallIcon);
        bottomView.setPlayStyle(playIcon);
        bottomView.setNextStyle(nextIcon);

        // A speed picked in the bottom bar is stored in currentSpeed and passed to the controller,
        // so getSpeed reports it.
        bottomView.setOnSpeedListener(new BottomView.OnSpeedListener() {
            @Override
            public void onSpeedChange(float speed) {
                currentSpeed = speed;
                mController.setSpeed(speed);
            }
        });
        mController.setEnableInFull(fullGestureSlide);
        mController.setEnableInNormal(smallGestureSlide);
        // Every progress report carries the vid, uid and url of the item that plays, as the
        // controller hands it over.
        mController.setOnProcessListener(new StandardVideoController.OnProcessListener() {
            @Override
            public void onProcessChanged(VideoInfoModel bean, int position) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("vid", bean.getVid());
                    object.put("uid", bean.getUid());
                    object.put("url", bean.getUrl());
                    object.put("position", position);
                    object.put("code", 1);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException ignored) {

                }
            }
        });
        // position is 0-based, so mCurPos becomes position + 1 to keep the one-past form. The
        // choice is reported with code 11 before anything else. Playback only switches when
        // "selectAutoPlay" is true, and it uses start, so no pre-roll video ad runs for the chosen
        // item.
        bottomView.setOnRateSwitchListener(new BottomView.OnRateSwitchListener() {
            @Override
            public void onRateChange(VideoInfoModel infoModel, int position) {
                mCurPos = position + 1;
                JSONObject object = new JSONObject();
                try {
                    object.put("vid", infoModel.getVid());
                    object.put("uid", infoModel.getUid());
                    object.put("url", infoModel.getUrl());
                    object.put("index", position);
                    object.put("code", 11);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException ignored) {

                }
                // The old item's player is released and the controller emptied, so start builds
                // the new item's components on a clean controller.
                if (selectAutoPlay) {
                    release();
                    mController.removeAllControlComponent();
                    start(infoModel);
                }
            }
        });
        // Handles next the same way as the rate switch, moving mCurPos to the new index plus one,
        // but sends no report to the listener.
        bottomView.setOnNextListener(new BottomView.OnNextListener() {
            @Override
            public void onNextChange(VideoInfoModel infoModel, int position) {
                mCurPos = position + 1;
                if (selectAutoPlay) {
                    release();
                    mController.removeAllControlComponent();
                    start(infoModel);
                }
            }
        });
        bottomView.setOnActionListener(new BottomView.OnActionListener() {
            @Override
            public void onClick(JSONObject jobj) {
                try {
                    // These keys, of the item that plays (mCurPos is one past it), are added to
                    // the JSON object that the bottom bar passes in, so the caller's object is
                    // changed.
                    VideoInfoModel bean = mBeans.get(mCurPos - 1);
                    jobj.put("vid", bean.getVid());
                    jobj.put("uid", bean.getUid());
                    if (listener != null) {
                        listener.onClick(jobj);
                    }
                } catch (JSONException ignored) {
                }
            }
        });
        // style picks the danmaku setting and process supplies its value. Style 1 sets the alpha
        // to process / 100, so 50 gives 0.5. Style 2 sets the maximum line count against the
        // bottom bar's height.
        bottomView.setOnSeekListener(new BottomView.OnSeekListener() {
            @Override
            public void onChange(int style, int process) {
                if (style == 1) {
                    danmakuView.setAlpha(process / 100f);
                } else if (style == 2) {
                    danmakuView.setMaximumLines(process, bottomView.getHeight());
                } else if (style == 4) {//速度
                    if (process == 1) {
                        danmakuView.setScrollSpeed(2.4f);
                    } else if (process == 2) {
                        danmakuView.setScrollSpeed(1.8f);
                    } else if (process == 3) {
                        danmakuView.setScrollSpeed(1.2f);
                    } else if (process == 4) {
                        danmakuView.setScrollSpeed(0.8f);
                    } else if (process == 5) {
                        danmakuView.setScrollSpeed(0.6f);
                    }
                } else if (style == 3) {
                    // Style 3 maps process to the text scale the other way round, from 1 → 0.6 up
                    // to 5 → 2.4. Other values leave the size as it was.
                    if (process == 1) {
                        danmakuView.setTextSize(0.6f);
                    } else if (process == 2) {
                        danmakuView.setTextSize(0.8f);
                    } else if (process == 3) {
                        danmakuView.setTextSize(1.2f);
                    } else if (process == 4) {
                        danmakuView.setTextSize(1.8f);
                    } else if (process == 5) {
                        danmakuView.setTextSize(2.4f);
                    }
                }
            }
        });
        // Keeps the danmaku timeline at the same position when the user seeks on the progress bar.
        bottomView.setOnProgressSeekListener(new VodControlView.OnProgressSeekListener() {
            @Override
            public void onChange(long positon) {
                if (danmakuView != null) {
                    danmakuView.seekTo(positon);
                }
            }
        });
        // Converts the 0-based start index to the one-past form before the first item plays.
        mCurPos++;
        playStart(bean);
    }

    /**
     * The pre-roll video ad from "vad" only runs when that object is non-empty, its "isShow" is
     * true and its "url" is non-empty; otherwise the item goes straight to start. The defaults
     * are: skip button shown, type "video", duration 10.
     */
    private void playStart(final VideoInfoModel bean) {
        JSONObject vad = uzContext.optJSONObject("vad");

        if (vad != null && vad.length() > 0) {
            boolean isShow = vad.optBoolean("isShow", false);
            boolean isShowSkip = vad.optBoolean("isShowSkip", true);
            String adType = vad.optString("type", "video");
            int duration = vad.optInt("duration", 10);
            if (isShow) {
                // The earlier ad view is released and dropped before a new one is made, so only
                // one pre-roll ad is active at a time.
                if (adControlView != null) {
                    adControlView.release();
                    adControlView = null;
                }
                final String url = vad.optString("url", "");
                if (url != null && url.length() > 0) {
                    adControlView = new AdVideoView(mContext);
                    boolean showBack = uzContext.optBoolean("showBack", true);
                    if (showBack) {
                        adControlView.showBack();
                    }
                    // onAdClick (code 2), onTimeClick (15), onBack (0) and detail (12) only report
                    // to the listener. onSkipAd (14) and onComplete (16) report and then start the
                    // item, while onSkip starts it without reporting.
                    adControlView.setListener(new AdVideoView.AdVideoListener() {
                        @Override
                        public void onAdClick() {
                            try {
                                JSONObject adjb = new JSONObject();
                                adjb.put("ad1", vad);
                                adjb.put("vid", bean.getVid());
                                adjb.put("uid", bean.getUid());
                                adjb.put("text", "vad点击返回");
                                adjb.put("code", 2);
                                if (listener != null) {
                                    listener.onClick(adjb);
                                }
                            } catch (JSONException ignored) {
                            }
                        }

                        @Override
                        public void onSkipAd() {
                            try {
                                JSONObject adjb = new JSONObject();
                                adjb.put("ad1", vad);
                                adjb.put("vid", bean.getVid());
                                adjb.put("uid", bean.getUid());
                                adjb.put("text", "Skip点击返回");
                                adjb.put("code", 14);
                                if (listener != null) {
                                    listener.onClick(adjb);
                                }
                            } catch (JSONException ignored) {
                            }
                            // The player is released and the controller emptied, so start begins
                            // the item on an empty controller once the ad ends.
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        @Override
                        public void onComplete() {
                            try {
                                JSONObject adjb = new JSONObject();
                                adjb.put("text", "广告播放完成事件");
                                adjb.put("code", 16);
                                if (listener != null) {
                                    listener.onClick(adjb);
                                }
                            } catch (JSONException ignored) {
                            }
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        @Override
                        public void onBack() {
                            try {
                                JSONObject adjb = new JSONObject();
                                adjb.put("text", "返回按钮点击");
                                adjb.put("code", 0);
                                if (listener != null) {
                                    listener.onClick(adjb);
                                }
                            } catch (JSONException ignored) {
                            }
                        }

                        @Override
                        public void detail() {
                            try {
                                JSONObject adjb = new JSONObject();
                                adjb.put("text", "广告详情按钮点击");
                                adjb.put("code", 12);
                                if (listener != null) {
                                    listener.onClick(adjb);
                                }
                            } catch (JSONException ignored) {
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
                                JSONObject adjb = new JSONObject();
                                adjb.put("ad1", vad);
                                adjb.put("vid", bean.getVid());
                                adjb.put("uid", bean.getUid());
                                adjb.put("text", "Skip点击返回");
                                adjb.put("code", 15);
                                if (listener != null) {
                                    listener.onClick(adjb);
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    });
                    // The item itself only starts from one of the ad callbacks above, after the ad
                    // has been added and started.
                    mController.addControlComponent(adControlView);
                    adControlView.play(url, isShowSkip, adType, duration);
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
     * The next index is mCurPos itself. With 3 items and index 0 playing, mCurPos is 1, so item 1
     * plays and mCurPos becomes 2. When index 2 plays, mCurPos is 3, which is past size - 1 = 2,
     * so a toast is shown instead. A one-item list replays item 0 and leaves mCurPos alone. Both
     * paths go through playStart, so the pre-roll ad can run again.
     */
    @Override
    public void next() {
        if (mBeans.size() > 1) {
            if (mCurPos <= mBeans.size() - 1) {
                VideoInfoModel bean = mBeans.get(mCurPos);
                bottomView.setData(mBeans, mCurPos);
                mCurPos++;
                release();
                mController.removeAllControlComponent();
                playStart(bean);
            } else {
                Toast.makeText(getContext(), "没有下一集了!", Toast.LENGTH_LONG).show();
            }
        } else {
            VideoInfoModel model = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            playStart(model);
        }
    }

    /**
     * The previous index is mCurPos - 2. With index 2 playing, mCurPos is 3, so item 1 plays and
     * mCurPos becomes 2. At index 0, mCurPos - 2 is -1 and a toast is shown. Unlike next, this
     * calls start directly, so no pre-roll video ad runs.
     */
    @Override
    public void prev() {
        if (mBeans.size() > 1) {
            if (mCurPos <= mBeans.size() && mCurPos - 2 >= 0) {
                VideoInfoModel bean = mBeans.get(mCurPos - 2);
                bottomView.setData(mBeans, mCurPos - 2);
                mCurPos--;
                release();
                mController.removeAllControlComponent();
                start(bean);
            } else {
                Toast.makeText(getContext(), "没有上一集了!", Toast.LENGTH_LONG).show();
            }
        } else {
            VideoInfoModel model = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            start(model);
        }
    }

    /**
     * With more than one item, an index outside 0 to size - 1 does nothing and shows no toast. A
     * one-item list replays item 0 whatever index is given. A valid index sets mCurPos to index +
     * 1 and goes through playStart.
     */
    @Override
    public void playIndex(int index) {
        if (mBeans.size() > 1) {
            if (mCurPos <= mBeans.size() && index >= 0 && index < mBeans.size()) {
                VideoInfoModel bean = mBeans.get(index);
                bottomView.setData(mBeans, index);
                mCurPos = index + 1;
                release();
                mController.removeAllControlComponent();
                playStart(bean);
            }
        } else {
            VideoInfoModel model = mBeans.get(0);
            bottomView.setData(mBeans, 0);
            release();
            mController.removeAllControlComponent();
            playStart(model);
        }
    }

    /**
     * Each call adds a new AdImageView when "ad" has "isShow" true, reporting its clicks with code
     * 3. It also registers the title and bottom listeners again, so their reports carry this bean.
     * Defaults are "autoPlay" true and "showKipe" false.
     */
    private void start(final VideoInfoModel bean) {
        boolean autoPlay = uzContext.optBoolean("autoPlay", true);
        boolean showKipe = uzContext.optBoolean("showKipe", false);
        JSONObject ad = uzContext.optJSONObject("ad");
        if (ad != null && ad.length() > 0) {
            boolean showAd = ad.optBoolean("isShow", false);
            if (showAd) {
                AdImageView adView = new AdImageView(mContext);
                adView.setAdImage(ad);
                adView.setListener(new AdImageView.AdImageListener() {
                    @Override
                    public void onAdClick() {
                        try {
                            JSONObject adjb = new JSONObject();
                            adjb.put("text", " 点击返回");
                            adjb.put("vid", bean.getVid());
                            adjb.put("uid", bean.getUid());
                            adjb.put("ad", ad);
                            adjb.put("code", 3);
                            if (listener != null) {
                                listener.onClick(adjb);
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                });
                mController.addControlComponent(adView);
            }
        }
        String title = bean.getTitle();
        final boolean isLive = bean.isLive();
        String url = bean.getUrl();
        titleView.setTitle(title);
        titleView.setOnSkipListener(new TitleView.OnSkipListener() {
            @Override
            public void onCloseClick() {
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
        // The title bar is given the inherited looping state and scale type, and its loop toggle
        // calls setLooping on this player.
        titleView.setLoopState(mIsLooping);
        titleView.setScreenType(mCurrentScreenScaleType);
        titleView.setLoopListener(new TitleView.LoopListener() {
            @Override
            public void onClick(boolean isLoop) {
                setLooping(isLoop);
            }
        });
        // Toggling danmaku shows or hides both the layer and the bar's panel, then reports the new
        // state with code 5 for this bean.
        bottomView.setDunListener(new BottomView.DanmakuListener() {
            @Override
            public void onClick(boolean isOpen) {
                if (isOpen) {
                    danmakuView.show();
                    bottomView.showPan();
                } else {
                    danmakuView.hide();
                    bottomView.hidePan();
                }
                try {
                    JSONObject jsv = new JSONObject();
                    jsv.put("text", "弹幕开启状态");
                    jsv.put("vid", bean.getVid());
                    jsv.put("uid", bean.getUid());
                    jsv.put("isOpen", isOpen);
                    jsv.put("code", 5);
                    if (listener != null) {
                        listener.onClick(jsv);
                    }
                } catch (JSONException ignored) {
                }
            }
        });
        mController.showKipe(showKipe);
        mController.addControlComponent(danmakuView);
        mController.addDefaultControlComponent(titleView, isLive, bottomView, uzContext, bean, listener);
        // With "hideControl" true both bars are removed right after they are added, which leaves
        // the danmaku layer and any ad views in place.
        if (uzContext.optBoolean("hideControl", false)) {
            mController.removeControlComponent(bottomView);
            mController.removeControlComponent(titleView);
        }

        // The item's headers are passed with the URL only when the item has any.
        if (bean.getHeaders() != null) {
            setUrl(url, bean.getHeaders());
        } else {
            setUrl(url);
        }
        // With "autoPlay" false the URL is set, but playback waits for an explicit start() call.
        if (autoPlay) {
            start();
        }
    }

    @Override
    public void openDanmaku() {
        bottomView.dunmakuClick(true);
    }

    @Override
    public void closeDanmaku() {
        bottomView.dunmakuClick(false);
    }

    /**
     * A missing "time" places the danmaku at the layer's current time. The other defaults are
     * empty text, white "#FFFFFF" and size 14.
     */
    @Override
    public void addDanmaku(final JSONObject obj) {
        if (danmakuView != null) {
            long time = obj.optLong("time", danmakuView.getCurrentTime());
            String text = obj.optString("text", "");
            String color = obj.optString("color", "#FFFFFF");
            int size = obj.optInt("size", 14);
            danmakuView.addDanmaku(time, text, color, size);
        }
    }

    /**
     * Each entry is read with the same defaults as addDanmaku. A null or empty array adds nothing.
     */
    @Override
    public void addDanmakus(final JSONArray arr) {
        if (danmakuView != null && arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                long time = obj.optLong("time", danmakuView.getCurrentTime());
                String text = obj.optString("text", "");
                String color = obj.optString("color", "#FFFFFF");
                int size = obj.optInt("size", 14);
                danmakuView.addDanmaku(time, text, color, size);
            }
        }
    }

    @Override
    public void addVipView() {
        bottomView.showVipView();
    }

    @Override
    public void removeVipView() {
        bottomView.hideVipView();
    }

    /**
     * Only toggles when not already in full screen, and exitFullScreen only when in full screen,
     * so repeated calls do nothing. Both pass the inverse of forceDeviceOrientation.
     */
    @Override
    public void enterFullScreen() {
        if (bottomView != null && !isFullScreen()) {
            bottomView.toggleFullScreen(!forceDeviceOrientation);
        }
    }

    @Override
    public void exitFullScreen() {
        if (bottomView != null && isFullScreen()) {
            bottomView.toggleFullScreen(!forceDeviceOrientation);
        }
    }

    /**
     * pause and start also pause or resume the pre-roll ad view when one exists, so the ad follows
     * the player's state.
     */
    @Override
    public void pause() {
        super.pause();
        if (adControlView != null) {
            adControlView.pause();
        }
    }

    @Override
    public void start() {
        super.start();
        if (adControlView != null) {
            adControlView.start();
        }
    }

    /**
     * Acts only on the pre-roll ad. With no ad view it does nothing.
     */
    @Override
    public void skip() {
        if (adControlView != null) {
            adControlView.skip();
        }
    }

    /**
     * Releases the ad view and the bottom bar first, then pauses and releases the player itself.
     */
    @Override
    public void clean() {
        if (adControlView != null) {
            adControlView.release();
        }
        if (bottomView != null) {
            bottomView.release();
        }
        pause();
        release();
    }

    /**
     * Replaces one entry in place and leaves mCurPos unchanged, so a new model for the playing
     * item is only used when it is next played, for example through replay. An index past the end
     * is ignored.
     */
    @Override
    public void updateData(int index, VideoInfoModel model) {
        if (mBeans.size() - 1 >= index) {
            mBeans.set(index, model);
        }
    }

    @Override
    public void updateAll(List<VideoInfoModel> datas) {
        // mCurPos is kept within a shorter list, and the bottom bar is given the new list.
        this.mBeans = datas;
        // For example, mCurPos 5 with a new list of 3 becomes 3, so the bar marks item 2. An empty
        // list gives 0, and the bar is left as it was. The playing item is not restarted.
        mCurPos = Math.min(mCurPos, datas.size());
        if (mCurPos > 0) {
            bottomView.setData(mBeans, mCurPos - 1);
        }
    }

    @Override
    public void addComponent(JSONObject jobj) {
        if (bottomView != null) {
            try {
                bottomView.addComponent(jobj);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Returns the controller's lock state, or false when there is no controller.
     */
    @Override
    public boolean isLock() {
        if (mController != null) {
            return mController.isLocked();
        }
        return false;
    }

    @Override
    public void showSelectView() {
        if (bottomView != null) {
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
    public void showDlnaControlView() {
        if (mController != null) {
            mController.showDlnaControlView();
        }
    }

    @Override
    public void showUserLabel() {
        if (titleView != null) {
            titleView.showUserLabel();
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
    public void updateUsers(List<User> userList) {
        if (titleView != null) {
            titleView.updateUsers(userList);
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

    /**
     * One call updates both the time and the kll text on the title bar.
     */
    @Override
    public void updateTime(String time, String kll) {
        if (titleView != null) {
            titleView.updateTime(time);
            titleView.updateKLL(kll);
        }
    }

    @Override
    public void clearDanmaku() {
        if (danmakuView != null) {
            danmakuView.removeAllDanmakus(true);
        }
    }

    /**
     * Moves only the danmaku timeline. The video position is not changed.
     */
    @Override
    public void dmSeekTo(long time) {
        if (danmakuView != null) {
            danmakuView.seekTo(time);
        }
    }

    /**
     * "currentIndex" is returned 0-based, along with the item's "vid" and "url". On a
     * JSONException the object keeps whatever was put before the failure.
     */
    @Override
    public JSONObject getCurrentItem() {
        JSONObject data = new JSONObject();
        try {
            // mCurPos is one past the playing item.
            VideoInfoModel bean = mBeans.get(mCurPos - 1);
            data.put("currentIndex", mCurPos - 1);
            data.put("vid", bean.getVid());
            data.put("url", bean.getUrl());
        } catch (JSONException ignored) {
        }
        return data;
    }

    /**
     * Goes through playIndex, so the pre-roll ad can run again. With a one-item list, item 0
     * plays.
     */
    @Override
    public void replay() {
        // mCurPos - 1 is the playing item, since mCurPos is one past it.
        playIndex(mCurPos - 1);
    }

    @Override
    public void dlnaStop() {
        if (mController != null) {
            mController.dlnaStop();
        }
    }

    /**
     * Entering the tiny window hides the bottom bar with GONE, and exitTinyWindow makes it visible
     * again.
     */
    @Override
    public void enterTinyWindow() {
        if (titleView != null) {
            titleView.enterTinyWindow();
        }
        if (bottomView != null) {
            bottomView.setVisibility(GONE);
        }
    }

    @Override
    public void exitTinyWindow() {
        if (titleView != null) {
            titleView.exitTinyWindow();
        }
        if (bottomView != null) {
            bottomView.setVisibility(VISIBLE);
        }
    }

    /**
     * Passes the speed to the player, then stores it so that getSpeed returns it.
     */
    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        currentSpeed = speed;
    }

    /**
     * Returns the speed last set, from the bottom bar or through setSpeed.
     */
    @Override
    public float getSpeed() {
        return currentSpeed;
    }
}
