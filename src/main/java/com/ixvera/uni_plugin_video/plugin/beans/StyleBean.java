/*
 * Serializable holder for height and width strings, with no accessors.
 */
package com.ixvera.uni_plugin_video.plugin.beans;

import java.io.Serializable;

public class StyleBean implements Serializable {
    private String height;
    private String width;
}
