/*
 * ProgressDialog subclass that keeps the platform's default behaviour with no changes.
 */
package com.selnolix.tvapp.view;

import android.app.ProgressDialog;
import android.content.Context;

public class WaitProgressDialog extends ProgressDialog {

    public WaitProgressDialog(Context context) {
        super(context);
    }
}
