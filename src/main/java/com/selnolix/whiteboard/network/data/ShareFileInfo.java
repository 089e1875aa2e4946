/*
 * Describes a shared file: its id, owner, name, format, an http string, and lists of file and icon
 * strings that start empty rather than null.
 */
package com.selnolix.whiteboard.network.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件分享数据
 */
public class ShareFileInfo {
    /************************Data Field************************/
    public String id;
    public String owner;
    public String fileName;
    public List<String> files = new ArrayList<>();
    public String http;
    public String format;
    public List<String> icons = new ArrayList<>();
}
