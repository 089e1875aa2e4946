/*
 * Uploads an image file as a multipart form part to the file server stored in
 * API.REMOTE_FILESERVE, with a 1920 by 1080 size in the query, and returns the reply's "url" as
 * data. The room-open requests write that static, so the target follows whichever room was opened
 * most recently.
 */
package com.selnolix.whiteboard.network.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnolix.whiteboard.network.API;
import com.selnolix.whiteboard.network.OKHttpUTAuthorReqeuest;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 上传图片背景
 */
public class UploadBgRequest extends OKHttpUTAuthorReqeuest {

    private static final String TAG = "UploadBitmapRequest";
    /**
     * Read only when the request is built; OkHttp streams the file from disk when the body is
     * written.
     */
    private File bgFile;
    public UploadBgRequest(File file) {
        super("/img/v1/conf");
        this.bgFile = file;
    }

    @Override
    protected ResponseData constructSuccessResponse(String result) {
        JSONObject jsonObject = JSON.parseObject(result);
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        // Code 0 and HTTP 200 are set without reading any status from the reply; an absent "url"
        // gives null data.
        responseData.httpCode = 200;
        responseData.data = jsonObject.getString("url");
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(API.REMOTE_FILESERVE+url);
        // The query is always w=1920&h=1080, appended after the file server address and path.
        urlBuilder.append("?w=" + 1920 + "&h=" + 1080);
        RequestBody imageBody = RequestBody.create(MediaType.parse("application/octet-stream"), bgFile);
        // The part name is "file", and its filename is the file's own name.
        RequestBody requestBody = new MultipartBody.Builder()
                .addFormDataPart("file", bgFile.getName(), imageBody)
                .build();
        // The platform header here is the literal "v", not API.PLATFORM as in the other requests.
        return new Request.Builder()
                .url(urlBuilder.toString())
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", "v")
                .addHeader("ut", API.UT)
                .post(requestBody)
                .build();
    }
}
