/*
 * Erasure popup for the whiteboard. Two buttons switch the board's touch-to-action state to 1 or
 * 2, remember that choice and close the popup. A slide-to-confirm control closes the popup and,
 * when the board accepts touch, runs page action 6 straight through and resets the touch state to
 * 0.
 */
package com.selnolix.tvapp.controllers;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.FWhiteboard;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.view.SlideUnLockView;

public class ChooseErasureController {
    private PopupWindow popupWindow;
    private View contentView;
    private View rectErasureButton;
    private View lineErasureButton;

    private Activity activity;
    private FWhiteboard whiteboard;

    // erasure touch state: 1 = rect erasure, 2 = line erasure
    private int lastErasureType = 2;

    public ChooseErasureController(Activity activity) {
        this.activity = activity;
        contentView = this.activity.getLayoutInflater().inflate(R.layout.erasurepopupwindow_layout, null);
        popupWindow = new PopupWindow(contentView, WRAP_CONTENT, WRAP_CONTENT);
        whiteboard = (FWhiteboard) this.activity.findViewById(R.id.whiteboard_view);
        initView();
    }

    /**
     * The listeners read this field when clicked, so a board set here receives all later button
     * and slide actions.
     */
    public void setWhiteboard(FWhiteboard whiteboard) {
        this.whiteboard = whiteboard;
    }

    private void initView() {
        rectErasureButton = this.contentView.findViewById(R.id.button_recterasure);
        rectErasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whiteboard.setTouch2ActionState(1);
                lastErasureType = 1;
                popupWindow.dismiss();
            }
        });

        lineErasureButton = this.contentView.findViewById(R.id.button_lineerasure);
        lineErasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whiteboard.setTouch2ActionState(2);
                lastErasureType = 2;
                popupWindow.dismiss();
            }
        });
        SlideUnLockView slideUnLockView = this.contentView.findViewById(R.id.slideunlockview);
        slideUnLockView.setSlideListener(new SlideUnLockView.OnSlideSuccessListener() {
            @Override
            public void onSlideSuccess() {
                // The popup is dismissed before the touch check, so it closes even when nothing is
                // done.
                popupWindow.dismiss();
                // With touch disabled, no action is generated and the touch state is left as it
                // was.
                if (!whiteboard.isTouchEnable()) {
                    return;
                }
                // run the type 6 page action in one go, then fall back to touch state 0
                FAction action = whiteboard.getPage().generateAction(6);
                action.start(null);
                action.doing(null);
                action.finish(null);
                whiteboard.setTouch2ActionState(0);
            }
        });
    }

    /**
     * Returns 1 or 2, whichever erasure button was pressed last; the slide control does not change
     * it.
     */
    public int getLastErasureType() {
        return lastErasureType;
    }
    public void show(View anchorView) {
    }

    public void show() {
    }

    public void hide() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return this.popupWindow.isShowing();
    }

    public void hideRectErasureButton() {
    }
}
