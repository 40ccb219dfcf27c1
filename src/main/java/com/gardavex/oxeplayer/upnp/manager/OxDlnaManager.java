/*
 * Connects a Weex page to DLNA renderers. startSearch fills a shared device list through
 * DLNADeviceManager, the startPush overloads pick a device and start playback through an
 * IController, and the control methods act on that chosen device. Controller events go out either
 * as "dlnaCallback" global events on the Weex instance, each with a numeric code, or to an
 * OnPlayerListener. currentPosition, totalDuration, isDraging and isPause are shared by the
 * monitor callbacks and the control methods, so seeking, pausing and resuming depend on one
 * another. setContext must come before registerReceiver, and setmWXSDKInstance before any event
 * can reach JS.
 */
package com.gardavex.oxeplayer.upnp.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.ox.player.exo.player.VideoInfoModel;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Reached through getInstance. The constructor is public, but startSearch and
 * startPush(JSONObject) read and write the device list of the shared instance, not of this object.
 */
public class OxDlnaManager {

    /**
     * Receives every playback command. Both startPush overloads install their monitor on it.
     */
    private IController mController ;
    /**
     * The target renderer. Every control method below does nothing while it is null.
     */
    private Device mCurDevice;
    private WXSDKInstance mWXSDKInstance ;
    /**
     * Devices from the last non-empty discovery result, stored as given with no copy.
     */
    private List<Device> mMultiData =new ArrayList<>();
    private Context context ;
    /**
     * Set by getVolume and answered by the onVolumeChanged of the monitor that
     * startPush(JSONObject) installs.
     */
    private JSCallback jsCallback;
    /**
     * Last positive progress accepted outside a seek. resume passes it on, and onStop resets it to
     * 0.
     */
    private int currentPosition = 0 ;
    /**
     * Filled by onGetMediaDuration, which follows the duration request made in each onPlay. It is
     * 0 until the first answer arrives.
     */
    private int totalDuration = 0 ;
    /**
     * True from a seek call until onSeekComplete.
     */
    private boolean isDraging =false ;
    private VolumeReceiver mVolumeReceiver;
    /**
     * Last STREAM_MUSIC index the receiver saw, starting at 0. It is compared with the new index
     * to pick "+" or "-".
     */
    private int lastVolume = 0 ;
    private  DeviceChangeListener deviceChangeListener;
    private VideoInfoModel mCurBean ;
    /**
     * Set by pause and cleared by resume and startPush, so a seek made while paused ends with
     * another pause.
     */
    private boolean isPause = false ;
    private static OxDlnaManager instance;
    /**
     * One-shot mute for the volume event, cleared only when the receiver moves the volume back
     * from an end of the range.
     */
    private boolean sendVolumeEvent =true;

    public void setCurBean(VideoInfoModel mCurBean) {
        this.mCurBean = mCurBean;
    }

    public OxDlnaManager(){
        // MultiPointController is the default. setmController can replace it.
        mController = new MultiPointController();
    }

    public  void unregisterReceiver(){
        if(mVolumeReceiver != null){
            // Uses the current context, so it must be the one used for registering. The null check
            // makes a second call do nothing.
            getContext().unregisterReceiver(mVolumeReceiver);
            mVolumeReceiver =null ;
        }
    }

    /**
     * Each call creates and registers a new receiver and overwrites mVolumeReceiver, so
     * unregisterReceiver only removes the latest one.
     */
    public  void   registerReceiver(){
        mVolumeReceiver = new VolumeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        getContext().registerReceiver(mVolumeReceiver, filter);
    }

    public static OxDlnaManager getInstance(){
        if(instance==null){
            instance = new OxDlnaManager();
        }
        return  instance ;
    }

