/*
 * A PictureFragment for the ncc media type, built with the ncc layout, its list view and 5.
 */
package com.selnolix.whiteboard.view.fragment;

import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.view.fragment.fileutil.MediaFileTool;

public class NccFragment extends PictureFragment {

    public NccFragment() {
        super(R.layout.fragment_ncc, R.id.list_file_selector_ncc, MediaFileTool.MEDIA_TYPE_NCC, 5);
    }
}
