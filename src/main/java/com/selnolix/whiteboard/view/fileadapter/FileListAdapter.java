/*
 * Binds FileInfo rows to the file-selector list, reusing recycled row views and setting each name.
 * The icon comes from the adapter's fixed file type, or for type 0 from whether the row's path is
 * a folder.
 */
package com.selnolix.whiteboard.view.fileadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolix.tvapp.R;

import java.io.File;
import java.util.List;

/**
 * Rows of the file selector: an icon for the file kind and the file name. fileType is one of the
 * FileAndPathSelectDialog.SELECT_TYPE_* values; 0 (the category browser) shows folders and files.
 */
public class FileListAdapter extends ArrayAdapter<FileInfo> {

    /**
     * Indexed by fileType: index 0 is the folder icon and 1 to 5 are the per-kind icons.
     */
    private static final int[] TYPE_ICONS = {R.drawable.tab_category_selector,
            R.drawable.tab_picture_selector, R.drawable.tab_music_selector,
            R.drawable.tab_video_selector, R.drawable.tab_doc_selector, R.drawable.tab_ncc_selector};

    private int resource;
    private int fileType;

    public FileListAdapter(Context context, int resource, List<FileInfo> objects, int fileType) {
        super(context, resource, objects);
        this.resource = resource;
        this.fileType = fileType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        FileInfo fileInfo = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.text_file_name);
        ImageView icon = (ImageView) view.findViewById(R.id.image_file_icon);
        name.setText(fileInfo.getFileName());
        int iconRes = R.drawable.tab_doc_selector;
        // A type from 1 to 5 always uses its own icon. For 0 or an out-of-range type, a row with
        // no path (the up row) or a directory path gets the folder icon, and anything else the
        // document icon. For example, type 0 with "/sdcard/a.txt" gives the document icon.
        if (fileType > 0 && fileType < TYPE_ICONS.length) {
            iconRes = TYPE_ICONS[fileType];
        } else if (fileInfo.getFilePath() == null || new File(fileInfo.getFilePath()).isDirectory()) {
            iconRes = R.drawable.tab_category_selector;
        }
        icon.setImageResource(iconRes);
        return view;
    }
}
