/*
 * Uploads one file to the local file server host rather than the remote one, optionally asking for
 * a target width and height, and returns the url from the JSON reply. It shares the "/img/v1/conf"
 * path and the headers of UploadFileRequest but differs in host and in how the size is chosen.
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

public class UploadLocalFileRequest extends OKHttpUTAuthorReqeuest{
    private File file;
    /**
     * Width and height in pixels for the query; a zero or negative value in either one means no
     * size is sent at all.
     */
    private int width;
    private int height;

    public UploadLocalFileRequest(File file, int width, int height) {
        super("/img/v1/conf");
        this.file = file;
        this.width = width;
        this.height = height;
    }

    @Override
    protected ResponseData constructSuccessResponse(String jsonData) {
        // As in the other uploads, success is assumed: code 0 and httpCode 200 are set without
        // checking the reply, and data is null if "url" is absent.
        JSONObject jsonObject = JSON.parseObject(jsonData);
        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        responseData.httpCode = 200;
        responseData.data = jsonObject.getString("url");
        return responseData;
    }

    @Override
    protected Request constructRequest() {
        String fileUrl = API.LOCAL_FILE_SERVER_HOST + this.url;
        // Both values must be positive: 800 and 600 give "?width=800&height=600", while 800 and 0
        // give the bare path with no query.
        if (width > 0 && height > 0) {
            fileUrl = fileUrl + "?width=" + width;
            fileUrl = fileUrl + "&height=" + height;
        }

        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        RequestBody multipartBody = new MultipartBody.Builder()
                .addFormDataPart("file", file.getName(), fileBody)
                .build();

        Request request = new Request.Builder()
                .url(fileUrl)
                .addHeader("Content-Type","text/plain;charset=UTF-8")
                .addHeader("platform", "v")
                .addHeader("ut", API.UT)
                .post(multipartBody)
                .build();

        return request;
    }
}
