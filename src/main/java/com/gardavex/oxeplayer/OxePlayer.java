/*
 * Hosts a video player view as a Weex component and exposes its playback, danmaku, user label,
 * option and tiny-window controls to JavaScript. The constructor reads the isLive, coreType,
 * callback and data attributes, points AssetUtil at a base URL and sets up the proxy video cache.
 * initComponentHostView then picks the view class and player factory, wires view actions to a
 * global event named by actionCallBack, and posts any initial data to the main thread. Most JS
 * methods forward to fView and do nothing while it is null; those taking a callback answer code 0
 * with values, or -1. The saved layoutParams link setData to the return from the tiny window.
 */
package com.gardavex.oxeplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.upnp.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.util.AssetUtil;
import com.gardavex.oxeplayer.util.ModuleUtil;
import com.gardavex.oxeplayer.util.PIPManager;
import com.gardavex.oxeplayer.util.PermissionUtils;
import com.gardavex.oxeplayer.util.UZUtility;
import com.gardavex.oxeplayer.view.FixdPlayView;
import com.gardavex.oxeplayer.view.FixzPlayView;
import com.ox.player.exo.ExoMediaPlayerFactory;
import com.ox.player.exo.ExoMediaSourceHelper;
import com.ox.player.exo.ijk.IjkPlayerFactory;
import com.ox.player.exo.player.User;
import com.ox.player.exo.player.VideoInfoModel;
import com.ox.player.exo.player.VideoView;
import com.ox.player.exo.player.VideoViewConfig;
import com.ox.player.exo.player.VideoViewManager;
import com.ox.videocache.VideoProxyCacheManager;
import com.ox.videocache.utils.StorageUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OxePlayer extends WXComponent {
    /**
     * Created in initComponentHostView and null until then, which is why most methods test it
     * before forwarding.
     */
    private VideoView fView;
    /**
     * Captured right after each setData so that onSkipClick can put the view back into the Weex
     * parent with the same params.
     */
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Defaults to true; when true, FixzPlayView is used whatever coreType says, and the flag is
     * also passed to every setData.
     */
    private boolean isLive = true;
    /**
     * Parsed from the "data" attribute; when present it is applied once, right after the host view
     * is created.
     */
    private JSONObject data = null;
    private PIPManager mPIPManager;
    private WXVContainer parent;
    private Activity activity;
    /**
     * Name of the global event fired for view actions and for the close and skip codes; the
     * "callback" attribute overrides it.
     */
    private String actionCallBack = "actionCallback";
    /**
     * Read only when isLive is false: 0 selects the Exo factory with FixdPlayView, and any other
     * value selects Ijk with FixzPlayView.
     */
    private int coreType = 1;
    /**
     * Request code passed with the storage permission request.
     */
    public static final int PERMISSION_CODE_SECOND = 19;
    /**
     * Bound to the main looper and used to defer the initial setData.
     */
    private Handler mMainHandler;

    public OxePlayer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        mMainHandler = new Handler(Looper.getMainLooper());
        this.parent = parent;
        // The instance context must be an Activity, or this cast throws ClassCastException; it is
        // later used for overlay permission and the floating window.
        activity = (Activity) instance.getContext();

        if (basicComponentData.getAttrs().containsKey("isLive")) {
            // Attributes arrive as strings, and Boolean.valueOf yields true only for "true" in any
            // case, so a value such as "yes" or "1" makes isLive false.
            isLive = Boolean.valueOf((String) basicComponentData.getAttrs().get("isLive"));
        }
        if (basicComponentData.getAttrs().containsKey("coreType")) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException, so
            // construction fails.
            coreType = Integer.valueOf((String) basicComponentData.getAttrs().get("coreType"));
        }
        if (basicComponentData.getAttrs().containsKey("callback")) {
            actionCallBack = (String) basicComponentData.getAttrs().get("callback");
        }
        if (basicComponentData.getAttrs().containsKey("data")) {
            data = JSONObject.parseObject((String) basicComponentData.getAttrs().get("data"));
        }
        String path = null;
        // The first entry under the "apps" asset folder, if any, decides the base URL; a listing
        // failure is ignored and falls through to the bundle URL.
        try {
            String[] apps = getContext().getAssets().list("apps");
            if (apps.length > 0) {
                path = apps[0];
            }
        } catch (IOException e) {
        }
        String uri = (path != null && path.length() != 0) ? ("apps/" + path + "/www") :
                instance.getBundleUrl().split("www")[0] + "www";
        AssetUtil.getInstance().setContext(getContext());
        AssetUtil.getInstance().setBaseUrl(uri);
        mPIPManager = PIPManager.getInstance();

        // The cache directory is created before the builder takes its absolute path.
        File videoFileDir = StorageUtils.getVideoFileDir(getContext());
        if (!videoFileDir.exists()) {
            videoFileDir.mkdirs();
        }
        // Timeouts are 60000 ms, expiry is 2 days = 172800000 ms, and the size cap is 2 GiB =
        // 2147483648 bytes; the 2L keeps that product in long arithmetic,
        // since 2^31 would overflow int.
        VideoProxyCacheManager.Builder builder = new VideoProxyCacheManager.Builder(getContext())
                .setFilePath(videoFileDir.getAbsolutePath())
                .setConnTimeOut(1000 * 60)
                .setReadTimeOut(1000 * 60)
                .setExpireTime(2 * 24 * 60 * 60 * 1000)
                .setMaxCacheSize(1024 * 1024 * 1024 * 2L);

        // Runs on every construction of this component, each time with the same settings.
        VideoProxyCacheManager.getInstance().initProxyConfig(builder.build());
    }

    @Override
    public void onActivityResume() {
        // Only the base behaviour runs; playback paused in onActivityPause is not restarted here.
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (fView != null) {
            fView.pause();
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The floating window and DLNA discovery and casting are stopped before the player is
        // paused, cleaned and its children removed; nothing happens if no view was ever created.
        if (fView != null) {
            mPIPManager.stopFloatWindow();
            DLNADeviceManager.getInstance().stopDiscovery();
            fView.dlnaStop();
            fView.pause();
            fView.clean();
            fView.removeAllViews();
        }
    }

    @Override
    protected VideoView initComponentHostView(Context context) {
        // VideoViewManager.setConfig is a static call, so the factory is chosen through shared
        // state and must be set before the view is constructed. A live view gets whatever config
        // is current at that moment.
        if (isLive) {
            fView = new FixzPlayView(context);
        } else {
            if (coreType == 0) {
                VideoViewConfig config = VideoViewConfig.newBuilder()
                        .setPlayerFactory(ExoMediaPlayerFactory.create())
                        .setEnableOrientation(false)
                        .build();
                VideoViewManager.setConfig(config);
                fView = new FixdPlayView(context);
            } else {
                VideoViewConfig config = VideoViewConfig.newBuilder()
                        .setPlayerFactory(IjkPlayerFactory.create())
                        .setEnableOrientation(false)
                        .build();
                VideoViewManager.setConfig(config);
                fView = new FixzPlayView(context);
            }
        }

        // The payload is turned into fastjson through its string form and fired as the global
        // event; a null payload or a parse failure is dropped. The parameter data hides the field
        // of the same name.
        fView.setOnActionListener(new VideoView.OnActionListener() {
            @Override
            public void onClick(org.json.JSONObject data) {
                if (data != null) {
                    try {
                        JSONObject object = JSONObject.parseObject(data.toString());
                        if (getInstance() != null) {
                            getInstance().fireGlobalEventCallback(actionCallBack, object);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });

        // Both buttons answer the script through the same global event, with code 24 for close and
        // 25 for skip.
        fView.setOnSkipListener(new VideoView.OnSkipListener() {
            @Override
            public void onCloseClick() {
                // Closing stops and resets the floating window but does not re-add the view to the
                // parent, unlike onSkipClick.
                mPIPManager.stopFloatWindow();
                mPIPManager.reset();
                JSONObject object = new JSONObject();
                object.put("code", 24);
                if (getInstance() != null) {
                    getInstance().fireGlobalEventCallback(actionCallBack, object);
                }
            }

            @Override
            public void onSkipClick() {
                // Returning from the tiny window puts the view back into the Weex parent using the
                // layout params saved when the data was set, then reports code 25.
                mPIPManager.stopFloatWindow();
                fView.exitTinyWindow();
                parent.getRealView().addView(fView, layoutParams);
                JSONObject object = new JSONObject();
                object.put("code", 25);
                if (getInstance() != null) {
                    getInstance().fireGlobalEventCallback(actionCallBack, object);
                }
            }
        });
        // The initial data attribute goes through the same steps as initVideoData: openCache
        // defaults to false and radius, given in dp, defaults to 0 before it is turned into
        // pixels.
        if (data != null) {
            // A fastjson JSONObject implements Map, so this uses the Map constructor of
            // org.json.JSONObject.
            final org.json.JSONObject param = new org.json.JSONObject(data);
            final boolean openCache = param.optBoolean("openCache", false);
            int radius = param.optInt("radius", 0);
            final int radiusPx = UZUtility.dipToPix(getContext(), radius);

            // setData is deferred to a later main-thread turn, after this method has returned the
            // view; layoutParams is read in the same runnable so it holds the params at that time.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fView.setData(param, isLive, openCache, radiusPx);
                    layoutParams = fView.getLayoutParams();
                }
            });
        }

        return fView;
    }

    @JSMethod
    public void permissionRequest() {
        // The storage permissions are requested with code 19; getInstance() is not checked for
        // null here.
        PermissionUtils.checkPermissionFirst(getInstance().getUIContext(), PERMISSION_CODE_SECOND, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        });
    }

    @JSMethod
    public void addCacheDatas(JSONArray list) {
        // Each call delegates to a fresh OxeModule instance.
        new OxeModule().addCacheDatas(list);
    }

    @JSMethod
    public void initVideoData(JSONObject data) {
        if (fView != null) {
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            boolean openCache = jsonObject.optBoolean("openCache", false);
            int radius = jsonObject.optInt("radius", 0);
            int radiusPx = UZUtility.dipToPix(getContext(), radius);
            fView.setData(jsonObject, isLive, openCache, radiusPx);
            layoutParams = fView.getLayoutParams();
        }
    }

    @JSMethod
    public void addComponent(JSONObject data) {
        if (fView != null) {
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            fView.addComponent(jsonObject);
        }
    }

    @JSMethod
    public void updateComponent(JSONObject data) {
        if (fView != null) {
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            fView.addComponent(jsonObject);
        }
    }

    /**
     * The "data" entry must be an object, because optJSONObject returns null when it is missing
     * and dt is then dereferenced. Example: {"index":2,"data":{"url":"u"}} replaces item 2 with a
     * model whose url is "u", whose other strings are "" and whose screenScale is 0.
     */
    @JSMethod
    public void updateDataAtIndex(JSONObject data) {
        if (fView != null) {
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            int index = jsonObject.optInt("index", 0);
            org.json.JSONObject dt = jsonObject.optJSONObject("data");
            String vid = dt.optString("vid", "");
            String uid = dt.optString("uid", "");
            String title = dt.optString("title", "");
            String thumb = dt.optString("thumb", "");
            String url = dt.optString("url", "");
            int screenScale = dt.optInt("screenScale", 0);
            // The item's own "index" is read as a string and passed as the model's id, apart from
            // the outer numeric index.
            String id = dt.optString("index", "");
            VideoInfoModel videoInfoModel = new VideoInfoModel(title, thumb, url, false, screenScale, id,
                    vid, uid);
            fView.updateData(index, videoInfoModel);
        }
    }

    @JSMethod
    public void updateAll(JSONObject data) {
        if (fView != null) {
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            // If "data" is missing, optJSONArray returns null and that null is passed on to
            // ModuleUtil.getfixdList.
            org.json.JSONArray array = jsonObject.optJSONArray("data");
            List<VideoInfoModel> infoList = ModuleUtil.getfixdList(array, false);
            fView.updateAll(infoList);
        }
    }

    @JSMethod
    public void showVipView() {
        if (fView != null) {
            fView.addVipView();
        }
    }

    @JSMethod
    public void hideVipView() {
        if (fView != null) {
            // A JSONException from removing the VIP view is swallowed.
            try {
                fView.removeVipView();
            } catch (JSONException e) {
            }
        }
    }

    @JSMethod
    public void clearCache() {
        // Uses ExoMediaSourceHelper directly, so it works whether or not the view exists.
        ExoMediaSourceHelper helper = ExoMediaSourceHelper.getInstance(getContext());
        helper.clearCache();
    }

    @JSMethod
    public void next() {
        if (fView != null) {
            fView.next();
        }
    }

    @JSMethod
    public void prev() {
        if (fView != null) {
            fView.prev();
        }
    }

    @JSMethod
    public void playIndex(int index) {
        if (fView != null) {
            fView.playIndex(index);
        }
    }

    @JSMethod
    public void seekTo(long pos) {
        if (fView != null) {
            fView.seekTo(pos);
        }
    }


    @JSMethod
    public void setMuted(boolean mute) {
        if (fView != null) {
            fView.setMute(mute);
        }
    }

    @JSMethod
    public void setSpeed(float speed) {
        if (fView != null) {
            fView.setSpeed(speed);
        }
    }

    @JSMethod
    public void exitFullScreen() {
        if (fView != null) {
            fView.exitFullScreen();
        }
    }

    @JSMethod
    public void openDanmaku() {
        if (fView != null) {
            fView.openDanmaku();
        }
    }

    @JSMethod
    public void closeDanmaku() {
        if (fView != null) {
            fView.closeDanmaku();
        }
    }

    @JSMethod
    public void addDanmaku(JSONObject data) {
        if (fView != null) {
            try {
                // The payload is converted by reparsing its string form; a parse failure adds
                // nothing.
                org.json.JSONObject jsonObject = new org.json.JSONObject(data.toString());
                fView.addDanmaku(jsonObject);
            } catch (org.json.JSONException e) {
            }
        }
    }

    @JSMethod
    public void addDanmakus(JSONArray data) {
        if (fView != null) {
            // A fastjson JSONArray implements List, so this uses the Collection constructor of
            // org.json.JSONArray.
            fView.addDanmakus(new org.json.JSONArray(data));
        }
    }

    @JSMethod
    public void dmSeekTo(long pos) {
        if (fView != null) {
            fView.dmSeekTo(pos);
        }
    }


    @JSMethod
    public void enterFullScreen() {
        if (fView != null) {
            fView.enterFullScreen();
        }
    }

    @JSMethod
    public void setVolume(float volume) {
        if (fView != null) {
            // The same volume goes to both channels.
            fView.setVolume(volume, volume);
        }
    }

    /**
     * Answers code 0 with the speed, or code -1 when there is no view.
     */
    @JSMethod
    public void getSpeed(final JSCallback callback) {
        if (fView != null) {
            float speed = fView.getSpeed();
            JSONObject object = new JSONObject();
            object.put("code", 0);
            object.put("speed", speed);
            callback.invoke(object);

        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            callback.invoke(object);
        }
    }

    @JSMethod
    public void screenShot(final JSCallback callback) {
        if (fView != null) {
            try {
                // An IOException during encoding answers code -1.
                Bitmap bitmap = fView.doScreenShot();
                String imgBase64 = ModuleUtil.base64String(bitmap);
                JSONObject object = new JSONObject();
                object.put("code", 0);
                object.put("base64", imgBase64);
                callback.invoke(object);

            } catch (IOException e) {
                JSONObject object = new JSONObject();
                object.put("code", -1);
                callback.invoke(object);
            }
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            callback.invoke(object);
        }
    }

    /**
     * Answers code 0 with the full-screen flag, or code -1 when there is no view.
     */
    @JSMethod
    public void isFull(final JSCallback callback) {
        if (fView != null) {
            boolean fullScreen = fView.isFullScreen();
            JSONObject object = new JSONObject();
            object.put("code", 0);
            object.put("isFull", fullScreen);
            callback.invoke(object);
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            callback.invoke(object);
        }
    }

    @JSMethod
    public void start() {
        if (fView != null) {
            fView.start();
        }
    }

    @JSMethod
    public void pause() {
        if (fView != null) {
            fView.pause();
        }
    }

    @JSMethod
    public void replay() {
        if (fView != null) {
            // The view's replay method is called with true.
            fView.replay(true);
        }
    }

    @JSMethod
    public void showPlay() {
        // Playback starts before the view is made visible; hidePlay pauses it before hiding it.
        if (fView != null) {
            fView.start();
            fView.setVisibility(View.VISIBLE);
        }
    }

    @JSMethod
    public void hidePlay() {
        if (fView != null) {
            fView.pause();
            fView.setVisibility(View.GONE);
        }
    }

    @JSMethod
    public void adSkip() {
        if (fView != null) {
            fView.skip();
        }
    }

    /**
     * Answers code 0 with the duration, or code -1 when there is no view.
     */
    @JSMethod
    public void duration(final JSCallback callback) {
        if (fView != null) {
            long duration = fView.getDuration();
            JSONObject object = new JSONObject();
            object.put("code", 0);
            object.put("duration", duration);
            callback.invoke(object);
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            callback.invoke(object);
        }
    }

    @JSMethod
    public void remove() {
        // Like onActivityDestroy, but the floating window keeps running and the child views stay;
        // the view is only hidden.
        if (fView != null) {
            DLNADeviceManager.getInstance().stopDiscovery();
            fView.dlnaStop();
            fView.pause();
            fView.clean();
            fView.setVisibility(View.GONE);
        }
    }

    @JSMethod
    public void showDlnaControlView() {
        if (fView != null) {
            fView.showDlnaControlView();
        }
    }


    @JSMethod
    public void setOptionValue(JSONObject data) {
        if (fView == null) {
            return;
        }
        org.json.JSONObject jsonObject = new org.json.JSONObject(data);
        // Options apply only to a FixzPlayView, used when isLive is true or coreType is not 0.
        // Category 1 is format, 2 codec, 3 sws and 4 player; any other category, including the
        // default 0, is ignored. Example: {"category":4,"key":"k","value":"1"} calls
        // addPlayerOption("k","1").
        if (fView instanceof FixzPlayView) {
            String value = jsonObject.optString("value", "0");
            String key = jsonObject.optString("key", "");
            int category = jsonObject.optInt("category", 0);
            FixzPlayView fixzPlayView = (FixzPlayView) fView;
            if (category == 1) {
                fixzPlayView.addFormatOption(key, value);
            } else if (category == 2) {
                fixzPlayView.addCodecOption(key, value);
            } else if (category == 3) {
                fixzPlayView.addSwsOption(key, value);
            } else if (category == 4) {
                fixzPlayView.addPlayerOption(key, value);
            }
        }
    }

    @JSMethod
    public void setOptionIntValue(JSONObject data) {
        if (fView == null) {
            return;
        }
        org.json.JSONObject jsonObject = new org.json.JSONObject(data);
        // Same routing as setOptionValue, but the value is read as a long and defaults to 0.
        if (fView instanceof FixzPlayView) {
            long value = jsonObject.optLong("value", 0);
            String key = jsonObject.optString("key", "");
            int category = jsonObject.optInt("category", 0);
            FixzPlayView fixzPlayView = (FixzPlayView) fView;
            if (category == 1) {
                fixzPlayView.addFormatOption(key, value);
            } else if (category == 2) {
                fixzPlayView.addCodecOption(key, value);
            } else if (category == 3) {
                fixzPlayView.addSwsOption(key, value);
            } else if (category == 4) {
                fixzPlayView.addPlayerOption(key, value);
            }
        }
    }

    @JSMethod
    public void setScreenScaleType(int type) {
        if (fView != null) {
            // Type 1 maps to the default scale, 2 to centre crop and 3 to match parent; other
            // values leave the scale unchanged.
            if (type == 1) {
                fView.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
            } else if (type == 2) {
                fView.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
            } else if (type == 3) {
                fView.setScreenScaleType(VideoView.SCREEN_SCALE_MATCH_PARENT);
            }
        }
    }

    @JSMethod
    public void showUserLabel() {
        if (fView != null) {
            fView.showUserLabel();
        }
    }

    @JSMethod
    public void hideUserLabel() {
        if (fView != null) {
            fView.hideUserLabel();
        }
    }

    @JSMethod
    public void addUser(JSONObject data) {
        if (fView != null) {
            // Missing userId, userName or userAvatar keys become empty strings.
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            User user = new User();
            user.setUserId(jsonObject.optString("userId", ""));
            user.setName(jsonObject.optString("userName", ""));
            user.setAvatar(jsonObject.optString("userAvatar", ""));
            fView.addUser(user);
        }
    }

    @JSMethod
    public void updateUsers(JSONObject data) {
        if (fView != null) {
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            org.json.JSONArray users = jsonObject.optJSONArray("users");
            // A missing or empty "users" array makes no call. Each element must be an object,
            // because optJSONObject returns null for anything else.
            if (users != null && users.length() > 0) {
                List<User> innerList = new ArrayList<>();
                for (int i = 0; i < users.length(); i++) {
                    org.json.JSONObject userListElement = users.optJSONObject(i);
                    User user = new User();
                    user.setUserId(userListElement.optString("userId", ""));
                    user.setName(userListElement.optString("userName", ""));
                    user.setAvatar(userListElement.optString("userAvatar", ""));
                    innerList.add(user);
                }
                fView.updateUsers(innerList);
            }
        }
    }

    @JSMethod
    public void updateMine(JSONObject data) {
        if (fView != null) {
            // Missing avatar or name values are passed as empty strings.
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            String avatar = jsonObject.optString("avatar", "");
            String name = jsonObject.optString("name", "");
            fView.updateMine(avatar, name);
        }
    }

    @JSMethod
    public void showTime() {
        if (fView != null) {
            fView.showTime();
        }
    }

    @JSMethod
    public void updateTime(JSONObject data) {
        if (fView != null) {
            // Missing time or kll values are passed as empty strings.
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            String time = jsonObject.optString("time", "");
            String kll = jsonObject.optString("kll", "");
            fView.updateTime(time, kll);
        }
    }

    @JSMethod
    public void clearDanmakus() {
        if (fView != null) {
            fView.clearDanmaku();
        }
    }

    @JSMethod
    public void getInfo(final JSCallback callback) {
        // Unlike duration, nothing answers the callback when there is no view or when a
        // JSONException is thrown. The current item reaches fastjson by reparsing its string form.
        if (fView != null) {
            long duration = fView.getDuration();
            long position = fView.getCurrentPosition();
            com.alibaba.fastjson.JSONObject item = JSONObject.parseObject(fView.getCurrentItem().toString());
            try {
                JSONObject object = new JSONObject();
                object.put("code", 0);
                object.put("duration", duration);
                object.put("position", position);
                object.put("item", item);
                callback.invoke(object);
            } catch (JSONException e) {

            }
        }
    }

    @JSMethod
    public void position(final JSCallback callback) {
        // Nothing answers the callback when there is no view or when a JSONException is thrown.
        if (fView != null) {
            long position = fView.getCurrentPosition();
            try {
                JSONObject object = new JSONObject();
                object.put("code", 0);
                object.put("position", position);
                callback.invoke(object);
            } catch (JSONException e) {

            }
        }
    }

    @JSMethod
    public void enterTinyWindow(JSONObject data) {
        if (fView != null) {
            // Without overlay permission this only opens the system settings screen with request
            // code 10000 and returns, so the script must call again once permission is granted.
            if (!Settings.canDrawOverlays(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" +
                        activity.getPackageName()));
                activity.startActivityForResult(intent, 10000);
            } else {
                org.json.JSONObject jsonObject = new org.json.JSONObject(data);
                // x and y are dp offsets, default 0, turned into pixels before the view is added;
                // the view is added first, then the float window is started and resumed.
                int x = jsonObject.optInt("x", 0);
                int pxX = UZUtility.dipToPix(activity, x);
                int y = jsonObject.optInt("y", 0);
                int pxY = UZUtility.dipToPix(activity, y);
                mPIPManager.addVideoView(fView, activity, pxX, pxY);
                mPIPManager.startFloatWindow();
                mPIPManager.resume();
            }
        }
    }
}
