package com.ixvera.uni_plugin_video.plugin.beans;

import java.io.Serializable;

/**
 * One danmaku comment as the page sends it: text, colour such as "#ff0000", and the play time in
 * seconds at which it shows.
 */
public class DanmuBean implements Serializable {
    private String text;
    private String color;
    /**
     * Seconds from the start of play, as a float so a comment can fall between whole seconds.
     */
    private float time;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = time;
    }
}
