/*
 * Shows error text in a single reused short Toast, updating its text instead of creating another
 * Toast.
 */
package com.selnolix.whiteboard;

import android.content.Context;
import android.widget.Toast;

public class ErrorToast {


    private static Toast staticToast;

    public static void showError(String error,Context context){
        // The first call's context builds the Toast and is kept; contexts passed later are
        // ignored.
        if(staticToast == null)
            staticToast = Toast.makeText(context,error,Toast.LENGTH_SHORT);
        else {
            staticToast.setText(error);
            staticToast.setDuration(Toast.LENGTH_SHORT);
        }

        staticToast.show();
    }
}
