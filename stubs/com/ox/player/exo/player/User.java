// Stand-in for the maker's player fork (renderer, not served): a viewer shown in the title bar's user strip.
package com.ox.player.exo.player;

public class User {
    private String userId;
    private String name;
    private String avatar;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
