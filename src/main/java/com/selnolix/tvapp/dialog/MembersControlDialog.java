/*
 * Pops up a menu of moderator actions for one conference member. getOptions builds `Options`
 * entries according to whether the member is the local user and whether they are the admin user,
 * and binds each entry to a confirmation alert. `OptionsAdapter` lists the entries, and a tap runs
 * the entry's action and then refreshes the list. Each action opens its alert and then dismisses
 * this menu. A confirmed alert calls the matching `MediaMessageReceiverManager` method:
 * changeAdmin, kickOff, changeMainView or cancleMainView. The manager is read from `GlobalDatas`
 * in the constructor, so a conference must exist when the dialog is created.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.media.data.MediaUser;
import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.remote.GlobalDatas;

import java.util.ArrayList;
import java.util.List;

public class MembersControlDialog extends Dialog {

    private static final String TAG = "MembersControlDialog";
    private MediaMessageReceiverManager mediaMessageReceiverManager;
    /**
     * The member that every action targets; the dialog title shows this member's name.
     */
    private MediaUser user;
    private List<Options> list;

    public MembersControlDialog(@NonNull Context context,MediaUser user) {
        super(context);
        this.user = user;
        mediaMessageReceiverManager = GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
    }

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_meeting_members_control);
        recyclerView = findViewById(R.id.members_control_recycler_view);

        ((TextView) findViewById(R.id.members_control_title)).setText(user.name);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);

        // Kept in a field so the click handler can index the same list the adapter shows, using
        // the adapter position.
        list = getOptions();

        OptionsAdapter adapter = new OptionsAdapter(list);
        // Runs the option's action and then rebinds the rows so that any change to isSelected
        // redraws its check icon.
        adapter.setOnItemClickListener(position -> {
            list.get(position).click();
            adapter.notifyDataSetChanged();
        });

        recyclerView.setAdapter(adapter);

        // The transparent background and wrap-content size let the item layout define how the
        // dialog looks; they are applied after setContentView.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * isMainView is read once. Both the entry's label and its check mark come from that value. The
     * local user gets a single main-view entry, and only as admin; so a local non-admin user gets
     * an empty list. Any other member gets three entries: set admin, main view, and remove.
     */
    public List<Options> getOptions() {
        List<Options> list = new ArrayList<>();

        boolean isMainView = mediaMessageReceiverManager.isMainView(user);
        Options main_view = new Options(isMainView?"取消主会场":"设为主会场",isMainView);
        Options mc_view = new Options("设为主持人",false);
        Options out_view = new Options("移出会议",false);
        Options mc_recycle_view = new Options("收回主持人", false);

        // Each action opens its confirmation alert first and then closes this menu.
        mc_view.setOnItemClickListener(p-> {
            showMcAlert();
            dismiss();
        });

        out_view.setOnItemClickListener(p-> {
            showOutAlert();
            dismiss();
        });

        // Uses the isMainView value captured when the list was built, so the choice between cancel
        // and set reflects the state at that moment.
        main_view.setOnItemClickListener(p-> {
            if(isMainView) {
                showCancelMainViewAlert();
            } else {
                showMainViewAlert();
            }
            dismiss();
        });

        mc_recycle_view.setOnItemClickListener(p-> {
            showRecycleAlert();
            dismiss();
        });

        if(user.isSelf()) {
            if(user.isAdminUser()) {  // 本人, 只有管理员有设置主会场选项
                list.add(main_view);
            }
        } else {  // 其他人有设为主持人、主会场和移出会议选项
            list.add(mc_view);
            list.add(main_view);
            list.add(out_view);
        }

        return list;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void showOutAlert() {
        // The checkbox is added to the removal alert. Its state chooses the second argument of
        // kickOff: 2 when checked and 1 when unchecked.
        CheckBox checkBox = new CheckBox(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10,10,10,0);
        checkBox.setLayoutParams(layoutParams);

        // setTextAppearance(int) exists only from API 23, hence the version check.
        if(Build.VERSION.SDK_INT>=23){
            checkBox.setTextAppearance(R.style.checkBox);
        }

        checkBox.setText("不允许用户再次加入会议");
        // The message falls back to generic text when the member has no name.
        AlertDialog dialog = new AlertDialog(getContext()
                , "移出会议"
                , null != user && !TextUtils.isEmpty(user.name) ? "确定将"+user.name+"移出会议？" : "确定移出会议?"
                , ok -> {
                    if(ok) {
                        Log.d(TAG, "将"+user.name+"移出会议");
                        boolean ischeck = checkBox.isChecked();    //不允许用户再次加入会议
                        mediaMessageReceiverManager.kickOff(user.connId, ischeck?2:1);
                    }
                });

        dialog.addView(checkBox);
        dialog.setOkText("确定");
        dialog.setCancelText("取消");
        dialog.show();
    }

    /**
     * Gives admin rights to the local user by passing the local user's own connId to changeAdmin.
     */
    public void showRecycleAlert() {
        AlertDialog dialog = new AlertDialog(getContext()
                , "收回主持人"
                , "收回主持人"
                , ok -> {
                    if(ok) {
                        Log.d(TAG, ("收回主持人"));
                        mediaMessageReceiverManager.changeAdmin(mediaMessageReceiverManager.getSelfMediaUser().connId);
                    }
                });

        dialog.setOkText("收回主持人");
        dialog.setCancelText("取消");
        dialog.show();
    }

    /**
     * After confirmation, passes the member's connId to changeAdmin.
     */
    public void showMcAlert() {
        AlertDialog dialog = new AlertDialog(getContext()
                , "设置主持人"
                , null != user && !TextUtils.isEmpty(user.name) ? "确定将"+user.name+"设置为主持人?" : "确定将其设置为主持人?"
                , ok -> {
                    if(ok) {
                        Log.d(TAG, "将"+user.name+"设为主持人");
                        mediaMessageReceiverManager.changeAdmin(user.connId);
                    }
                });

        dialog.setOkText("确定");
        dialog.setCancelText("取消");
        dialog.show();
    }

    /**
     * After confirmation, makes this member the main view by connId.
     */
    public void showMainViewAlert() {
        AlertDialog dialog = new AlertDialog(getContext()
                , "设置主会场"
                , "设置后参会者仅能观看主会场画面"
                , ok -> {
                    if(ok) {
                        Log.d(TAG, "将"+user.name+"设为主会场");
                        mediaMessageReceiverManager.changeMainView(user.connId);
                    }
                });

        dialog.setOkText("确定");
        dialog.setCancelText("取消");
        dialog.show();
    }

    /**
     * cancleMainView is called without any connId, so the call itself names no member.
     */
    public void showCancelMainViewAlert() {
        AlertDialog dialog = new AlertDialog(getContext()
                , "取消主会场"
                , null != user && !TextUtils.isEmpty(user.name) ? "确定取消"+user.name+"的主会场设置?" : "确定取消主会场设置?"
                , ok -> {
                    if(ok) {
                        Log.d(TAG, ("将主会场将交回主持人"));
                        mediaMessageReceiverManager.cancleMainView();
                    }
                });

        dialog.setOkText("确定");
        dialog.setCancelText("取消");
        dialog.show();
    }

    /**
     * One menu entry, made of a label, a selected flag that drives the check icon, and an action.
     */
    private class Options{
        private String title;
        private boolean isSelected;
        private OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Passes 0 because the listeners getOptions attaches ignore their position argument.
         */
        public void click() {
            if(null != listener) {
                listener.onClickItem(0);
            }
        }

        public Options(String title, boolean isSelected) {
            this.title = title;
            this.isSelected = isSelected;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public void switchSelected() {
            this.isSelected = !this.isSelected;
        }

        private Object data;

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

    public interface OnItemClickListener {
        void onClickItem(int position);
    }

    /**
     * Renders Options as rows and forwards the tapped row's position to the dialog.
     */
    public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.ViewHolder>{

        private List<Options> options;

        private OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public OptionsAdapter(List<Options> options) {
            this.options = options;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_options_item,parent,false);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            Options option = options.get(position);

            holder.title.setText(option.getTitle());
            // The check icon is visible exactly when the option is selected.
            holder.icon.setVisibility(option.isSelected ? View.VISIBLE : View.GONE);

            // The whole row is tappable. The position is captured at bind time, and the dialog
            // rebinds all rows after each tap.
            holder.rootView.setOnClickListener(e->{
                if(null != listener) {
                    listener.onClickItem(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{

            View rootView;
            TextView title;
            ImageView icon;

            public ViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                title = itemView.findViewById(R.id.members_options_item_title);
                icon = itemView.findViewById(R.id.members_options_item_icon);
            }
        }
    }

}
