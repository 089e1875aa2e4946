/*
 * Sets up the about-us dialog when it is created. It inflates the layout, renders API.TO_US_URL
 * into a QR bitmap, shows the same address as text under it, and dismisses itself when the close
 * button is clicked.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.network.API;
import com.selnolix.utils.QRCodeUtil;

/**
 * About us: the feedback page API.TO_US_URL as a QR code to scan with a phone, and as text.
 */
public class AboutUsDialog extends Dialog {

    public AboutUsDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_about_us);
        // The dimension is read in whole pixels and used for both width and height, so the QR
        // bitmap is always square.
        int size = getContext().getResources().getDimensionPixelOffset(R.dimen.main_activecode_qrcode_size);
        ((ImageView) findViewById(R.id.imageview_about_us_qrcode))
                .setImageBitmap(QRCodeUtil.createQRCodeBitmap(API.TO_US_URL, size, size));
        ((TextView) findViewById(R.id.textview_about_us_url)).setText(API.TO_US_URL);
        findViewById(R.id.button_about_us_close).setOnClickListener(v -> dismiss());
    }
}
