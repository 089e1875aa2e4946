/*
 * Pen-settings popup for the whiteboard, with twelve colour buttons, three stroke-size buttons and
 * a brush checkbox. The choices are kept in the app's package-named SharedPreferences under the
 * keys strokesize, strokecolor and brushcheck. On construction and on update(), the saved values
 * are read, the matching buttons are highlighted and the values are pushed to the FWhiteboard.
 * After that, each click applies the choice to the whiteboard and commits it, so a later update()
 * or a new controller restores it.
 */
package com.selnolix.tvapp.controllers;

import static android.content.Context.MODE_PRIVATE;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.screen.MeetingActivity;
import com.selnolix.whiteboard.FWhiteboard;
import com.selnolix.whiteboard.view.RectColorButton;
import com.selnolix.whiteboard.view.StrokeView;

public class ChooseColorStrokeController {
    private static final String TAG = "ChooseColorStrokeController";
    private static final int INI_STROKE_PROGRESS = 20;
    private PopupWindow chooseColorStrokePopuwindow;
    private View contentView;
    private Activity activity;
    private FWhiteboard whiteboard;
    /**
     * This is the currently highlighted colour button. strokeColor2Index always assigns one during
     * initView, so it is non-null after construction.
     */
    private RectColorButton lastSelectedRectButton;
    /**
     * This is the currently highlighted stroke button. strokeSize2Index always sets it during
     * initView, which the stroke click handler depends on because it deselects this view without a
     * null check.
     */
    private StrokeView lastSelectedStrokeView;
    private CheckBox chooseBushCheckbox;

    public ChooseColorStrokeController(Activity activity) {
        this.activity = activity;
        contentView = this.activity.getLayoutInflater().inflate(R.layout.choosestrokepopupwindow_layout, null);
        chooseColorStrokePopuwindow = new PopupWindow(contentView, WRAP_CONTENT, WRAP_CONTENT);
        // The whiteboard view must exist in the activity's current layout at construction, because
        // initView calls it straight away.
        whiteboard = (FWhiteboard) this.activity.findViewById(R.id.whiteboard_view);
        initView();
    }

    /**
     * These listener fields appear after the constructor, but Java runs field initializers before
     * the constructor body, so they are ready when initView attaches them.
     */
    private OnColorButtonClickListener colorButtonClickListener = new OnColorButtonClickListener();
    private OnStrokeSizeClickListener onStrokeSizeClickListener = new OnStrokeSizeClickListener();

    private OnOpenBushCheckedChangeListener onOpenBushCheckedChangeListener = new OnOpenBushCheckedChangeListener();

    /**
     * Replaces the board found in the constructor. The listeners read this field when clicked, so
     * later clicks reach the new board, but the saved settings reach it only on the next update().
     */
    public void setWhiteboardView(FWhiteboard whiteboardView) {
        whiteboard = whiteboardView;
    }

