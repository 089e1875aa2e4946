/*
 * Downloads the resource at a URL into a directory, either blocking through syncRequest or through
 * the asynchronous onResponse callback. Both paths pass a successful response to
 * doingWithSuccessRespose. That method streams the body into a file inside saveFilePath, named
 * after the last segment of the URL, and then changes the file's mode. A non-empty file name comes
 * back as a ResponseData with code 0, httpCode 200 and the name as data. An empty name, or any
 * other failure, yields a NetworkResponseData instead.
 */
package com.selnolix.whiteboard.network.request;

import com.selnolix.whiteboard.network.OKHttpRequest;
import com.selnolix.whiteboard.network.response.NetworkResponseData;
import com.selnolix.whiteboard.network.response.ResponseData;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadAPKRequest extends OKHttpRequest {

    /**
     * Target directory, fixed by the constructor and joined with the last segment of the URL when
     * the file is created.
     */
    private String saveFilePath = "";
    public  DownloadAPKRequest(String url,String path){
        super(url);
        this.saveFilePath = path;
    }

    @Override
    public ResponseData syncRequest(){
        Request request = constructRequest();
        // A new client is built for every synchronous call, so this request shares no client
        // settings with other requests.
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        Response response  = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            // An exception from execute means no response arrived, so the generic network failure
            // is returned right away.
            return new NetworkResponseData();
        }
        if(!response.isSuccessful()) {
            // no download: the caller gets a network failure
            response.close();
        }else{
            String path = doingWithSuccessRespose(response);
            // The helper signals failure with an empty string, which falls through to the network
            // failure at the end of the method.
            if(!path.equals("")){
                ResponseData responseData = new ResponseData();
                responseData.code = 0;
                responseData.httpCode = 200;
                responseData.data = path;
                return responseData;
            }

        }

        return  new NetworkResponseData();
    }

    @Override
    protected ResponseData constructSuccessResponse(String content) {
        // Always returns null: a download never turns its body into text, because both success
        // paths write the bytes to a file.
        return null;
    }

    @Override
    protected Request constructRequest() {
        // A plain GET on the URL exactly as given, with no host prefix and no extra headers, so
        // url must already be a full http or https URL.
        return new Request.Builder().url(url).build();
    }

    private String getNameFromUrl(String url){
        // Takes the text after the last slash: for example "h/files/app.apk" gives "app.apk". With
        // no slash, lastIndexOf returns -1 and the whole string is returned.
        return url.substring(url.lastIndexOf("/")+1);
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only a successful response is written to disk here. Any other response goes to the base
        // class handler unchanged.
        if(response.isSuccessful()){
            String path = doingWithSuccessRespose(response);
            ResponseData responseData;
            if(!path.equals("")){
                responseData = new ResponseData();
                responseData.code = 0;
                responseData.httpCode = 200;
                responseData.data = path;
            }else{
                responseData = new NetworkResponseData();
            }


            // With no callback set, the result is built and then dropped.
            if(requestCallback != null){
                requestCallback.onResponse(responseData);
            }
        }else{
            super.onResponse(call,response);
        }

    }

    private String doingWithSuccessRespose(Response response){
        // Copies the body in 2048-byte chunks and writes only len bytes from each read, because
        // the last chunk is usually shorter than the buffer.
        byte[] buffer = new byte[2048];
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            inputStream  = response.body().byteStream();
            File file = new File(saveFilePath,getNameFromUrl(url));
            file.setReadable(true,false);
            file.setWritable(true,false);
            file.setExecutable(true,false);
            fileOutputStream = new FileOutputStream(file);
            int len = 0;
            // read returns -1 only at the end of the stream, so every byte of the body is written
            // before the loop exits.
            while ((len = inputStream.read(buffer)) != -1){
                fileOutputStream.write(buffer,0,len);

            }
            fileOutputStream.flush();
            inputStream.close();
            fileOutputStream.close();
            // make the downloaded file readable for other users
            String[] command = {"chmod", "604", file.getAbsolutePath()};
            Runtime runtime = Runtime.getRuntime();
            // exec starts chmod without waiting for it to finish, so the method may return before
            // the mode has changed.
            runtime.exec(command);
            // The caller gets the bare file name, without saveFilePath in front of it.
            return file.getName();
        }catch (Exception e){
            closeQuietly(fileOutputStream);
            closeQuietly(inputStream);
            closeQuietly(response.body());
            return "";
        }

    }

    /**
     * Swallows a second IOException so that it cannot replace the original failure. A null
     * argument is skipped because a stream may not have been opened yet.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
