/*
 * A PictureFragment set up with the doc layout, the doc list view, the doc media type and 4.
 */
package com.selnolix.whiteboard.view.fragment;

import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.view.fragment.fileutil.MediaFileTool;

public class DocFragment extends PictureFragment {

    public DocFragment() {
        super(R.layout.fragment_doc, R.id.list_file_selector_doc, MediaFileTool.MEDIA_TYPE_DOC, 4);
    }
}
