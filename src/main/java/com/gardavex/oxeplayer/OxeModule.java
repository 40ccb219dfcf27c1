/*
 * Exposes video caching and DLNA casting to Weex script as a destroyable module. initConfig sets
 * up the proxy cache on the shared VideoProxyCacheManager. hlsStart, hlsPause, hlsResume,
 * delCacheUrl and getCacheUrl then act on single URLs, while addCacheDatas prefetches the start of
 * several. clearCache empties both the ExoPlayer helper cache and the proxy cache directory. The
 * DLNA methods forward to the OxDlnaManager and DLNADeviceManager singletons, and initDlna hands
 * OxDlnaManager this instance and context. Results go back to script as JSON objects with a code
 * field, sent through JSCallback.
 */
package com.gardavex.oxeplayer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.upnp.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.ox.player.exo.ExoMediaSourceHelper;
import com.ox.videocache.VideoProxyCacheManager;
import com.ox.videocache.listener.IVideoCacheListener;
import com.ox.videocache.model.VideoCacheInfo;
import com.ox.videocache.utils.ProxyCacheUtils;
import com.ox.videocache.utils.StorageUtils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OxeModule extends WXSDKEngine.DestroyableModule {

    /****
     * exo播放器
     * **/

    @Override
    public void destroy() {

    }

    /**
     * Does nothing when called from script.
     */
    @JSMethod()
    public void startCacheServer() {
    }

    @JSMethod()
    public void stopCacheServer() {
    }

    @JSMethod()
    public void clearCache() {
        // Clears the ExoPlayer helper cache first, then the folder named by the current proxy
        // config's file path.
        ExoMediaSourceHelper.getInstance(mWXSDKInstance.getContext()).clearCache();
        try {
            // If a file cannot be deleted, the resulting IOException ends the walk at that point
            // and is dropped, so later entries remain. The cache directory itself is kept; only
            // its contents are removed.
            cleanDirectory(new File(ProxyCacheUtils.getConfig().getFilePath()));
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Deletes every entry inside directory and recurses into subfolders. A missing directory does
     * nothing, and so does a null from listFiles, which it returns for a non-directory or on an
     * I/O error.
     */
    private void cleanDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private void delete(File file) throws IOException {
        // A regular file is removed directly. Anything else is treated as a directory and emptied
        // first, because File.delete fails on a non-empty directory.
        if (file.isFile() && file.exists()) {
            deleteOrThrow(file);
        } else {
            cleanDirectory(file);
            deleteOrThrow(file);
        }
    }

    private void deleteOrThrow(File file) throws IOException {
        // A file that is already gone counts as deleted; only a failed delete of an existing file
        // throws.
        if (file.exists()) {
            boolean isDeleted = file.delete();
            if (!isDeleted) {
                throw new IOException(String.format("File %s can't be deleted", file.getAbsolutePath()));
            }
        }
    }

    /**
     * 预缓存短视频参数
     *
     * @param data []
     */
    @JSMethod()
    public void addCacheDatas(JSONArray data) {
        // A null array is ignored. Each item is handled on its own, so a JSONException on one item
        // skips just that item and the loop goes on.
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                try {
                    JSONObject item = data.getJSONObject(i);
                    String url = item.getString("url");
                    // Only URLs beginning with http are prefetched; other URLs and a missing url
                    // are skipped without any report.
                    if (url != null && url.startsWith("http")) {
                        VideoProxyCacheManager.getInstance().addCacheListener(url, new IVideoCacheListener() {
                            @Override
                            public void onCacheStart(VideoCacheInfo videoCacheInfo) {

                            }

                            @Override
                            public void onCacheProgress(VideoCacheInfo videoCacheInfo) {
                                // Prefetch is partial: once more than 5 percent is cached, for
                                // example at 5.2, the task stops, so only the start of each video
                                // is stored.
                                if (videoCacheInfo.getPercent() > 5.0) {
                                    VideoProxyCacheManager.getInstance().stopCacheTask(url);
                                }
                            }

                            @Override
                            public void onCacheError(VideoCacheInfo videoCacheInfo, String errorMsg, int errorCode) {
                                // On error the task is stopped and the proxy resources held for
                                // this URL are released.
                                VideoProxyCacheManager.getInstance().stopCacheTask(url);
                                VideoProxyCacheManager.getInstance().releaseProxyReleases(url);
                            }

                            @Override
                            public void onCacheForbidden(VideoCacheInfo videoCacheInfo) {

                            }

                            @Override
                            public void onCacheFinished(VideoCacheInfo videoCacheInfo) {

                            }
                        });
                        VideoProxyCacheManager.getInstance().setPlayingUrlMd5(ProxyCacheUtils.computeMD5(url));
                        VideoProxyCacheManager.getInstance().startRequestVideoInfo(url, null, null);
                    }
                } catch (JSONException e) {
                    // ignore
                }
            }
        }
    }


    /*** Dlna ***/

    @JSMethod(uiThread = true)
    public void initDlna() {
        // Stores this Weex instance and its context on the OxDlnaManager singleton; the method
        // runs on the UI thread.
        OxDlnaManager.getInstance().setmWXSDKInstance(mWXSDKInstance);
        OxDlnaManager.getInstance().setContext(mWXSDKInstance.getContext());
    }

    @JSMethod()
    public void startSearch(JSCallback jsCallback) {
        OxDlnaManager.getInstance().startSearch(jsCallback);
    }

    @JSMethod()
    public void stopSearch() {
        // Discovery is stopped on DLNADeviceManager directly rather than through OxDlnaManager.
        DLNADeviceManager.getInstance().stopDiscovery();
    }

    @JSMethod()
    public void startPush(JSONObject jsonObject) {
        OxDlnaManager.getInstance().startPush(jsonObject);
        // registerReceiver here is paired with unregisterReceiver in stopPush, which runs after
        // the push is stopped.
        OxDlnaManager.getInstance().registerReceiver();
    }

    @JSMethod()
    public void stopPush() {
        OxDlnaManager.getInstance().stopPush();
        OxDlnaManager.getInstance().unregisterReceiver();
    }

    @JSMethod()
    public void seek(JSONObject jsonObject) {
        // seek, setVolume and startPush pass the script's JSON object to the manager unchanged.
        OxDlnaManager.getInstance().seek(jsonObject);
    }

    @JSMethod()
    public void pause() {
        OxDlnaManager.getInstance().pause();
    }

    @JSMethod()
    public void resume() {
        OxDlnaManager.getInstance().resume();
    }

    @JSMethod()
    public void stop() {
        OxDlnaManager.getInstance().stop();
    }

    @JSMethod()
    public void setVolume(JSONObject jsonObject) {
        OxDlnaManager.getInstance().setVolume(jsonObject);
    }

    @JSMethod()
    public void getVolume(JSCallback jsCallback) {
        // jsCallback is handed to the manager for the reply.
        OxDlnaManager.getInstance().getVolume(jsCallback);
    }


    /**** hls 预缓存   *********/

    @JSMethod(uiThread = true)
    public void initConfig() {
        // 资源缓存目录
        File filePath = StorageUtils.getVideoFileDir(mWXSDKInstance.getContext());
        // Creates the cache folder and any missing parents if needed. The builder below sets 60000
        // ms (60 s) connect and read timeouts and an expiry of 2*24*60*60*1000 = 172,800,000 ms,
        // which is two days and still fits in an int. It also sets a cap of 2048*1024*1024 =
        // 2,147,483,648 bytes (2 GiB), computed in long because that is one more than
        // Integer.MAX_VALUE.
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        //设置 proxy 本地代理的缓存功能
        VideoProxyCacheManager.Builder builder = new VideoProxyCacheManager.Builder(mWXSDKInstance.getContext())
                .setFilePath(filePath.getAbsolutePath())
                .setConnTimeOut(60000)
                .setReadTimeOut(60000)
                .setExpireTime(2 * 24 * 60 * 60 * 1000)// 缓存时长
                .setMaxCacheSize(2048l * 1024l * 1024l);//最大缓存

        //全局初始化
        VideoProxyCacheManager.getInstance().initProxyConfig(builder.build());
    }

    @JSMethod(uiThread = true)
    public void hlsStart(JSONObject data, JSCallback jsCallback) {
        // The fastjson object is a Map, so org.json copies it through its Map constructor;
        // optString then yields an empty string when url is missing.
        org.json.JSONObject json = new org.json.JSONObject(data);
        String url = json.optString("url", "");
        Map<String, String> headers = new HashMap<>();
        org.json.JSONObject h = json.optJSONObject("headers");
        // Each header value is read as text with optString, and the resulting map feeds both the
        // proxy URLs and startRequestVideoInfo.
        if (h != null && h.length() > 0) {
            Iterator<String> iter = h.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = h.optString(key);
                headers.put(key, value);
            }
        }

        // Callbacks report code 1 start, 2 progress, 0 finished and -1 error or empty URL; the
        // same jsCallback is invoked repeatedly, once per event, so the cache events keep it alive.
        if (url != null && !url.isEmpty()) {
            // The listener is registered before the request starts, so the first events already
            // have a receiver.
            VideoProxyCacheManager.getInstance().addCacheListener(url, new IVideoCacheListener() {
                @Override
                public void onCacheStart(VideoCacheInfo videoCacheInfo) {
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("videoUrl", videoCacheInfo.getVideoUrl());
                    json.put("url", url);
                    // Every event builds the proxy URL with the request headers.
                    json.put("cacheUrl", ProxyCacheUtils.getProxyUrl(url, headers, null));
                    jsCallback.invokeAndKeepAlive(json);

                }

                @Override
                public void onCacheProgress(VideoCacheInfo videoCacheInfo) {
                    JSONObject json = new JSONObject();
                    json.put("code", 2);
                    json.put("videoUrl", videoCacheInfo.getVideoUrl());
                    json.put("percent", videoCacheInfo.getPercent());
                    json.put("size", videoCacheInfo.getCachedSize());
                    json.put("url", url);
                    json.put("cacheUrl", ProxyCacheUtils.getProxyUrl(url, headers, null));
                    jsCallback.invokeAndKeepAlive(json);
                }

                @Override
                public void onCacheError(VideoCacheInfo videoCacheInfo, String errorMsg, int errorCode) {
                    JSONObject json = new JSONObject();
                    json.put("code", -1);
                    json.put("msg", errorMsg);
                    json.put("url", url);
                    json.put("cacheUrl", ProxyCacheUtils.getProxyUrl(url, headers, null));
                    jsCallback.invokeAndKeepAlive(json);
                }

                @Override
                public void onCacheFinished(VideoCacheInfo videoCacheInfo) {

                    JSONObject json = new JSONObject();
                    json.put("code", 0);
                    json.put("videoUrl", videoCacheInfo.getVideoUrl());
                    // A finished cache reports a fixed percent of 100 rather than the last
                    // reported value.
                    json.put("percent", 100);
                    json.put("size", videoCacheInfo.getCachedSize());
                    json.put("url", url);
                    json.put("cacheUrl", ProxyCacheUtils.getProxyUrl(url, headers, null));
                    jsCallback.invokeAndKeepAlive(json);
                }

                // Forbidden events send nothing back to script.
                @Override
                public void onCacheForbidden(VideoCacheInfo videoCacheInfo) {
                }
            });
            VideoProxyCacheManager.getInstance().setPlayingUrlMd5(ProxyCacheUtils.computeMD5(url));
            // Unlike in addCacheDatas, this request carries the headers.
            VideoProxyCacheManager.getInstance().startRequestVideoInfo(url, headers, null);
        } else {
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("msg", "地址为空");
            // An empty URL gets a single plain invoke, so this callback is not kept alive.
            jsCallback.invoke(result);
        }

    }

    @JSMethod(uiThread = true)
    public void hlsPause(JSONObject data) {
        // hlsPause and hlsResume act only when url is present, and neither reports anything back.
        String url = data.getString("url");
        if (url != null) {
            VideoProxyCacheManager.getInstance().pauseCacheTask(url);
        }
    }

    @JSMethod(uiThread = true)
    public void hlsResume(JSONObject data) {
        String url = data.getString("url");
        if (url != null) {
            VideoProxyCacheManager.getInstance().resumeCacheTask(url);
        }
    }

    @JSMethod(uiThread = true)
    public void delCacheUrl(JSONObject data, JSCallback jsCallback) {
        String url = data.getString("url");
        if (url != null) {
            // Releases the proxy resources held for this URL and reports code 0; a missing url
            // reports -1.
            VideoProxyCacheManager.getInstance().releaseProxyReleases(url);
            JSONObject json = new JSONObject();
            json.put("code", 0);
            jsCallback.invoke(json);
        } else {
            JSONObject json = new JSONObject();
            json.put("code", -1);
            jsCallback.invoke(json);
        }
    }


    @JSMethod(uiThread = true)
    public void getCacheUrl(JSONObject data, JSCallback jsCallback) {
        String url = data.getString("url");
        if (url != null) {
            // Builds the proxy URL with no headers and returns it with code 0; a missing url gets
            // code -1.
            String cacheUrl = ProxyCacheUtils.getProxyUrl(url, null, null);
            JSONObject json = new JSONObject();
            json.put("cacheUrl", cacheUrl);
            json.put("code", 0);
            jsCallback.invoke(json);
        } else {
            JSONObject json = new JSONObject();
            json.put("code", -1);
            jsCallback.invoke(json);
        }
    }

    @JSMethod(uiThread = true)
    public void startServer(JSCallback jsCallback) {
        // Reports code 0 without starting anything.
        JSONObject json = new JSONObject();
        json.put("code", 0);
        jsCallback.invoke(json);
    }

    @JSMethod(uiThread = true)
    public void pauseServer(JSCallback jsCallback) {
        // Likewise reports code 0 and changes nothing.
        JSONObject json = new JSONObject();
        json.put("code", 0);
        jsCallback.invoke(json);
    }
}
