/*
 * A PictureFragment that lists music: it passes the music layout, list view and media type, plus
 * 2.
 */
package com.selnolix.whiteboard.view.fragment;

import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.view.fragment.fileutil.MediaFileTool;

public class MusicFragment extends PictureFragment {

    public MusicFragment() {
        super(R.layout.fragment_music, R.id.list_file_selector_music, MediaFileTool.MEDIA_TYPE_MUSIC, 2);
    }
}
