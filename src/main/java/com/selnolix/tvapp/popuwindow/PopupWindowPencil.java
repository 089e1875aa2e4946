/*
 * Pen settings popup for a whiteboard, offering three stroke widths (6, 12, 24) and a grid of
 * colour swatches. Clicking a width or colour updates the current whiteboard page, the shared
 * WhiteConfig values and the controls' selected state, then closes the popup; setStrokeSize and
 * setSelectColor only sync WhiteConfig and the controls. The views and listeners are built once in
 * the constructor, while each show creates a new PopupWindow over the same layout.
 */
package com.selnolix.tvapp.popuwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.view.CircleView;
import com.selnolix.whiteboard.FWhiteboard;
import com.selnolix.whiteboard.config.WhiteConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 画笔弹窗
 */
public class PopupWindowPencil {
    private PopupWindow pencilPopupWindow = null;
    private ImageView pencilF;
    private ImageView pencilM;
    private ImageView pencilB;
    /**
     * Swatches from WhiteConfig, replaced in initView; initEvent attaches a click listener to
     * each, so it has to run after initView.
     */
    private List<CircleView> pencilViewList = new ArrayList<>();
    private Activity activity;
    private View pencilLayout;
    /**
     * Swatch currently marked selected; a colour click deselects it before selecting the new one.
     */
    private CircleView currentPencil = null;
    private PopupWindowPencil instace;
    private FWhiteboard whiteboard;
    public PopupWindowPencil(Activity activity, FWhiteboard whiteboard) {
       this.activity = activity;
       this.whiteboard = whiteboard;
       initView();
       initEvent();
    }
    /**
     * Inflates the layout once, gives each width button its selector, and starts with the thin
     * width selected.
     */
    public void initView(){
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pencilLayout = inflater.inflate(R.layout.layout_wb_pw_pencil, null);
        // 细
        pencilF = (ImageView) pencilLayout
                .findViewById(R.id.wb_pw_pencil_f);
        pencilF.setBackgroundResource(R.drawable.pencilf_selector);
        // 中
        pencilM = (ImageView) pencilLayout
                .findViewById(R.id.wb_pw_pencil_m);
        pencilM.setBackgroundResource(R.drawable.pencilm_selector);
        // 粗
        pencilB = (ImageView) pencilLayout
                .findViewById(R.id.wb_pw_pencil_b);
        pencilB.setBackgroundResource(R.drawable.pencilb_selector);
        // 默认
        pencilF.setSelected(true);
        // 画笔颜色
        GridLayout mGridLayout = (GridLayout) pencilLayout.findViewById(R.id.wb_pw_pencil_color_grid);
        pencilViewList = WhiteConfig.getPencilViewList(activity);
        for (CircleView cv : pencilViewList) {
            GridLayout.LayoutParams params_item = null;
            // Each swatch is 30×30 pixels with 10-pixel margins on every side, so it takes a 50×50
            // cell in the grid.
            LinearLayout.LayoutParams tmp_params = new LinearLayout.LayoutParams(30, 30);
            params_item = new GridLayout.LayoutParams(tmp_params);
            params_item.rightMargin = 10;
            params_item.leftMargin = 10;
            params_item.topMargin = 10;
            params_item.bottomMargin = 10;
            cv.setLayoutParams(params_item);
            mGridLayout.addView(cv);
        }
    }
    /**
     * Marks each swatch whose background colour equals color as selected and clears the rest;
     * currentPencil ends on the last match. If none match, all are cleared and currentPencil keeps
     * its earlier value.
     */
    public void setSelectColor(int color){
        WhiteConfig.currPenColor = color;
        for (CircleView cv : pencilViewList) {
            if (color == cv.getBgColor()) {
                cv.setSelected(true);
                currentPencil = cv;
            } else {
                cv.setSelected(false);
            }
        }
    }
    public void setStrokeSize(int size){
        // Only 6, 12 and 24 are recognised; any other size leaves WhiteConfig and the buttons as
        // they were.
        switch (size){
            case 6:
                // 细
                WhiteConfig.currPenStrokeSize = 6;
                pencilF.setSelected(true);
                pencilM.setSelected(false);
                pencilB.setSelected(false);
                break;
            case 12:
                // 中
                WhiteConfig.currPenStrokeSize = 12;
                pencilM.setSelected(true);
                pencilF.setSelected(false);
                pencilB.setSelected(false);
                break;
            case 24:
                // 粗
                WhiteConfig.currPenStrokeSize = 24;
                pencilB.setSelected(true);
                pencilF.setSelected(false);
                pencilM.setSelected(false);
                break;
        }
    }

    private void hidePencilWindow(){
        if(pencilPopupWindow!=null&&pencilPopupWindow.isShowing()){
            pencilPopupWindow.dismiss();
        }
    }
    /**
     * Puts the window's top-left 10 pixels left of the anchor and its measured height plus 10
     * above it: an anchor at (200, 900) with a 150-pixel layout gives (190, 740). A new window is
     * created on every call.
     */
    public void showPencilWindow(View v){
        pencilLayout.measure(0, 0);
        int mMeasuredHeight=  pencilLayout.getMeasuredHeight();
        pencilLayout.getMeasuredWidth();
        int[] position = new int[2];
        v.getLocationOnScreen(position);
        pencilPopupWindow = new PopupWindow(pencilLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pencilLayout.getHeight();
        // Focusable lets the window receive key events, such as back, while it is open.
        pencilPopupWindow.setFocusable(true);
        pencilPopupWindow.setOutsideTouchable(true);
        pencilPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        //显示PopupWindow
        pencilPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, position[0]-10,position[1]-mMeasuredHeight-10);
    }
    public void initEvent(){
        // 点击细
        pencilF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the width to the current page and to WhiteConfig, mirrors the selection
                // on the buttons, then closes the popup; the other two width buttons do the same
                // with 12 and 24.
                whiteboard.getPage().setPaintStrokeSize(6);
                pencilF.setSelected(true);
                pencilM.setSelected(false);
                pencilB.setSelected(false);
                WhiteConfig.currPenStrokeSize = 6;
                hidePencilWindow();
            }
        });
        // 点击中
        pencilM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whiteboard.getPage().setPaintStrokeSize(12);
                pencilM.setSelected(true);
                pencilF.setSelected(false);
                pencilB.setSelected(false);
                WhiteConfig.currPenStrokeSize = 12;
                hidePencilWindow();
            }
        });
        // 点击粗
        pencilB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whiteboard.getPage().setPaintStrokeSize(24);
                pencilB.setSelected(true);
                pencilF.setSelected(false);
                pencilM.setSelected(false);
                WhiteConfig.currPenStrokeSize = 24;
                hidePencilWindow();
            }
        });

        // 点击画笔
        for (CircleView cv : pencilViewList) {
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentPencil is null until the first colour click or a matching
                    // setSelectColor.
                    if (currentPencil != null) {
                        currentPencil.setSelected(false);
                    }
                    v.setSelected(true);
                    currentPencil = (CircleView) v;
                    // The colour read from the clicked swatch goes to both the page's paint and
                    // WhiteConfig, so later pages can start from it.
                    int color = currentPencil.getColor();
                    whiteboard.getPage().setPaintColor(color);
                    WhiteConfig.currPenColor = color;
                    hidePencilWindow();
                }
            });
        }
    }

    public boolean isShow(){
        // False until the window has been shown once.
        if (pencilPopupWindow ==null){
            return false;
        }else {
            return pencilPopupWindow.isShowing();
        }
    }

    public void show(View view){
        showPencilWindow(view);
    }
    public void hide(){
        hidePencilWindow();
    }

}
