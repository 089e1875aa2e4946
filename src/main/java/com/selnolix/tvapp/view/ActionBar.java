/*
 * Plain View subclass that adds nothing beyond the constructor it passes through.
 */
package com.selnolix.tvapp.view;

import android.content.Context;
import android.view.View;

public class ActionBar extends View  {

    public ActionBar(Context context) {
        super(context);
    }


}
