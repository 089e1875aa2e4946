/*
 * Uploads several files in one multipart POST to the remote server's pdf path, with an optional
 * password in the query string, and reads the returned url into a ResponseData. Each file becomes
 * its own part under the repeated field name "files", in array order, and the request is
 * authorised by the same "platform" and "ut" headers as the single-file uploads. The reply is
 * treated as a success without looking at any code it carries.
 */
package com.selnolix.whiteboard.network.request;

import android.net.Uri;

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

public class UploadFilesForQrCodeRequest extends OKHttpUTAuthorReqeuest {
    private final static String TAG = UploadFilesForQrCodeRequest.class.getSimpleName();
    /**
     * The constructor overwrites this default and may store null; the check before the query is
     * built accepts both null and empty.
     */
    private String password = "";
    private File[] files;

    public UploadFilesForQrCodeRequest(File[] files, String password) {
        super("/img/v1/conf/pdf");
        this.files = files;
        this.password = password;
    }

    @Override
    protected Request constructRequest() {
        RequestBody fileBody;
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // An empty array adds no part, and OkHttp's MultipartBody.Builder.build rejects a body
        // with no parts, so at least one file is needed.
        for (int i = 0; i < files.length; i++) {
           fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), files[i]);
           builder.addFormDataPart("files", files[i].getName(), fileBody);
        }
        String uploadImgUrl = API.REMOTE_FILESERVE + this.url;
        // A null or empty password adds no query string; any other value is appended encoded.
        if (password != null && !password.equals("")) {
            // Uri.encode escapes reserved characters so they cannot break the query: a password "a
            // b&c" is sent as "?pwd=a%20b%26c".
            uploadImgUrl = uploadImgUrl + "?pwd=" + Uri.encode(password);
        }
        Request request = new Request.Builder()
                .url(uploadImgUrl)
                .addHeader("Content-Type", "text/plain;charset=UTF-8")
                .addHeader("platform", "v")
                .addHeader("ut", API.UT)
                .post(builder.build())
                .build();

        return request;
    }

    @Override
    protected ResponseData constructSuccessResponse(String jsonData) {
        JSONObject jsonObject = JSON.parseObject(jsonData);

        ResponseData responseData = new ResponseData();
        responseData.code = 0;
        responseData.httpCode = 200;
        responseData.data = jsonObject.getString("url");

        return responseData;
    }

}
