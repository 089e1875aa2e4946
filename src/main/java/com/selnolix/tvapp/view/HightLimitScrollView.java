/*
 * Scroll container whose height never exceeds one third of the display height. On each measure
 * pass it looks up the hosting activity's default display and replaces the height spec; if that
 * lookup throws, the stack trace is printed and the parent's spec is used unchanged.
 */
package com.selnolix.tvapp.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ScrollView;

import com.selnolix.utils.DefaultOptUtil;

public class HightLimitScrollView extends ScrollView {
    public HightLimitScrollView(Context context) {
        super(context);
    }

    public HightLimitScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HightLimitScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HightLimitScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try {
            // Display metrics come from the hosting activity's window manager, found from this
            // view's context; any exception along this chain is caught below.
            Display display = DefaultOptUtil.scanForActivity(getContext()).getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Example: a display 1920 px tall gives a 640 px limit; AT_MOST lets the content be
            // shorter but not taller.
            int limitedH = metrics.heightPixels/3;
            // Limit the height to at most a third of the screen
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(limitedH, MeasureSpec.AT_MOST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on both paths, with the capped spec after a successful lookup or the original one
        // after an exception.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
