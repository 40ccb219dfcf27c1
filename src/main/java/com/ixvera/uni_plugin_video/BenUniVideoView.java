/*
 * Embeds an AllControlVideo player as a uni-app component and reports what the player does back to
 * the page as "videoGlobalEvent" global events. initComponentHostView creates the player and wires
 * its pause, back and speed listeners. dataFromUni parses the "data" property into UniData, copies
 * its display flags into fields, plays only the first source, and builds a GSYVideoOptionBuilder
 * whose callbacks call the send*Event helpers. updateResource later reuses that builder and the
 * cached flags to swap only the URL, title and cover. The JS methods and Activity lifecycle hooks
 * act on the shared video and orientationUtils, and each one returns early while video is null.
 */
package com.ixvera.uni_plugin_video;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixvera.uni_plugin_video.plugin.AllControlVideo;
import com.ixvera.uni_plugin_video.plugin.beans.DanmuBean;
import com.ixvera.uni_plugin_video.plugin.beans.UniData;
import com.ixvera.uni_plugin_video.plugin.beans.VideoSourceBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BenUniVideoView extends UniComponent<AllControlVideo> {
    public final static String TAG = "BenUniVideoView";
    private Context mContext;
    /**
     * Created in initComponentHostView; the null checks in every JS method cover calls made before
     * the host view exists.
     */
    AllControlVideo video = null;
    /**
     * Only set to true, in onPrepared; onActivityDestroy releases the current player only once
     * this is set.
     */
    boolean isPlay = false;

    //顶部控制按钮
     boolean showBackButton = true;//返回按钮
     /**
      * These flags and showBackButton above are overwritten from UniData on each dataFromUni call,
      * so the initializers apply only before the first call; updateResource reads autoPlay as the
      * last call left it.
      */
     boolean showRateButton = false;//倍速按钮
     boolean showDanmuButton = false;//弹幕按钮

     boolean autoPlay = true;//自动播放

    //视频设置
     boolean smallGestureSlide = true;//是否允许小窗口手势滑动
     boolean isDrag = true;//手势拖动
    /**
     * Passed to video.setScreenMode at the end of dataFromUni and replaced by the setScreenMode JS
     * method.
     */
    int screenMode = 0;

    public BenUniVideoView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
    }

    public BenUniVideoView(UniSDKInstance instance, AbsVContainer parent,
                           AbsComponentData basicComponentData) {
        this(instance, parent, 0, basicComponentData);
    }

    @Override
    protected AllControlVideo initComponentHostView(Context context) {
        // Kept because dataFromUni needs it to be an Activity for OrientationUtils, and loadCover
        // and the fullscreen calls use it too.
        mContext = context;
        video = new AllControlVideo(context);

        //倍速监听事件
        video.setSpeedListener(speed ->  sendSpeedEvent(speed));

        // Pause and back clicks become events with codes 2 and 0; resume sends nothing.
        video.setCustomListener(new AllControlVideo.ICustomListener() {
            @Override
            public void onPlayResume() {

            }

            @Override
            public void onPlayPause() {
                sendPauseEvent();
            }

            @Override
            public void onBackClicked() {
                sendBackEvent();
            }
        });
        return video;
    }

    /**
     * Each send*Event helper puts a numeric code, plus an optional "detail" map, into the payload:
     * 0 back, 1 start clicked, 2 pause, 3 prepared, 4 fullscreen change, 5 playback finished, 6
     * seek end, 7 progress, 8 error.
     */
    private void sendBackEvent() {
        Map<String, Object> params = new HashMap<>();
        params.put("code", 0);
        mUniSDKInstance.fireGlobalEventCallback("videoGlobalEvent", params);
    }

    private void sendPlayingEvent() {
        Map<String, Object> params = new HashMap<>();
        params.put("code", 1);
        mUniSDKInstance.fireGlobalEventCallback("videoGlobalEvent", params);
    }

    private void sendPauseEvent() {
        Map<String, Object> params = new HashMap<>();
        params.put("code", 2);
        mUniSDKInstance.fireGlobalEventCallback("videoGlobalEvent", params);
    }

    private void sendPlayPreparedEvent() {
        Map<String, Object> params = new HashMap<>();
        params.put("code", 3);
        mUniSDKInstance.fireGlobalEventCallback("videoGlobalEvent", params);
    }

    /**
     * detail.isFull is true on entering fullscreen and false on leaving it.
     */
    private void sendChangeFullEvent(boolean isFull) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", 4);
        Map<String, Object> detailMap = new HashMap<>();
        detailMap.put("isFull", isFull);
        params.put("detail", detailMap);
        // The map is built first, but the event is dropped when there is no SDK instance to fire
        // it on.
        if (mUniSDKInstance == null) {
            return;
        }
        mUniSDKInstance.fireGlobalEventCallback("videoGlobalEvent", params);
    }

    private void sendPlayCompleteEvent() {
        Map<String, Object> params = new HashMap<>();
        params.put("code", 5);
        if (mUniSDKInstance == null) {
            return;
        }
        mUniSDKInstance.fireGlobalEventCallback("videoGlobalEvent", params);
    }

    private void sendSeekEndEvent() {
        Map<String, Object> params = new HashMap<>();
        params.put("code", 6);
        if (mUniSDKInstance == null) {
            return;
        }
        mUniSDKInstance.fireGlobalEventCallback("videoGlobalEvent", params);
    }

    /**
     * The progress listener turns both positions into strings with "" + value, so the page gets
     * strings, not numbers.
     */
    private void sendPlayProgressEvent(String currentTime, String totalTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", 7);
        Map<String, Object> detailMap = new HashMap<>();
        detailMap.put("currentTime", currentTime);
        detailMap.put("totalTime", totalTime);
        params.put("detail", detailMap);
        if (mUniSDKInstance == null) {
            return;
        }
        mUniSDKInstance.fireGlobalEventCallback("videoGlobalEvent", params);
    }

    private void sendPlayErrorEvent() {
        Map<String, Object> params = new HashMap<>();
        params.put("code", 8);
        if (mUniSDKInstance == null) {
            return;
        }
        mUniSDKInstance.fireGlobalEventCallback("videoGlobalEvent", params);
    }

    /**
     * Only logs the object and its isLive value and changes no player state.
     */
    @UniComponentProp(name = "isLive")
    public void isLiveFromUni(JSONObject json) {
        if (json == null) {
            Log.e(TAG, " object is null");
            return;
        }
        Log.e(TAG, JSONObject.toJSONString(json));
        Log.e(TAG, "" + (boolean) json.get("isLive"));
    }

    /**
     * Only logs the style object.
     */
    @UniComponentProp(name = "style")
    public void styleFromUni(JSONObject json) {
        if (json == null) {
            Log.e(TAG, "styleFromUni object is null");
            return;
        }
        Log.e(TAG, "styleFromUni" + JSONObject.toJSONString(json));
    }

    /**
     * Rebuilt on every dataFromUni call and read by full, exitFull, the lock listener and
     * onActivityDestroy, which all skip their work while it is null.
     */
    OrientationUtils orientationUtils;
    /**
     * Kept after dataFromUni so updateResource can change the source without setting the callbacks
     * and options again.
     */
    GSYVideoOptionBuilder gsyVideoOption;

    /**
     * Holds the last cover view; a call without a thumb leaves the old view here but does not use
     * it.
     */
    ImageView thumbImage;

    @UniComponentProp(name = "data")
    public void dataFromUni(JSONObject json) {
        if (json == null) {
            Log.e(TAG, " dataFromUni object is null");
            return;
        }
        // OrientationUtils needs an Activity, so with any other context no player setup happens.
        if (!(mContext instanceof Activity))
            return;

        if (video == null)
            return;

        // Round-trips through a JSON string to bind the generic object onto UniData.
        UniData data = JSON.parseObject(json.toJSONString(), UniData.class);
        if (data == null) return;
        // Selects the IJK player manager before the builder is applied to the video.
        PlayerFactory.setPlayManager(IjkPlayerManager.class);


        showBackButton = data.isShowBackButton();
        showRateButton = data.isShowRateButton();
        showDanmuButton = data.isShowDanmuButton();
        autoPlay = data.isAutoPlay();
        smallGestureSlide = data.isSmallGestureSlide();
        isDrag = data.isDrag();
        screenMode = data.getScreenMode();


        List<VideoSourceBean> list = data.getData();
        // Only the first source is played; any further entries in the list are ignored.
        if (list == null || list.isEmpty()) return;

        VideoSourceBean item = list.get(0);

        if (item == null) return;

        String url = item.getUrl();
        String thumb = item.getThumb();
        String title = item.getTitle();

        //封面
        if (!TextUtils.isEmpty(thumb)) {
            thumbImage = new ImageView(mContext);
            loadCover(thumbImage, thumb);
        }
        //弹幕
        List<DanmuBean> danmu = item.getDanmu();
        if (danmu != null && !danmu.isEmpty()) {
            // Danmaku from the source are passed to the player on each call that carries a
            // non-empty list.
            video.addDanmaku(danmu);
        }

        //外部辅助的旋转，帮助全屏
        if (orientationUtils != null) {
            // The previous helper's listener is released before it is replaced, so repeated data
            // updates don't leave an old one listening.
            orientationUtils.releaseListener();
        }
        orientationUtils = new OrientationUtils((Activity) mContext, video);
        //初始化不打开外部的旋转
        orientationUtils.setEnable(false);
        video.bindOrientationUtils(orientationUtils);
        // Forces landscape and then opens window fullscreen, hiding the action bar and status bar;
        // the full() JS method does the same.
        video.getFullscreenButton().setOnClickListener(v -> {
            //直接横屏
            orientationUtils.resolveByClick();
            //第一个true是否需要隐藏actionbar，第二个true是否需要隐藏statusbar
            video.startWindowFullscreen(mContext, true, true);
        });
        // Applied again in onQuitFullscreen so the speed button matches showRateButton after
        // leaving fullscreen.
        video.speedEnable(showRateButton);


        gsyVideoOption = new GSYVideoOptionBuilder();
        //放大原视频图片
        video.setEnlargeImageRes(R.drawable.full_screen_press);

        //设置缩小原视频图标
        video.setShrinkImageRes(R.drawable.shrinkscreen);

        // thumbImage may still hold a cover from an earlier call, so it is set on the builder only
        // when this call supplied a thumb; else an empty cover replaces the player's earlier one.
        if (!TextUtils.isEmpty(thumb)) {
            gsyVideoOption.setThumbImageView(thumbImage);
        } else {
            gsyVideoOption.setThumbImageView(new ImageView(mContext));
        }
        //关闭更多
        video.toggleShowMore(false);

        // smallGestureSlide controls touch gestures. Auto-rotation is off and fullscreen is locked
        // to landscape, so rotation only comes from orientationUtils.
        gsyVideoOption.setIsTouchWiget(smallGestureSlide)
                .setRotateViewAuto(false)
                .setRotateWithSystem(false)
                .setLockLand(true)
                .setAutoFullWithSize(true)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setUrl(url)
                .setCacheWithPlay(true)
                .setSurfaceErrorPlay(false)
                .setVideoTitle("" + title)
                .setVideoAllCallBack(new GSYSampleCallBack() {
                @Override
                public void onPrepared(String url, Object... objects) {
                    super.onPrepared(url, objects);
                    // Orientation sensing stays off until the video is prepared, then follows the
                    // player's rotate-with-system setting.
                    orientationUtils.setEnable(video.isRotateWithSystem());
                    isPlay = true;
                    video.setPlay(isPlay);
                    sendPlayPreparedEvent();
                }

                @Override
                public void onClickStartIcon(String url, Object... objects) {
                    super.onClickStartIcon(url, objects);
                    sendPlayingEvent();
                }

                @Override
                public void onComplete(String url, Object... objects) {
                    super.onComplete(url, objects);
                }

                @Override
                public void onEnterFullscreen(String url, Object... objects) {
                    super.onEnterFullscreen(url, objects);
                    // The "more" control is shown only in fullscreen; it is hidden at setup and
                    // again on quitting fullscreen.
                    video.toggleShowMore(true);
                    sendChangeFullEvent(true);
                }

                @Override
                public void onAutoComplete(String url, Object... objects) {
                    super.onAutoComplete(url, objects);
                    sendPlayCompleteEvent();
                }
                @Override
                public void onPlayError(String url, Object... objects) {
                    super.onPlayError(url, objects);
                    sendPlayErrorEvent();
                }

                @Override
                public void onClickStartError(String url, Object... objects) {
                    super.onClickStartError(url, objects);
                }

                @Override
                public void onQuitFullscreen(String url, Object... objects) {
                    super.onQuitFullscreen(url, objects);
                    video.speedEnable(showRateButton);
                    sendChangeFullEvent(false);
                    video.toggleShowMore(false);
                    //列表返回的样式判断
                    if (orientationUtils != null) {
                        // Turns the screen back to portrait after fullscreen ends.
                        orientationUtils.backToProtVideo();
                    }
                }
            }).setLockClickListener((view, lock) -> {
            // While the screen is locked, orientation sensing is disabled so the device can't
            // rotate the video; unlocking turns it back on.
            if (orientationUtils != null) {
                //锁屏的情况
                orientationUtils.setEnable(!lock);
            }
        }).setGSYVideoProgressListener((progress, secProgress, currentPosition, duration) -> {
            //播放进度
            sendPlayProgressEvent("" + currentPosition, "" + duration);
        }).build(video);

        //是否显示返回按钮
        if (showBackButton) {
            video.getBackButton().setVisibility(View.VISIBLE);
        } else {
            video.getBackButton().setVisibility(View.GONE);
        }

        //是否显示弹幕
        if (showDanmuButton) {
            video.getDanmuButton().setVisibility(View.VISIBLE);
        } else {
            video.getDanmuButton().setVisibility(View.GONE);
            // Redraws the player after the danmaku button is hidden.
            video.invalidate();
        }

        video.setScreenMode(screenMode);
        // Without autoPlay the player stays idle until the page calls play().
        if (autoPlay){
            video.startPlayLogic();
        }
    }


    @UniJSMethod
    public void toggleDanma() {
        if (video == null) return;
        video.toggleDanma();
    }

    //添加弹幕
    @UniJSMethod
    public void addDanmu(JSONObject json) {
        if (json == null) return;
        if (video == null) return;

        // A single danmaku object from the page is wrapped in a one-item list because addDanmaku
        // takes a list.
        DanmuBean item = JSON.parseObject(json.toJSONString(), DanmuBean.class);
        if (item == null) return;

        List<DanmuBean> list = new ArrayList<>();
        list.add(item);
        video.addDanmaku(list);
    }


    @UniJSMethod
    public void play() {
        if (video == null) return;
        video.startPlayLogic();
    }

    @UniJSMethod
    public void pause() {
        if (video == null) return;
        video.onVideoPause();
    }

    @UniJSMethod
    public void changeSpeed() {
        if (video == null) {

        } else {

        }

    }

    @UniJSMethod
    public void seek(JSONObject json) {
        if (video == null) return;

        if (json == null) return;

        // time is read as whole seconds and turned into milliseconds, e.g. {"time": 12} seeks to
        // 12000.
        long seek_time = ((int) json.get("time")) * 1000L;
        video.seekTo(seek_time);
    }

    //更新资源
    @UniJSMethod
    public void updateResource(JSONArray jsonArray) {
        // Changes only the URL, title, cover and danmaku. The other options and callbacks set in
        // dataFromUni carry over through the kept builder.
        if (video == null) return;
        if (jsonArray == null)
            return;
        List<VideoSourceBean> list = JSON.parseArray(jsonArray.toJSONString(), VideoSourceBean.class);
        if (list == null || list.isEmpty()) return;

        VideoSourceBean item = list.get(0);

        if (item == null) return;

        String url = item.getUrl();
        String thumb = item.getThumb();
        String title = item.getTitle();

        //封面
        if (!TextUtils.isEmpty(thumb)) {
            thumbImage = new ImageView(mContext);
            loadCover(thumbImage, thumb);
        }
        //弹幕
        List<DanmuBean> danmu = item.getDanmu();
        if (danmu != null && !danmu.isEmpty()) {
            video.addDanmaku(danmu);
        }


        // If dataFromUni never built one, a fresh builder is used, and it has no event callbacks
        // or progress listener.
        if (gsyVideoOption == null) {
            gsyVideoOption = new GSYVideoOptionBuilder();
        }

        if (!TextUtils.isEmpty(thumb)) {
            gsyVideoOption.setThumbImageView(thumbImage);
        } else {
            gsyVideoOption.setThumbImageView(new ImageView(mContext));
        }
        gsyVideoOption.setUrl(url)
                .setVideoTitle("" + title)
                .build(video);

        // Uses autoPlay as the last dataFromUni call left it, or true if it never ran.
        if (autoPlay){
            video.startPlayLogic();
        }
    }

    //全屏
    @UniJSMethod
    public void full() {
        if (video == null) return;
        // Needs dataFromUni to have created orientationUtils first; before that the call does
        // nothing.
        if (orientationUtils == null) return;
        //直接横屏
        orientationUtils.resolveByClick();
        //第一个true是否需要隐藏actionbar，第二个true是否需要隐藏statusbar
        video.startWindowFullscreen(mContext, true, true);
    }

    //退出全屏
    @UniJSMethod
    public void exitFull() {
        if (video == null) return;
        if (orientationUtils == null) return;

        // Restores orientation, then leaves window fullscreen, which sends the fullscreen event.
        orientationUtils.backToProtVideo();
        GSYVideoManager.backFromWindowFull(mContext);
    }

    @UniJSMethod
    public void getDuration(UniJSCallback callback) {
        //获取时长
        if (video == null) return;

        // Both values come from the current player, which is the fullscreen one while in
        // fullscreen.
        long duration = video.getCurrentPlayer().getDuration();
        long currentPosition = video.getCurrentPlayer().getCurrentPositionWhenPlaying();

        JSONObject jo = new JSONObject();
        jo.put("totalTime", duration);
        jo.put("currentTime", currentPosition);

        // When video is null the method returns before this point and the callback is never
        // invoked.
        callback.invoke(jo);
    }

    //是否为全屏
    @UniJSMethod
    public void getIsFull(UniJSCallback callback) {
        if (video == null) return;
        JSONObject jo = new JSONObject();
        // Reports whether the current player is the fullscreen one.
        jo.put("isFull", video.isIfCurrentIsFullscreen());
        callback.invoke(jo);
    }

    //设置屏幕模式
    @UniJSMethod
    public void setScreenMode(JSONObject json) {
        if (video == null) return;

        if (json == null) return;

        // getIntValue gives 0 when "screenMode" is missing, so an empty object resets the mode to
        // 0.
        screenMode = json.getIntValue("screenMode");

        video.setScreenMode(screenMode);

    }

    @UniJSMethod
    public void keyUniBacked() {
        // Lets the page's back key leave window fullscreen; unlike the other methods it doesn't
        // check video first.
        GSYVideoManager.backFromWindowFull(mContext);
    }

    /**
     * 在Activity的onResume时回调，恢复播放
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.e("aa", "onResume");
        if (video == null) return;
        // Resumes the player and clears its pause flag to match onActivityPause.
        video.onVideoResume();
        video.setPause(false);
    }

    /**
     * 在Activity的onPause时回调，暂停播放
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (video == null) return;
        video.onVideoPause();
        Log.e("aa", "onPause");
        video.setPause(true);
    }

    @Override
    public void onActivityDestroy() {
        if (video == null) return;

        // The current player is released only if a video was prepared at some point.
        if (isPlay) {
            video.getCurPlay().release();
        }
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
        // Releases every video held by the manager, not just this component's, before the base
        // cleanup runs.
        GSYVideoManager.releaseAllVideos();
        super.onActivityDestroy();
    }

    @Override
    public boolean onActivityBack() {
        return super.onActivityBack();
    }

    /**
     * 将倍速事件传回vue端
     *
     * @param params 倍速
     */
    public void sendSpeedEvent(String params) {
        // Unlike the other events this one carries no code, only detail.EVENT_SPEED with the
        // chosen speed string.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("EVENT_SPEED",params);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("detail", paramsMap);
        if (mUniSDKInstance == null) {
            return;
        }
        mUniSDKInstance.fireGlobalEventCallback("videoGlobalEvent", param);
    }

    /**
     * The cover is center-cropped. For a video URL, frame(3000000) asks Glide for the frame at
     * 3,000,000 microseconds, which is 3 seconds.
     */
    private void loadCover(ImageView imageView, String url) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(mContext)
                .setDefaultRequestOptions(
                        new RequestOptions()
                                .frame(3000000)
                                .centerCrop()
                )
                .load(url)
                .into(imageView);
    }

}
