/*
 * Uploads an office document for conversion to the remote file server, tagged with a room number
 * and an optional file password, and parses the reply into a ShareFileInfo. Unlike the image
 * uploads, the reply carries its own code; a nonzero value sends the raw JSON to the inherited
 * constructErrorResponse instead of building a success result. The url field holds only the path,
 * and the query is built on it before the remote host is prepended.
 */
package com.selnolix.whiteboard.network.request;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.data.ShareFileInfo;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class UploadShareFileRequest extends OKHttpUTAuthorReqeuest {
    private final static String TAG = UploadShareFileRequest.class.getSimpleName();

    private File file;
    /**
     * Sent through String.valueOf, so a null room number goes out as the literal text "null".
     */
    private String roomNumber;
    private String filepwd;

    public UploadShareFileRequest(String filepwd, String roomNumber, File file) {
        super("/api/v1/convert/office");
        this.filepwd = filepwd;
        this.roomNumber = roomNumber;
        this.file = file;
    }

    @Override
    protected ResponseData constructSuccessResponse(String jsonData) {
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        JSONObject json = JSON.parseObject(jsonData);
        // The success object created above is dropped on this branch; whatever
        // constructErrorResponse returns goes to the caller.
        if (json.getInteger("code") != 0) {
            return constructErrorResponse(jsonData);
        }

        ShareFileInfo shareFileInfo = new ShareFileInfo();
        shareFileInfo.fileName = json.getString("fileName");
        shareFileInfo.format = json.getString("format");
        shareFileInfo.http = json.getString("http");
        // The "files" and "icons" arrays are read one entry at a time as strings and appended in
        // order to lists that ShareFileInfo must already have created.
        JSONArray jsonArray = json.getJSONArray("files");
        for (int i = 0; i < jsonArray.size(); i++) {
            shareFileInfo.files.add(jsonArray.getString(i));
        }
        jsonArray = json.getJSONArray("icons");
        for (int i = 0; i < jsonArray.size(); i++) {
            shareFileInfo.icons.add(jsonArray.getString(i));
        }
        responseData.data = shareFileInfo;
        return responseData;
    }

    @Override
    protected Request constructRequest() {
       // With room "1234" and password "p w", the path becomes
       // "/api/v1/convert/office?roomNum=1234&filePwd=p%20w" before the host is added.
       String url =  this.url + "?roomNum=" + Uri.encode(String.valueOf(roomNumber));
       // A null or empty password leaves out filePwd entirely, so the room number is then the only
       // query parameter.
       if (filepwd != null && !filepwd.equalsIgnoreCase("")) {
           url = url + "&filePwd=" + Uri.encode(filepwd);
       }

       RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
       RequestBody multipartBody = new MultipartBody.Builder()
                .addFormDataPart("file", file.getName(), fileBody)
                .build();
        Request request = new Request.Builder()
                .url(API.REMOTE_FILESERVE + url)
                .addHeader("Content-Type","text/plain;charset=UTF-8")
                .addHeader("platform", "v")
                .addHeader("ut", API.UT)
                .post(multipartBody)
                .build();
        return request;
    }
}
