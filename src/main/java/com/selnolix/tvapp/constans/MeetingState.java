/*
 * Integer constants 1 through 6 naming meeting display modes, such as the video grid, screen share
 * and file share.
 */
package com.selnolix.tvapp.constans;

public class MeetingState {
    public static final int MEETING_VIDEOGRID=1;
    public static final int MEETING_VIDEOLIST=2;
    public static final int MEETING_SCREENSHARE=3;
    public static final int MEETING_WB=4;
    public static final int MEETING_FILE_SHARE=5;
    public static final int MEETING_COMMENT=6;
}
