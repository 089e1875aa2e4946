/*
 * Queries the platform MediaStore for the files of one category and returns each file's name and
 * absolute path as a FileInfo. The media type fixed at construction selects the content URI,
 * projected columns, path filter and sort order in the first switch, and the same type selects how
 * each row is read in the second. It returns an empty list when read-storage permission is
 * missing, when the type matches no case, or when the query yields no cursor. The query blocks,
 * which is why PictureFragment calls it off the main thread.
 */
package com.selnolix.whiteboard.view.fragment.fileutil;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import com.selnolix.whiteboard.view.fileadapter.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class   MediaFileTool {

    private Context context;
    private int mediaType;
    private StorageManager mStorageManager;

    /**
     * These values select the branches of both switches in getMediaFileList; a value outside them
     * runs no query, so the result is an empty list.
     */
    public static final int MEDIA_TYPE_PICTURE = 0;

    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_DOC = 3;

    public static final int MEDIA_TYPE_NCC = 4;

    public MediaFileTool(Context context, int mediaType) {
        this.context = context;
        this.mediaType = mediaType;
    }


    private void addNoteFile(File f, List<FileInfo> result) {
        if (f.exists() && f.canRead()) {
            File[] fileArray = f.listFiles();
            int fileLength = fileArray.length;
            if (fileLength == 0) {
                return;
            }
            for (File file : fileArray) {
                if (file.isDirectory()) {
                    addNoteFile(file, result);
                } else {
                    String filename = file.getName();
                    if (filename.endsWith(".ncc")) {
                        FileInfo info = new FileInfo();
                        info.setFileName(filename);
                        info.setFilePath(file.getAbsolutePath());
                        result.add(info);
                    }
                }
            }
        }
    }


    /**
     * Builds a new list on every call from a single ContentResolver query, so callers can replace
     * their own copy with it.
     */
    public List<FileInfo> getMediaFileList() {

        List<FileInfo> fileInfoList = new ArrayList<>();

        // Permission is checked before any query; without it the method returns the empty list and
        // does not throw.
        boolean selfAcquired = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!selfAcquired) {
            return fileInfoList;
        }

        String fileName = null;
        String filePath = null;
        // Picture, music and video leave the selection and its arguments null, so those queries
        // return every row of their table.
        String selection = null;
        String[] selectionArgs = null;

        Cursor cursor = null;
        String[] projections = null;
        Uri uri = null;
        switch (mediaType) {
            case MEDIA_TYPE_PICTURE:
                // DATA holds the stored file path and DISPLAY_NAME the shown name; rows come back
                // sorted by name in ascending order.
                projections = new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                cursor = context.getContentResolver().query(uri, projections, selection, selectionArgs,
                        MediaStore.Images.Media.DISPLAY_NAME + " asc");
                break;
            case MEDIA_TYPE_MUSIC:
                projections = new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA};
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                cursor = context.getContentResolver().query(uri, projections, selection, selectionArgs,
                        MediaStore.Audio.Media.DISPLAY_NAME + " asc");
                break;
            case MEDIA_TYPE_VIDEO:
                projections = new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA};
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                cursor = context.getContentResolver().query(uri, projections, selection, selectionArgs,
                        MediaStore.Video.Media.DISPLAY_NAME + " asc");
                break;
            case MEDIA_TYPE_NCC:
                projections = new String[]{MediaStore.Files.FileColumns.DATA};
                // The files table spans all indexed files on external storage, and the LIKE
                // pattern keeps only paths ending in .wbt, sorted by title.
                uri = MediaStore.Files.getContentUri("external");
                selection = MediaStore.Files.FileColumns.DATA + " like ?";
                selectionArgs = new String[]{"%" + ".wbt"};
                cursor = context.getContentResolver().query(uri, projections, selection, selectionArgs, MediaStore.Files.FileColumns.TITLE + " asc");
                break;
            case MEDIA_TYPE_DOC:
                projections = new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA};
                uri = MediaStore.Files.getContentUri("external");
                // There are eight "like ?" clauses joined by "or", one for each entry of
                // selectionArgs in the same order, so adding an extension needs both a clause and
                // an argument; for example, a path ending in a.pdf matches the second pattern.
                selection = MediaStore.Files.FileColumns.DATA + " like ?" + " or " + MediaStore.Files.FileColumns.DATA + " like ?" + " or " +MediaStore.Files.FileColumns.DATA + " like ?"
                        + " or " + MediaStore.Files.FileColumns.DATA + " like ?" + " or " + MediaStore.Files.FileColumns.DATA + " like ?"+ " or " +MediaStore.Files.FileColumns.DATA + " like ?"
                        + " or " + MediaStore.Files.FileColumns.DATA + " like ?" + " or " +MediaStore.Files.FileColumns.DATA + " like ?";
                selectionArgs = new String[]{"%" + ".txt", "%" + ".pdf","%" + ".doc","%" + ".docx","%" + ".ppt","%" + ".pptx","%" + ".xls","%" + ".xlsx"};
                cursor = context.getContentResolver().query(uri, projections, selection, selectionArgs, MediaStore.Files.FileColumns.TITLE + " asc");
                break;
        }

        // A null cursor means the query returned nothing usable, so the empty list is returned.
        if (cursor == null) {
            return fileInfoList;
        }
        while (cursor.moveToNext()) {
            FileInfo fileInfo = new FileInfo();
            // This switch must mirror the projections above, because getColumnIndex returns -1 for
            // a column that was not projected.
            switch (mediaType) {
                case MEDIA_TYPE_PICTURE:
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    break;
                case MEDIA_TYPE_MUSIC:
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    break;
                case MEDIA_TYPE_VIDEO:
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    break;
                case MEDIA_TYPE_NCC:
                case MEDIA_TYPE_DOC:
                    // the file name is taken from the last segment of the stored path
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    // For example, "/sdcard/Notes/a.wbt" has its last slash at index 13, so the
                    // substring starting at index 14 is "a.wbt"; a path with no slash gives -1 + 1
                    // = 0, so the whole path is kept.
                    fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    break;
            }
            // fileName and filePath are declared outside the loop and overwritten on every row
            // before being stored in a fresh FileInfo.
            fileInfo.setFileName(fileName);
            fileInfo.setFilePath(filePath);
            fileInfoList.add(fileInfo);
        }
        // The cursor is closed only after all rows have been read into the list.
        if (null != cursor) {
            cursor.close();
        }
        return fileInfoList;
    }


}
