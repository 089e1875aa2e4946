/*
 * Holds one meeting member's name, avatar and role, plus video and voice flags, in a mutable
 * object with a getter and setter for each field. The three-argument constructor delegates to the
 * full one with both video and voice set to true.
 */
package com.selnolix.tvapp.dialog;

public class MeetingMemberItem {
    private String avatar;

    private String name;
    private String role;

    private boolean video;
    private boolean voice;

    /**
     * The arguments come in the order name, avatar, role, which differs from the field order, so
     * the avatar must be passed second.
     */
    public MeetingMemberItem(String name,String avatar, String role) {
        this(name,avatar,role,true,true);
    }

    public MeetingMemberItem(String name, String avatar, String role, boolean video, boolean voice) {
        this.name = name;
        this.avatar = avatar;
        this.role = role;
        this.video = video;
        this.voice = voice;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isVoice() {
        return voice;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }
}