    private void initView() {
        //color
        this.contentView.findViewById(R.id.button_color1).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color2).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color3).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color4).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color5).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color6).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color7).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color8).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color9).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color10).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color11).setOnClickListener(colorButtonClickListener);
        this.contentView.findViewById(R.id.button_color12).setOnClickListener(colorButtonClickListener);
        //StrokeSize
        this.contentView.findViewById(R.id.button_stroke1).setOnClickListener(onStrokeSizeClickListener);
        this.contentView.findViewById(R.id.button_stroke2).setOnClickListener(onStrokeSizeClickListener);
        this.contentView.findViewById(R.id.button_stroke3).setOnClickListener(onStrokeSizeClickListener);
        //brushmode
        this.chooseBushCheckbox = this.contentView.findViewById(R.id.checkbox_brush);
        // The listener is attached before setChecked below. Restoring a saved state that differs
        // from the unchecked default therefore fires onCheckedChanged, which applies and re-saves
        // the same value.
        chooseBushCheckbox.setOnCheckedChangeListener(onOpenBushCheckedChangeListener);

        //data
        boolean brushIsOpenSaved = getBrushChecked();
        this.chooseBushCheckbox.setChecked(brushIsOpenSaved);
        float pensize = getStrokeSize();
        int pencolor = getStrokeColor();
        // If the saved values match no button, these calls fall back to highlighting
        // button_color12 and button_stroke3. The whiteboard still receives the saved values.
        strokeColor2Index(pencolor);
        strokeSize2Index(pensize);
        // The float size is truncated for the whiteboard; for example, a saved 12.8 becomes 12.
        whiteboard.setPaintStrokeSize((int) pensize);
        whiteboard.setPaintColor(pencolor);
        whiteboard.setOpenBush(brushIsOpenSaved);
    }

    public void show(View anchorView) {
        MeetingActivity.showPopWindowInCenter(this.chooseColorStrokePopuwindow, contentView, anchorView, 0, 20);
    }

    // reload the saved pen settings into the view and the whiteboard
    public void update() {
        // All three preferences are read fresh, so values committed by the click handlers since
        // construction are picked up.
        float pensize = getStrokeSize();
        int pencolor = getStrokeColor();
        boolean openbrush = getBrushChecked();
        chooseBushCheckbox.setChecked(openbrush);
        strokeColor2Index(pencolor);
        strokeSize2Index(pensize);
        whiteboard.setPaintStrokeSize((int) pensize);
        whiteboard.setPaintColor(pencolor);
        whiteboard.setOpenBush(openbrush);
    }
    public void show() {
    }

    public void hide() {
        chooseColorStrokePopuwindow.dismiss();
    }

    public boolean isShowing() {
        return this.chooseColorStrokePopuwindow.isShowing();
    }

    private class OnColorButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Every view given this listener must be a RectColorButton, or the cast throws; all
            // twelve colour ids in initView use this listener.
            RectColorButton colorbutton = (RectColorButton) v;
            ChooseColorStrokeController.this.whiteboard.setPaintColor(colorbutton.getColor());
            // Clearing the old highlight first keeps exactly one colour button selected.
            // Re-clicking the same button deselects it and then selects it again.
            if (lastSelectedRectButton != null) {
                lastSelectedRectButton.setSelected(false);
            }
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;

            saveStrokeColor(colorbutton.getColor());
        }
    }

    private class OnStrokeSizeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The three branches are identical, and a click from any other view id does nothing.
            if (v.getId() == R.id.button_stroke1) {
                lastSelectedStrokeView.setSelected(false);
                lastSelectedStrokeView = ((StrokeView) v);
                lastSelectedStrokeView.setSelected(true);
                // The float size is saved as-is, while the whiteboard gets it truncated to an int.
                saveStrokeSize(lastSelectedStrokeView.getStrokeSize());
                whiteboard.setPaintStrokeSize((int) lastSelectedStrokeView.getStrokeSize());
            } else if (v.getId() == R.id.button_stroke2) {
                lastSelectedStrokeView.setSelected(false);
                lastSelectedStrokeView = ((StrokeView) v);
                lastSelectedStrokeView.setSelected(true);
                saveStrokeSize(lastSelectedStrokeView.getStrokeSize());
                whiteboard.setPaintStrokeSize((int) lastSelectedStrokeView.getStrokeSize());
            } else if (v.getId() == R.id.button_stroke3) {
                lastSelectedStrokeView.setSelected(false);
                lastSelectedStrokeView = ((StrokeView) v);
                lastSelectedStrokeView.setSelected(true);
                saveStrokeSize(lastSelectedStrokeView.getStrokeSize());
                whiteboard.setPaintStrokeSize((int) lastSelectedStrokeView.getStrokeSize());
            }
        }
    }

    private class OnOpenBushCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ChooseColorStrokeController.this.whiteboard.setOpenBush(isChecked);
            saveBrushChecked(isChecked);
        }
    }

    public int getSelectedColor() {
        // Never null after construction, because strokeColor2Index assigns a button even when no
        // colour matches.
        return lastSelectedRectButton.getColor();
    }

    public int getSelectedStrokeSize() {
        // The float size is truncated to an int; 0 is returned only while no stroke view is
        // selected.
        if (lastSelectedStrokeView != null)
            return (int) lastSelectedStrokeView.getStrokeSize();
        return 0;
    }

    public boolean isBrushOpend() {
        // Reflects the checkbox, which initView and update() keep in step with the saved
        // brushcheck value.
        return chooseBushCheckbox.isChecked();
    }

    private void saveStrokeSize(float strokesize) {
        // All settings share one preferences file named after the package. commit writes
        // synchronously before returning, so an immediate read sees the new value.
        SharedPreferences preferences = contentView.getContext().getSharedPreferences(contentView.getContext()
                .getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("strokesize", strokesize);
        editor.commit();
    }

    private float getStrokeSize() {
        // When nothing is saved, the default is the pixel size of the dimension
        // colorchoose_strokesize_3.
        float initsize = this.contentView.getContext().getResources().getDimensionPixelSize(R.dimen.colorchoose_strokesize_3);
        SharedPreferences pre = this.contentView.getContext().getSharedPreferences(contentView.getContext().getPackageName(), MODE_PRIVATE);
        return pre.getFloat("strokesize", initsize);
    }

    private void saveStrokeColor(int strokeColor) {
        SharedPreferences preferences = contentView.getContext().getSharedPreferences(contentView.getContext()
                .getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("strokecolor", strokeColor);
        editor.commit();
    }

    private boolean getBrushChecked() {
        SharedPreferences pre = this.contentView.getContext().getSharedPreferences(contentView.getContext().getPackageName(), MODE_PRIVATE);

        // Defaults to true, so the brush checkbox starts checked when nothing has been saved.
        return pre.getBoolean("brushcheck", true);
    }

    private void saveBrushChecked(boolean checked) {
        SharedPreferences preferences = contentView.getContext().getSharedPreferences(contentView.getContext()
                .getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("brushcheck", checked);
        editor.commit();
    }


    private int getStrokeColor() {
        // The default colour is whatever button_color1 shows, so with no saved colour the first
        // colour button is highlighted.
        int initcolor = ((RectColorButton) this.contentView.findViewById(R.id.button_color1)).getColor();
        SharedPreferences pre = this.contentView.getContext().getSharedPreferences(contentView.getContext().getPackageName(), MODE_PRIVATE);

        return pre.getInt("strokecolor", initcolor);
    }

    /**
     * Searches buttons 1 to 12 in order with an exact int comparison, and highlights and stores
     * the first match. For example, a saved colour equal to button 5's is missed by buttons 1 to
     * 4, so button 5 is selected and the method returns.
     */
    private void strokeColor2Index(int color) {
        if (lastSelectedRectButton != null) {
            lastSelectedRectButton.setSelected(false);
        }
        RectColorButton colorbutton;

        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color1));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color2));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color3));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color4));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color5));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color6));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color7));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color8));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color9));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color10));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color11));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        colorbutton = ((RectColorButton) this.contentView.findViewById(R.id.button_color12));
        if (colorbutton.getColor() == color) {
            colorbutton.setSelected(true);
            lastSelectedRectButton = colorbutton;
            return;
        }
        // No button matched, so colorbutton still holds button 12 and it is highlighted, while the
        // whiteboard keeps the saved colour.
        this.lastSelectedRectButton = colorbutton;
        this.lastSelectedRectButton.setSelected(true);
    }

    /**
     * Floats are compared exactly. With button sizes 4.0, 8.0 and 12.0, a saved 8.0 selects button
     * 2, while a saved 8.5 matches none.
     */
    private void strokeSize2Index(float size) {
        if (lastSelectedStrokeView != null) {
            lastSelectedStrokeView.setSelected(false);
        }
        StrokeView stroke;

        stroke= ((StrokeView) this.contentView.findViewById(R.id.button_stroke1));
        if (stroke.getStrokeSize() == size) {
            stroke.setSelected(true);
            lastSelectedStrokeView = stroke;
            return;
        }
        stroke= ((StrokeView) this.contentView.findViewById(R.id.button_stroke2));
        if (stroke.getStrokeSize() == size) {
            stroke.setSelected(true);
            lastSelectedStrokeView = stroke;
            return;
        }
        stroke= ((StrokeView) this.contentView.findViewById(R.id.button_stroke3));
        if (stroke.getStrokeSize() == size) {
            stroke.setSelected(true);
            lastSelectedStrokeView = stroke;
            return;
        }
        // No size matched, so stroke still holds button 3 and it becomes the highlighted, non-null
        // selection.
        this.lastSelectedStrokeView = stroke;
        this.lastSelectedStrokeView.setSelected(true);
    }
}
