/*
 * Admin options popup, 220 dp wide, with three items: allowDissilenceSelf, setRoomPwd and
 * lockMeeting. Clicks are forwarded to the OnItemClick listener as indices 0, 1 and 2.
 * setItemSelected takes the same indices to mark an item and show or hide its check image. A click
 * does not change the selection itself, so the owner must call setItemSelected to reflect the new
 * state.
 */
package com.selnolix.tvapp.popuwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.utils.SystemUtils;

public class PopuAdminMore extends PopupWindow implements View.OnClickListener {

    private Context context;

    private View rootView;
    private TextView allowDissilenceSelf;
    private TextView setRoomPwd;
    private TextView lockMeeting;

    public interface OnItemClick{
        void onItemClick(int id);
    }

    private OnItemClick onItemClick;

    public PopuAdminMore(Context context, View rootView) {
        super(rootView, SystemUtils.dip2px(context, 220), ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        this.rootView = rootView;
        initView();
    }

    private void initView() {

        setContentView(rootView);
        allowDissilenceSelf = (TextView)rootView.findViewById(R.id.allow_dissilence_self);
        setRoomPwd = (TextView)rootView.findViewById(R.id.set_room_pwd);
        lockMeeting = (TextView)rootView.findViewById(R.id.lock_meeting);



        allowDissilenceSelf.setOnClickListener(this);
        setRoomPwd.setOnClickListener(this);
        lockMeeting.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With no listener set, clicks are dropped; ids other than the three items are ignored.
        if(onItemClick != null){
            switch (view.getId()){
                case R.id.allow_dissilence_self:
                    onItemClick.onItemClick(0);
                    break;
                case R.id.set_room_pwd:
                    onItemClick.onItemClick(1);
                    break;
                case R.id.lock_meeting:
                    onItemClick.onItemClick(2);
                    break;
            }
        }
    }

    public void setOnItemClick(OnItemClick onItemClick){
        this.onItemClick = onItemClick;
    }

    /**
     * Indices match onClick: 0 is allowDissilenceSelf, 1 is setRoomPwd and 2 is lockMeeting; any
     * other value does nothing.
     */
    public void setItemSelected(int id, boolean isSelected){
        switch (id){
            case 0:
                setDrawableRight(allowDissilenceSelf, isSelected);
                break;
            case 1:
                setDrawableRight(setRoomPwd, isSelected);
                break;
            case 2:
                setDrawableRight(lockMeeting, isSelected);
                break;
        }
    }

    public void setDrawableRight(TextView textView, boolean isSelected){

        textView.setSelected(isSelected);

        // The unselected state uses a color resource, which yields a drawable without intrinsic
        // size, so its bounds become 0 by 0 and no image shows.
        int drawableId = isSelected ? R.drawable.more_selected : R.color.white;
        Drawable drawable = context.getResources().getDrawable(drawableId);
        // Bounds must be set by hand, because setCompoundDrawables draws the drawable at its
        // existing bounds.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    public boolean getIsAllowDissilenceSelf(){
        return allowDissilenceSelf.isSelected();
    }

    /**
     * Disables the password item and greys its text; a disabled view delivers no clicks, so index
     * 1 is no longer reported.
     */
    public void disResetRoomPwd(){
        if(setRoomPwd != null){
            setRoomPwd.setEnabled(false);
            setRoomPwd.setTextColor(context.getResources().getColor(R.color.button_cancel_selected));
        }
    }

}
