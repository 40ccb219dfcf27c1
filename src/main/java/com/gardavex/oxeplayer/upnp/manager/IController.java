package com.gardavex.oxeplayer.upnp.manager;

import com.gardavex.oxeplayer.upnp.upnp.Device;

/**
 * Drives a media renderer. Calls return at once; the work and the monitor's callbacks follow
 * later. Positions and durations are whole seconds.
 */
public interface IController {

    void setPlayMonitor(PlayerMonitor monitor);

    /** Sets the media url on the device and starts playing it. */
    void play(Device device, String url);

    void pause(Device device);

    /** Plays on from position (seconds). */
    void resume(Device device, int position);

    void stop(Device device);

    /**
     * Jumps to position, counted in seconds from the start of the medium.
     */
    void seek(Device device, int position);

    /** Volume 0-100. */
    void setVolume(Device device, int volume);

    /** Answers through onVolumeChanged. */
    void getVolume(Device device);

    /** Answers through onGetMediaDuration. */
    void getMediaDuration(Device device);

    void getTransportState(Device device);

    /**
     * Receives the renderer's events; each one arrives after the call that caused it has returned.
     */
    interface PlayerMonitor {
        void onGetMediaDuration(int duration);

        void onPreparing();

        void onPlay();

        void onPause();

        void onStop();

        void onError();

        void onProgressUpdated(int progress);

        void onSeekComplete();

        /**
         * The medium played to its end, as opposed to onStop after a stop request.
         */
        void onComplete();

        void onPlayItemChanged();

        void onVolumeChanged(int volume);

        void onGetMaxVolume(int maxVolume);

        void onMuteStatusChanged(boolean isMute);
    }
}
