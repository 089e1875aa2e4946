package com.selnolix.whiteboard.view.fragment;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab host FileAndPathSelectDialog1 casts to. dialog_fileselector names this class, so the
 * same view also passes FileAndPathSelectDialog's cast to CustomFragmentTabHost.
 */
public class CustomFragmentTabHost1 extends CustomFragmentTabHost {

    public CustomFragmentTabHost1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
