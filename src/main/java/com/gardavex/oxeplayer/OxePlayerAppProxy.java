/*
 * Registers the Weex module and the "oxeVideo" component when the application is created, and sets
 * Ijk as the default VideoView player factory; a registration failure is ignored.
 */
package com.gardavex.oxeplayer;

import android.app.Application;

import com.ox.player.exo.ijk.IjkPlayerFactory;
import com.ox.player.exo.player.VideoViewConfig;
import com.ox.player.exo.player.VideoViewManager;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class OxePlayerAppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerModule("Demo-OxePlayer", OxeModule.class);
            WXSDKEngine.registerComponent("oxeVideo", OxePlayer.class, true);
            VideoViewConfig config = VideoViewConfig.newBuilder()
                    .setPlayerFactory(IjkPlayerFactory.create())
                    .setEnableOrientation(false)
                    .build();
            // Live components rely on this default unless a non-live component has changed it.
            VideoViewManager.setConfig(config);
        } catch (WXException e) {
        }
    }
}
