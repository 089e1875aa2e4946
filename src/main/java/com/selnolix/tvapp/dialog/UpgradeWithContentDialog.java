/*
 * Shows the upgrade layout in the upgrade dialog style, with no behaviour of its own: no views are
 * bound and no buttons are wired.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.selnolix.tvapp.R;

public class UpgradeWithContentDialog extends Dialog {
    public UpgradeWithContentDialog(@NonNull Context context) {
        super(context, R.style.upgradedialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upgrade);
    }
}
