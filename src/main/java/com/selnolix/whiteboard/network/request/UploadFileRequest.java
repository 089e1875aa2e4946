/*
 * Uploads one local file as a multipart POST to the remote file server and turns the JSON reply
 * into a ResponseData whose data is the returned url. The path passed to the superclass
 * constructor comes back through the inherited url field when constructRequest builds the request,
 * and the "ut" header carries whatever API.UT holds at that moment.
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

public class UploadFileRequest extends OKHttpUTAuthorReqeuest {
    private final static String TAG = UploadFileRequest.class.getSimpleName();

    private File file;

    public  UploadFileRequest(File file) {
        super("/img/v1/conf");
        this.file = file;
    }

    @Override
    protected Request constructRequest() {
        // The size query is fixed at 1920 by 1080; callers cannot change it, unlike
        // UploadLocalFileRequest, which takes width and height.
        String uploadImgUrl = API.REMOTE_FILESERVE + this.url + "?w=1920&h=1080";

        // The whole file is sent as a single part named "file" under the file's own name, with a
        // generic binary media type.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        RequestBody multipartBody = new MultipartBody.Builder()
                .addFormDataPart("file", file.getName(), fileBody)
                .build();

        Request request = new Request.Builder()
                .url(uploadImgUrl)
                .addHeader("Content-Type","text/plain;charset=UTF-8")
                .addHeader("platform", "v")
                .addHeader("ut", API.UT)
                .post(multipartBody)
                .build();

        return request;
    }

    @Override
    protected ResponseData constructSuccessResponse(String jsonData) {
        // The reply is not checked for an error field: code is set to 0 and httpCode to 200
        // whatever arrives, and a reply without "url" leaves data null.
        JSONObject jsonObject = JSON.parseObject(jsonData);

        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        responseData.httpCode = 200;
        responseData.data = jsonObject.getString("url");

        return responseData;
    }
}
