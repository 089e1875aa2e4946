/*
 * A plain ProgressDialog subclass that adds nothing beyond the context constructor.
 */
package com.selnolix.tvapp.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class WaitingDialog extends ProgressDialog {
    public WaitingDialog(Context context) {
        super(context);
    }
}
