/*
 * A PictureFragment for video, passing the video layout, video list view, video media type and 3.
 */
package com.selnolix.whiteboard.view.fragment;

import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.view.fragment.fileutil.MediaFileTool;

public class VideoFragment extends PictureFragment {

    public VideoFragment() {
        super(R.layout.fragment_video, R.id.list_file_selector_video, MediaFileTool.MEDIA_TYPE_VIDEO, 3);
    }
}
