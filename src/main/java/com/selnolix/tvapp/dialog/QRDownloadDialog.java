/*
 * Shows a QR code that points to a download page for the app. onCreate inflates the layout and
 * calls onSetType, and setType calls it again whenever the type changes. A type equal to
 * `TYPE_AND` or `TYPE_IOS` asks `CheckLastVersionRequest` for the latest file URL, using product
 * id 2 or 1. A returned URL replaces `url`, and a failure or missing URL shows the no-URL notice
 * instead. Any other type encodes `url` directly. The bitmap is built on `ExcutorPool`, and a
 * handler message updates the views. release recycles the bitmap.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.network.API;
import com.selnolix.tvapp.network.data.LastVersionData;
import com.selnolix.tvapp.network.request.CheckLastVersionRequest;
import com.selnolix.utils.ExcutorPool;
import com.selnolix.utils.QRCodeUtil;

import java.util.concurrent.Future;

public class QRDownloadDialog extends Dialog {
    private ImageView qrView;
    private TextView typeTips;
    private TextView noUrl;
    private TextView downloadTips;
    private Bitmap bitmapQRCode;
    private Future generateQRCode;
    /**
     * The default address to encode, used when the type matches neither constant or when no
     * fetched URL has replaced it.
     */
    public String url = API.HOST + "/meeting-download/index.html";
    private String type = "type";
    public static final String TYPE_IOS = API.HOST;
    public static final String TYPE_AND = "";
    private CheckLastVersionRequest checkAppVersionRequest;
    private View rootView;

    /**
     * Both sides read the same dimension, so the QR bitmap is square.
     */
    private final int bitmapWidth;
    private final int bitmapHeight;

    public QRDownloadDialog(Context context) {
        super(context, R.style.alert_dialog);

        bitmapWidth = context.getResources().getDimensionPixelOffset(R.dimen.main_activecode_qrcode_size);
        bitmapHeight = context.getResources().getDimensionPixelOffset(R.dimen.main_activecode_qrcode_size);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(getContext(), R.layout.layout_qr_download, null);
        setContentView(rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        qrView = rootView.findViewById(R.id.qr_img);
        typeTips = rootView.findViewById(R.id.type);
        noUrl = rootView.findViewById(R.id.no_url);
        downloadTips = rootView.findViewById(R.id.download_tips);

        // The no-URL notice stays hidden until the handler receives message 1.
        noUrl.setVisibility(View.GONE);

        onSetType();
    }

    /**
     * Views are null if setType runs before the dialog is created, so the tip text is set only
     * when the views exist; onCreate then calls this method again with the views in place.
     */
    private void onSetType() {
        if(type.equals(TYPE_AND)) {
            if(typeTips != null) {
                typeTips.setText(R.string.and);
            }

            checkAppVersion(2);
        } else if(type.equals(TYPE_IOS)) {
            if(typeTips != null) {
                typeTips.setText(R.string.ios);
            }

            checkAppVersion(1);
        } else {
            createQR();
        }
    }

    public void setType(String type) {
        this.type = type;

        onSetType();
    }

    /**
     * Built with the no-argument constructor, this handler is bound to the looper of the thread
     * that constructs the dialog. Background work posts message 0 (QR ready) or 1 (no URL) here
     * instead of changing views itself.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {  //生成成功
                if(qrView != null) {
                    qrView.setImageBitmap(bitmapQRCode);
                    qrView.setVisibility(View.VISIBLE);
                }

                if(noUrl != null) {
                    noUrl.setVisibility(View.GONE);
                }

                typeTips.setVisibility(View.VISIBLE);
                downloadTips.setVisibility(View.VISIBLE);
            } else if (msg.what == 1) {  //无新版本下载地址
                if(qrView != null) {
                    qrView.setVisibility(View.GONE);
                }

                if(noUrl != null) {
                    noUrl.setVisibility(View.VISIBLE);
                }

                typeTips.setVisibility(View.GONE);
                downloadTips.setVisibility(View.GONE);
            }
        }
    };

    private void checkAppVersion(int productId) {
        checkAppVersionRequest = new CheckLastVersionRequest(productId);
        checkAppVersionRequest.request(response -> {
            // A non-zero code shows the no-URL notice, as there is no address to encode.
            if(response.code != 0) {
                handler.sendEmptyMessage(1);
                return;
            }
            LastVersionData lastVersionData = (LastVersionData)response.data;
            // Missing data or an empty fileUrl is handled like an error code.
            if (lastVersionData == null || TextUtils.isEmpty(lastVersionData.fileUrl)) {
                handler.sendEmptyMessage(1);
            } else {
                // Overwrites url so that createQR encodes the fetched address instead of the
                // default page.
                url = lastVersionData.fileUrl;

                createQR();
            }
        });
    }

    private void createQR() {
        // The bitmap field is written on the worker before message 0 is sent, so the handler reads
        // a finished bitmap.
        generateQRCode = ExcutorPool.submit(()->{
            bitmapQRCode = QRCodeUtil.createQRCodeBitmap(url, bitmapWidth, bitmapHeight);
            handler.sendEmptyMessage(0);
        });
    }

    /**
     * A recycled bitmap can no longer be drawn, so call this only once the QR image is no longer
     * shown.
     */
    public void release() {
        if (null != bitmapQRCode && !bitmapQRCode.isRecycled()) {
            bitmapQRCode.recycle();
            bitmapQRCode = null;
        }
    }
}