    /**
     * Turns system music-volume changes into code 10 events. The device volume is not changed
     * here.
     */
    private class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())){
               // Defaults to -1 when the extra is absent, so such broadcasts never match
               // STREAM_MUSIC.
               int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
               if(streamType == AudioManager.STREAM_MUSIC){
                   AudioManager manager  = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                   int volume  = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
                   if(volume >= 0){
                       // The cast truncates: index 7 gives 46 (46.9) and index 15 gives 100
                       // (100.5). The clamp only matters above 15, where 16 would give 107.
                       int vol = (int)(volume * 6.7);//100/15
                       if(vol >100){
                           vol =100 ;
                       }
                       String action  ;
                       // Rises report "+" and falls report "-", except a rise from 0 reports "-"
                       // and a fall from 15 reports "+". If the move back at the range ends causes
                       // another broadcast, it arrives with lastVolume 0 or 15, and these cases
                       // give it the direction of the key press that hit the end.
                       if(volume > lastVolume){
                           if(lastVolume == 0){
                               action ="-" ;
                           }else{ action ="+";}
                       }else{
                           if(lastVolume == 15){
                               action ="+" ;
                           }else{ action ="-";}
                       }
                       // Updated before the end-of-range move, so the follow-up broadcast sees 15
                       // or 0 as the previous value.
                       lastVolume = volume ;
                       // At either end of the range the stream is set back one step (15 to 14, 0
                       // to 1) and sendVolumeEvent is cleared, so this event is not sent to JS.
                       if(volume == 15){
                           sendVolumeEvent = false ;
                           manager.setStreamVolume(AudioManager.STREAM_MUSIC,14, AudioManager.FLAG_SHOW_UI);
                       }
                       if(volume == 0 ){
                           sendVolumeEvent = false ;
                           manager.setStreamVolume(AudioManager.STREAM_MUSIC,1, AudioManager.FLAG_SHOW_UI);
                       }
                       // Payload: volume 0–100, action "+" or "-", code 10.
                       if(sendVolumeEvent && mWXSDKInstance !=null){
                           JSONObject  result = new JSONObject();
                           result.put("text","声音变化监听");
                           result.put("volume",vol);
                           result.put("action",action);
                           result.put("code",10);
                           mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);
                       }
                       // Restored on every handled broadcast, so only the event that reached an
                       // end is skipped.
                       sendVolumeEvent =true ;
                   }
               }
            }
        }
    }

    public List<Device> getmMultiData() {
        return mMultiData;
    }

    public void setmMultiData(List<Device> mMultiData) {
        this.mMultiData = mMultiData;
    }

    //开始搜索 dlna 设备
    public  void  startSearch(final JSCallback jsCallback){
        // The anonymous listener does the work. deviceChangeListener only hears start and finish.
        DLNADeviceManager.getInstance().startDiscovery(new DLNADeviceManager.MediaRenderDeviceChangeListener() {
            @Override
            public void onStarted() {
                if(OxDlnaManager.this.deviceChangeListener != null) {
                    deviceChangeListener.onStarted();
                }
            }

            @Override
            public void onDeviceListChanged(List<Device> deviceList) {
                // A null or empty list is ignored, so the previous non-empty list stays until a
                // new non-empty one arrives.
                if(deviceList != null && deviceList.size() >0){
                  OxDlnaManager.getInstance().setmMultiData(deviceList);
                }
            }
            @Override
            public void onFinished() {
                // The parameter, not the field, is used here. invokeAndKeepAlive lets the same
                // callback be called again. The payload is code 0 with a devices array of {name,
                // uuid}, which is empty if nothing was ever found.
                if(jsCallback!=null){
                    JSONArray jsonArray = new JSONArray();
                    for (Device device : OxDlnaManager.getInstance().getmMultiData()) {
                        JSONObject dic  = new JSONObject();
                        dic.put("name",device.getFriendlyName());
                        dic.put("uuid",device.getUUID());
                        jsonArray.add(dic);
                    }
                    JSONObject result  = new JSONObject();
                    result.put("devices",jsonArray);
                    result.put("text","设备列表");
                    result.put("code",0);
                    jsCallback.invokeAndKeepAlive(result);
                }
                if(OxDlnaManager.this.deviceChangeListener != null) {
                    deviceChangeListener.onFinished();
                }
            }
        });
    }

    //开始推屏

    public void startPush(final OnPlayerListener onPlayerListener){
        if(mCurDevice != null && mCurBean != null){
            isPause = false ;
            mController.getTransportState(mCurDevice);
            mController.play(mCurDevice, mCurBean.getUrl());
            // This monitor only updates shared state and forwards to the listener. It sends no
            // dlnaCallback events.
            mController.setPlayMonitor(new IController.PlayerMonitor() {
                @Override
                public void onGetMediaDuration(int duration) {
                    totalDuration = duration ;
                    if(onPlayerListener !=null){
                        onPlayerListener.onGetMediaDuration(duration);
                    }
                }
                @Override
                public void onPreparing() {
                    if(onPlayerListener !=null){
                        onPlayerListener.onPreparing();
                    }
                }
                @Override
                public void onPlay() {
                    // Asks for the duration on every play start. The answer comes back through
                    // onGetMediaDuration.
                    mController.getMediaDuration(mCurDevice);
                    if(onPlayerListener !=null){
                        onPlayerListener.onPlay();
                    }
                }

                @Override
                public void onPause() {
                    if(onPlayerListener !=null){
                        onPlayerListener.onPause();
                    }
                }

                @Override
                public void onStop() {
                    currentPosition = 0 ;
                    if(onPlayerListener !=null){
                        onPlayerListener.onStop();
                    }
                }

                @Override
                public void onError() {
                    if(onPlayerListener !=null){
                        onPlayerListener.onError();
                    }
                }

                @Override
                public void onProgressUpdated(int progress) {
                    if(onPlayerListener !=null){
                        onPlayerListener.onProgressUpdated(progress);
                    }

                    // The listener gets every update, zeros and mid-seek values too, but
                    // currentPosition follows the same filter as in startPush(JSONObject).
                    if(progress > 0 && !isDraging){
                        currentPosition = progress ;
                    }

                }

                @Override
                public void onSeekComplete() {
                    isDraging = false;
                    if(isPause){
                        pause();
                    }
                }

                @Override
                public void onComplete() {
                    if(onPlayerListener !=null){
                        onPlayerListener.onComplete();
                    }
                    if(currentPosition > 0 ){
                    }
                }

                // Item changes, volume and mute reports are not forwarded to OnPlayerListener.
                @Override
                public void onPlayItemChanged() {
                }

                @Override
                public void onVolumeChanged(int volume) {

                }

                @Override
                public void onGetMaxVolume(int maxVolume) {

                }

                @Override
                public void onMuteStatusChanged(boolean isMute) {

                }

            });
        }

    }

    //开始推屏
    public void startPush(JSONObject options){
        // options is converted to org.json so the opt* defaults apply: a missing url becomes ""
        // and a missing uuid "".
        org.json.JSONObject opt = new org.json.JSONObject(options);
        org.json.JSONObject dev = opt.optJSONObject("device");
        String url  = opt.optString("url",""); //获取设备信息和播放地址
        // A missing device or empty url sends code -1 and starts nothing.
        if(dev != null && url.length()>0){
            String uuid  =   dev.optString("uuid","");
            // Needs an earlier startSearch, because the lookup only uses the stored discovery
            // list.
            List<Device> deviceList = OxDlnaManager.getInstance().getmMultiData(); // 获取设备列表
            if(deviceList !=null && deviceList.size() > 0){
                // mCurDevice is cleared before this lookup, so a uuid that matches no device takes
                // the "no device" branch.
                mCurDevice = null ;
                for (Device device : deviceList) {
                    if(device.getUUID().equals(uuid)){
                        mCurDevice =  device ;
                        break;
                    }
                }
                if(mCurDevice != null){
                    //开始投屏
                    System.out.println("-----------------------------------------"+url);
                    isPause = false ;
                    mController.getTransportState(mCurDevice);
                    mController.play(mCurDevice,url);
                    // Codes sent: 2 play, 3 pause, 4 stop, -1 error, 0 progress, 5 seek done, 1
                    // complete, 7 next item. Volume goes to jsCallback with code 8.
                    mController.setPlayMonitor(new IController.PlayerMonitor() {
                        @Override
                        public void onGetMediaDuration(int duration) {
                            totalDuration = duration ;
                        }

                        @Override
                        public void onPreparing() {

                        }

                        @Override
                        public void onPlay() {
                            mController.getMediaDuration(mCurDevice);
                            if(mWXSDKInstance !=null){
                                JSONObject result = new JSONObject();
                                result.put("text","开始播放");
                                result.put("code",2);
                                mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);
                            }
                        }

                        @Override
                        public void onPause() {
                            JSONObject result = new JSONObject();
                            result.put("text","暂停播放");
                            result.put("code",3);
                            if(mWXSDKInstance !=null){
                                mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);
                            }
                        }

                        @Override
                        public void onStop() {
                            currentPosition = 0 ;
                            if(mWXSDKInstance !=null){
                                JSONObject result = new JSONObject();
                                result.put("text","停止推屏");
                                result.put("code",4);
                                mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);
                            }
                        }

                        @Override
                        public void onError() {
                            if(mWXSDKInstance !=null){
                                JSONObject result = new JSONObject();
                                result.put("text","投屏错误");
                                result.put("code",-1);
                                mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);
                            }
                        }

                        @Override
                        public void onProgressUpdated(int progress) {
                            // Progress is ignored while a seek is in flight (isDraging) and when
                            // it is 0. This keeps currentPosition, which resume() uses, from
                            // jumping back.
                            if(progress > 0 && !isDraging){
                                currentPosition = progress ;
                                if(mWXSDKInstance !=null){
                                    JSONObject result = new JSONObject();
                                    // duration is 0 in the events sent before the first duration
                                    // answer.
                                    result.put("duration",totalDuration);
                                    result.put("position",currentPosition);
                                    result.put("code",0);
                                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);

                                }
                            }
                        }

                        @Override
                        public void onSeekComplete() {
                            isDraging = false;
                            if(isPause){
                                pause();
                            }
                            if(mWXSDKInstance !=null){
                                JSONObject result = new JSONObject();
                                result.put("text","推屏seek进度");
                                result.put("code",5);
                                mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);

                            }
                        }

                        @Override
                        public void onComplete() {
                            // Completion is only reported after at least one positive progress
                            // update. A stop before any progress resets currentPosition to 0,
                            // which silences this.
                            if(currentPosition >0 ){
                                if(mWXSDKInstance !=null){
                                    JSONObject result = new JSONObject();
                                    result.put("text","播放完成");
                                    result.put("code",1);
                                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);
                                    // Adds a final progress event at full length when playback
                                    // ends within 3 units of the end. For example, total 120 and
                                    // position 118 give a difference of 2, so 120/120 is sent. If
                                    // totalDuration is still 0, the difference is negative and a
                                    // 0/0 event goes out.
                                    if((totalDuration - currentPosition)<3){
                                        JSONObject params = new JSONObject();
                                        params.put("duration",totalDuration);
                                        params.put("position",totalDuration);
                                        params.put("code",0);
                                        mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",params);
                                    }
                                }

                            }
                        }

                        @Override
                        public void onPlayItemChanged() {
                            if(mWXSDKInstance !=null){
                                JSONObject result = new JSONObject();
                                result.put("text","下一集");
                                result.put("code",7);
                                mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);

                            }
                        }

                        @Override
                        public void onVolumeChanged(int volume) {
                            // invoke rather than invokeAndKeepAlive, so each getVolume request is
                            // answered once with the volume the controller reports.
                            if(jsCallback !=null){
                                JSONObject result = new JSONObject();
                                result.put("text","音量");
                                result.put("code",8);
                                result.put("volume",volume);
                                jsCallback.invoke(result);
                            }
                        }

                        @Override
                        public void onGetMaxVolume(int maxVolume) {

                        }

                        @Override
                        public void onMuteStatusChanged(boolean isMute) {

                        }

                    });

                }else{
                    // A uuid that matches no stored device gets the same reply as an empty list.
                    if(mWXSDKInstance !=null){
                        JSONObject result = new JSONObject();
                        result.put("text","没有投屏设备");
                        result.put("code",-1);
                        mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);
                    }
                }
            }else{
                if(mWXSDKInstance !=null){
                    JSONObject result = new JSONObject();
                    result.put("text","没有投屏设备");
                    result.put("code",-1);
                    mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);
                }
            }
        }else{
            if(mWXSDKInstance !=null){
                JSONObject result = new JSONObject();
                result.put("text","设备或视频地址为空");
                result.put("code",-1);
                mWXSDKInstance.fireGlobalEventCallback("dlnaCallback",result);
            }
        }
    }
    //停止推屏
    public void stopPush(){
        // Same effect as stop().
        if(mCurDevice != null){
            mController.stop(mCurDevice);
        }
    }

    public void seek(JSONObject options){
        if(mCurDevice != null){
            // The flag is set before the seek request, so progress updates arriving meanwhile do
            // not overwrite currentPosition. It is cleared in onSeekComplete.
            isDraging = true ;
            org.json.JSONObject opt = new org.json.JSONObject(options);
            int position  = opt.optInt("position",0);
            mController.seek(mCurDevice,position);
        }
    }

    public void seek(int position){
        if(mCurDevice != null){
            // Same flag handling as the JSONObject overload, for native callers.
            isDraging = true ;
            mController.seek(mCurDevice,position);
        }

    }

    public void pause(){
        if(mCurDevice != null){
            // Set before the request, so a later onSeekComplete pauses again.
            isPause = true ;
            mController.pause(mCurDevice);
        }
    }
    public void resume(){
        if(mCurDevice != null){
            isPause = false ;
            // Restarts from the last accepted progress, or from 0 after a stop.
            mController.resume(mCurDevice,currentPosition);
        }
    }

    public void stop() {
        if(mCurDevice != null){
            mController.stop(mCurDevice);
        }
    }

    public void setVolume(JSONObject options){
        if(mCurDevice != null){
            org.json.JSONObject opt = new org.json.JSONObject(options);
            // A missing volume sends 0. The value is passed on unchecked.
            int volume  = opt.optInt("volume",0);
            mController.setVolume(mCurDevice,volume);
        }
    }

    /**
     * With no current device the callback is not stored and no answer ever comes.
     */
    public void getVolume(JSCallback jsCallback){
        if(mCurDevice != null){
            this.jsCallback = jsCallback ;
            mController.getVolume(mCurDevice);
        }
    }

    public WXSDKInstance getmWXSDKInstance() {
        return mWXSDKInstance;
    }

    /**
     * Needed for every dlnaCallback event. While it is null they are dropped.
     */
    public void setmWXSDKInstance(WXSDKInstance mWXSDKInstance) {
        this.mWXSDKInstance = mWXSDKInstance;
    }

    public Device getmCurDevice() {
        return mCurDevice;
    }

    public void setmCurDevice(Device mCurDevice) {
        this.mCurDevice = mCurDevice;
    }

    public IController getmController() {
        return mController;
    }

    /**
     * startPush installs its monitor on whichever controller is current, so replace it before
     * pushing.
     */
    public void setmController(IController mController) {
        this.mController = mController;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Must be set before registerReceiver or unregisterReceiver, which both use it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Hears the start and finish of discovery started by startSearch.
     */
    public  interface  DeviceChangeListener {
        void onStarted();
        void onFinished();
    }
    /**
     * Receives the events of startPush(OnPlayerListener). Each callback is skipped when the
     * listener is null.
     */
    public  interface  OnPlayerListener {
        void onPreparing();
        void onPlay() ;
        void onPause() ;
        void onStop() ;
        void onError() ;
        void onComplete();
        void onGetMediaDuration(int duration) ;
        void onProgressUpdated(int progress);
    }

    /**
     * Optional. startSearch checks for null before every call.
     */
    public void setDeviceChangeListener(DeviceChangeListener deviceChangeListener) {
        this.deviceChangeListener = deviceChangeListener;
    }

}
