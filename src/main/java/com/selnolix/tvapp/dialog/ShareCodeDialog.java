/*
 * Shows a QR code for a share code given at construction. onCreate submits a generator to
 * ExcutorPool, which builds a square bitmap and sends a message to a Handler, and the handler puts
 * the bitmap in the ImageView. On dismiss the generator is stopped, any pending message is dropped
 * and the bitmap is recycled. The stop flag and the hand-off share one lock.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Button;
import android.widget.ImageView;

import com.selnolix.tvapp.R;
import com.selnolix.utils.ExcutorPool;
import com.selnolix.utils.QRCodeUtil;

public class ShareCodeDialog extends Dialog implements DialogInterface.OnDismissListener{
    private static final String TAG = "ShareCodeDialog";
    private static final int HANDLERMSG_SHARECODE_BITMAP = 1;
    private ImageView imageViewShareCode;
    private Button cancle;

    private String code = "";
    private Bitmap bitmap = null;
    private GeneraQRBitmapRunnable runnable = null;
    /**
     * Built with the no-argument constructor, so its messages run on the Looper of the thread that
     * constructs the dialog.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLERMSG_SHARECODE_BITMAP){
                updateBitmap();
            }
            super.handleMessage(msg);
        }
    };

    public ShareCodeDialog(@NonNull Context context,String code) {
        super(context, R.style.choosebgdialog);
        this.code = code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sharecode);
        initView();
        cancle.setOnClickListener(v -> dismiss());
        setOnDismissListener(this);
        runnable = new GeneraQRBitmapRunnable();
        runnable.start();
    }
    private void updateBitmap(){
        imageViewShareCode.setImageBitmap(bitmap);
    }

    private void initView() {
        imageViewShareCode = (ImageView) findViewById(R.id.imageview_sharecode);
        cancle = (Button) findViewById(R.id.cancle);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(runnable != null) {
            runnable.stop();
        }
        // Dropping the queued message keeps updateBitmap from showing a bitmap that is recycled
        // just below.
        handler.removeMessages(HANDLERMSG_SHARECODE_BITMAP);
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }


    private class GeneraQRBitmapRunnable implements Runnable{
        private boolean is2Stop = false;
        public synchronized void stop(){
            is2Stop = true;
        }

        public void start(){
            ExcutorPool.submit(this);
        }
        @Override
        public void run() {
            // Width and height both come from one dimension resource, so the QR image is square.
            int size = getContext().getResources().getDimensionPixelSize(R.dimen.sharecodeimag_size);
            Bitmap result = QRCodeUtil.createQRCodeBitmap(code, size,size
            );
            // Holding the same lock as stop() means one of two things happens: stop wins and the
            // new bitmap is recycled here, or the bitmap is published first and onDismiss recycles
            // it.
            synchronized (this) {
                if(is2Stop){
                    result.recycle();
                    return;
                }
                bitmap = result;
                handler.sendEmptyMessage(HANDLERMSG_SHARECODE_BITMAP);
            }
        }
    }
}
