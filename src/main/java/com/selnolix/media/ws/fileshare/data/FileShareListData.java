/*
 * Snapshot of a file-share list with its state, current file, page number and operating user.
 */
package com.selnolix.media.ws.fileshare.data;

import java.util.List;

public class FileShareListData {
    public int state;
    public String current;
    public int pageno;
    public String optuser;
    public List<FileShareData> files;

    /**
     * Linear search: the first entry whose id equals the argument wins, and a null list or no
     * match gives null.
     */
    public FileShareData loadShareFileById(String id) {
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.size(); i++) {
            FileShareData fileShareData = files.get(i);
            if (fileShareData.id.equals(id)) {
                return fileShareData;
            }
        }
        return null;
    }
}
