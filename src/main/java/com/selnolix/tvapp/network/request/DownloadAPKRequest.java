/*
 * Downloads a file from a URL to a set local path, either blocking through syncRequest or through
 * the asynchronous onResponse callback. Both paths use doingWithSuccessRespose to stream the body
 * to disk. A successful download gives code 0, httpCode 200 and the saved file's name as data; a
 * failed, cancelled or erroring one gives a NetworkResponseData. Progress goes to an optional
 * DownloadListener, and calling setKeepDownload(false) from another thread stops the copy at the
 * next chunk.
 */
package com.selnolix.tvapp.network.request;

import com.selnolix.tvapp.network.OKHttpRequest;
import com.selnolix.tvapp.network.response.NetworkResponseData;
import com.selnolix.tvapp.network.response.ResponseData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadAPKRequest extends OKHttpRequest {

    public interface DownloadListener{
        /**
         * Receives bytes written so far divided by the reported content length, for example 0.5
         * after 1 MB of a 2 MB body.
         */
        void loading(float process);
    }


    private DownloadListener downloadListener;


    /**
     * filePath is the download URL handed to the base class, and saveFilePath is where the bytes
     * are written, replacing any file already there.
     */
    public DownloadAPKRequest(String filePath, String saveFilePath) {
        super(filePath);
        this.saveFilePath = saveFilePath;

    }

    private String saveFilePath;

    @Override
    public ResponseData syncRequest() {
        Request request = constructRequest();


        // A new client is built for this call only and uses the builder's default settings.
        OkHttpClient m_OkHttpClient = new OkHttpClient.Builder().build();
        // 创建一个Call
        Call call = m_OkHttpClient.newCall(request);
        Response result;


        try {
            result = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return new NetworkResponseData();
        }


        if (!result.isSuccessful()) {
            // no download: the caller gets a network failure
            result.close();
        } else {
            String response = doingWithSuccessRespose(result);
            // An empty name means the copy was cancelled or failed, and that falls through to the
            // network failure returned below.
            if(!response.equals("")){
                ResponseData responseData = new ResponseData();
                responseData.code = 0;
                responseData.httpCode = 200;
                responseData.data = response;
                return responseData;
            }

        }

        return new NetworkResponseData();


    }

    @Override
    protected Request constructRequest() {
        // A plain GET with no extra headers.
        return new Request.Builder().url(url).build();
    }

    @Override
    protected ResponseData constructSuccessResponse(String response)
    {
        return null;
    }

    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Overrides the base callback so a successful body is saved to disk instead of being read
        // as text; unsuccessful responses get the base class handling.
        if (response.isSuccessful()) {
            String fileName = doingWithSuccessRespose(response);
            ResponseData responseData;
            if(!fileName.equals("")){
                responseData = new ResponseData();
                responseData.code = 0;
                responseData.httpCode = 200;
                responseData.data = fileName;
            }else{
                responseData = new NetworkResponseData();
            }
            // If no requestCallback is set, the result is dropped.
            if (requestCallback != null) {
                requestCallback.onResponse(responseData);
            }
        } else {
            super.onResponse(call, response);
        }
    }

    private String doingWithSuccessRespose(Response response) {
        InputStream is = null;
        FileOutputStream fos = null;
        byte[] buf = new byte[2048];
        int len;
        try {
            is = response.body().byteStream();

            File file = new File(saveFilePath);
            // Removes any earlier file at the path before the new copy is written.
            if(file.exists()){
                file.delete();
            }
            file.setReadable(true,false);
            file.setWritable(true,false);
            file.setExecutable(true,false);
            fos = new FileOutputStream(file);

            long total = 0;
            // contentLength comes from the response and is -1 when the server sends no length.
            long fileSize = response.body().contentLength();

            // Time is counted in 200 ms buckets, and progress is reported when a chunk arrives in
            // a later bucket than the chunk before it. For example, chunks at 390 ms and 410 ms
            // fall in buckets 1 and 2 and trigger one report.
            long preTime = System.currentTimeMillis() / 200;
            while ((len = is.read(buf)) != -1) {
                // The flag is checked before each write, so a cancel takes effect within one
                // 2048-byte chunk and returns an empty name.
                if(!keepDownload){
                    is.close();
                    fos.close();
                    return "";
                }
                fos.write(buf, 0, len);
                total += len;

                if (downloadListener != null) {
                    long currentTime = System.currentTimeMillis() / 200;
                    if (currentTime - preTime >= 1) {
                        downloadListener.loading((float) total / fileSize);
                    }
                    preTime = currentTime;
                }
            }
            fos.flush();
            is.close();
            fos.close();
            String cmd[] = {
                    "chmod",
                    "604",
                    file.getAbsolutePath()
            };
            // exec starts chmod without waiting for it to finish, so the new mode may not be in
            // place yet when the name is returned.
            Runtime.getRuntime().exec(cmd);

            return file.getName();

        } catch (Exception e) {
            e.printStackTrace();
            // On any error the streams are closed and their close errors ignored, and the partial
            // file is deleted if the output stream had been opened. An empty name then signals the
            // failure.
            try {
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                new File(saveFilePath).delete();
            }
            return "";
        }
    }

    /**
     * Declared volatile so that a change made on another thread is seen by the copy loop.
     */
    private volatile boolean keepDownload = true;
    public void setKeepDownload(boolean b) {
        keepDownload = b;
    }

    public void setDownloadListener(DownloadListener listener){
        downloadListener = listener;
    }

}
