// Stand-in for the maker's player fork (a renderer): hands on to dkplayer-java 3.3.7's VideoView and
// adds the listener types, their fields and setters, and the hooks FixdPlayView/FixzPlayView override.
package com.ox.player.exo.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class VideoView extends xyz.doikki.videoplayer.player.VideoView {

    public interface OnActionListener {
        void onClick(JSONObject data);
    }

    public interface OnSkipListener {
        void onCloseClick();

        void onSkipClick();
    }

    protected OnActionListener listener;
    protected OnSkipListener skipListener;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void setOnSkipListener(OnSkipListener skipListener) {
        this.skipListener = skipListener;
    }

    /**
     * The frame from the render view; where the surface has none to give (no hardware surface), the
     * player area is drawn as it is shown.
     */
    @Override
    public Bitmap doScreenShot() {
        Bitmap frame = super.doScreenShot();
        if (frame == null && mPlayerContainer.getWidth() > 0 && mPlayerContainer.getHeight() > 0) {
            frame = Bitmap.createBitmap(mPlayerContainer.getWidth(), mPlayerContainer.getHeight(),
                    Bitmap.Config.ARGB_8888);
            mPlayerContainer.draw(new Canvas(frame));
        }
        return frame;
    }

    // Hooks the playlist views override.
    public void setData(JSONObject cfg, boolean isLive, boolean openCache, int radius) {
    }

    public void next() {
    }

    public void prev() {
    }

    public void playIndex(int index) {
    }

    public void replay() {
    }

    public void updateData(int index, VideoInfoModel model) {
    }

    public void updateAll(List<VideoInfoModel> datas) {
    }

    public void addVipView() {
    }

    public void removeVipView() {
    }

    public void enterFullScreen() {
    }

    public void exitFullScreen() {
    }

    public void openDanmaku() {
    }

    public void closeDanmaku() {
    }

    public void addDanmaku(JSONObject obj) {
    }

    public void addDanmakus(JSONArray arr) {
    }

    public void dmSeekTo(long time) {
    }

    public void clearDanmaku() {
    }

    public void skip() {
    }

    public void clean() {
    }

    public void dlnaStop() {
    }

    public void showDlnaControlView() {
    }

    public void showUserLabel() {
    }

    public void hideUserLabel() {
    }

    public void addUser(User user) {
    }

    public void updateUsers(List<User> users) {
    }

    public void updateMine(String first, String second) {
    }

    public void showTime() {
    }

    public void updateTime(String time, String kll) {
    }

    public JSONObject getCurrentItem() {
        return new JSONObject();
    }

    public void addComponent(JSONObject component) {
    }

    public void enterTinyWindow() {
    }

    public void exitTinyWindow() {
    }

    public boolean isLock() {
        return false;
    }

    public void showSelectView() {
    }

    public void showDlnaView() {
    }

    public void showSpeedView() {
    }
}
