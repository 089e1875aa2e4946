package com.selnolix.whiteboard.view.fileadapter;

/**
 * A file found for the selector: the name shown in the list and the full path reported on a click.
 */
public class FileInfo {

    private String fileName;
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
