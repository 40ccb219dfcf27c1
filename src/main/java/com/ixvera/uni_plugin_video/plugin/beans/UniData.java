/*
 * Serializable bean holding an int screen mode, six boolean flags and a list of VideoSourceBean
 * entries. Each is exposed through a plain getter and setter that do no validation or copying.
 */
package com.ixvera.uni_plugin_video.plugin.beans;

import java.io.Serializable;
import java.util.List;

public class UniData implements Serializable {

    /**
     * No range is enforced; any int is stored as given.
     */
    private int screenMode;
    private boolean showBackButton;
    private boolean showRateButton;//显示倍速按钮
    private boolean showDanmuButton;//显示弹幕按钮
    private boolean autoPlay;
    private boolean smallGestureSlide;
    private boolean isDrag;//是否可以拖动视频到窗口
    /**
     * Null until setData is called.
     */
    private List<VideoSourceBean> data;


    public int getScreenMode() {
        return screenMode;
    }

    public void setScreenMode(int screenMode) {
        this.screenMode = screenMode;
    }

    public boolean isShowBackButton() {
        return showBackButton;
    }

    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    public boolean isShowRateButton() {
        return showRateButton;
    }

    public void setShowRateButton(boolean showRateButton) {
        this.showRateButton = showRateButton;
    }

    public boolean isShowDanmuButton() {
        return showDanmuButton;
    }

    public void setShowDanmuButton(boolean showDanmuButton) {
        this.showDanmuButton = showDanmuButton;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isSmallGestureSlide() {
        return smallGestureSlide;
    }

    public void setSmallGestureSlide(boolean smallGestureSlide) {
        this.smallGestureSlide = smallGestureSlide;
    }

    public boolean isDrag() {
        return isDrag;
    }

    /**
     * The setter is named setDrag, not setIsDrag, and writes the isDrag field.
     */
    public void setDrag(boolean drag) {
        isDrag = drag;
    }

    /**
     * Returns the stored list itself, not a copy, so changes through it change this bean; it may
     * be null.
     */
    public List<VideoSourceBean> getData() {
        return data;
    }

    public void setData(List<VideoSourceBean> data) {
        this.data = data;
    }

    /**
     * screenMode is left out of the string; the list is shown via its own toString.
     */
    @Override
    public String toString() {
        return "UniData{" +
                "showBackButton=" + showBackButton +
                ", showRateButton=" + showRateButton +
                ", showDanmuButton=" + showDanmuButton +
                ", autoPlay=" + autoPlay +
                ", smallGestureSlide=" + smallGestureSlide +
                ", isDrag=" + isDrag +
                ", data=" + data +
                '}';
    }
}
