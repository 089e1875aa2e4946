/*
 * Shows a popup grid of files shared in the current conference room and lets the user upload one
 * more. The constructor inflates the popup and registers one FileShareMessageHandler with the
 * file-share receiver and with the media receiver manager. That handler rebuilds
 * enabledFileShareList from server data, keeping entries that pass checkFilePermission, and hands
 * it to the grid adapter. An upload goes from the path picker through existence and size checks to
 * UploadShareFileRequest, retrying with a typed password when the server answers 1001002. Clicking
 * a grid item asks for confirmation, then closes the popup and calls requestSpeek with the file's
 * id.
 */
package com.selnolix.tvapp.controllers;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.fileshare.FileShareMessageReceiver;
import com.selnolix.media.ws.fileshare.data.FileShareData;
import com.selnolix.media.ws.fileshare.data.FileShareListData;
import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.ErrorToast;
import com.selnolix.whiteboard.dialog.EnterPasswordDialog;
import com.selnolix.whiteboard.dialog.FileAndPathSelectDialog;
import com.selnolix.whiteboard.dialog.MessageDialog;
import com.selnolix.whiteboard.network.RequestCallback;
import com.selnolix.whiteboard.network.data.ShareFileInfo;
import com.selnolix.whiteboard.network.request.UploadShareFileRequest;
import com.selnolix.whiteboard.network.response.ResponseData;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.view.fragment.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareFileListController {
    private FragmentActivity activity;
    /**
     * Full server list, including files the user may not see; null until a handler message assigns
     * it.
     */
    private FileShareListData fileShareListData;
    private PopupWindow popupWindow;
    private GridView gridView;
    private FileShareGridAdapter fileShareGridAdapter;
    private MessageDialog messageDialog;
    private EnterPasswordDialog passwordDialog;
    private FileAndPathSelectDialog fileAndPathSelectDialog;
    private FileShareMessageReceiver fileShareMessageReceiver;

    /**
     * Path of the last picked file; the password retry uploads it again.
     */
    private String selectedPath;
    private FileShareData selectedFileData;

    private View contentView;
    private View viewFileListContent;
    private TextView textViewSharing;
    /**
     * The same instance is handed to the adapter, so clearing or adding here changes what the grid
     * holds.
     */
    private List<FileShareData> enabledFileShareList = new ArrayList<>();

    public ShareFileListController(FragmentActivity activity) {
        this.activity = activity;


        contentView = this.activity.getLayoutInflater().inflate(R.layout.layout_sharedfilelist, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageDialog = new MessageDialog(this.activity);
        passwordDialog = new EnterPasswordDialog(this.activity);
        viewFileListContent = contentView.findViewById(R.id.layout_filelistcontent);
        textViewSharing = contentView.findViewById(R.id.textview_sharing);

        // One handler instance serves both receivers, so any of its four actions may come from
        // either source.
        FileShareMessageHandler fileShareMessageHandler = new FileShareMessageHandler();
        fileShareMessageReceiver = GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver();
        fileShareMessageReceiver.addMessageHandler(fileShareMessageHandler);
        GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().addMessageHandler(fileShareMessageHandler);

        contentView.findViewById(R.id.button_uploadfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileListDialog();

            }
        });


        gridView = contentView.findViewById(R.id.gridview_filelist);
        fileShareGridAdapter = new FileShareGridAdapter();
        gridView.setAdapter(fileShareGridAdapter);
        gridView.setOnItemClickListener(new OnGridViewItemClickListener());
    }

    /**
     * Intentionally empty; the popup is opened from the onInitFileShare handler instead.
     */
    public void show() {
    }

    public void showFileListDialog() {
        // A new picker is built on each call; select type 4 is passed unchanged, and the chosen
        // path arrives through the listener set below.
        fileAndPathSelectDialog = new FileAndPathSelectDialog();
        fileAndPathSelectDialog.setSelectType(4);
        fileAndPathSelectDialog.show(activity.getSupportFragmentManager(), "");
        fileAndPathSelectDialog.setPathSelectedListener(new BaseFragment.OnPathSelectedListener() {
            @Override
            public void onPathSelected(String path) {
                selectedPath = path;
                File file = new File(selectedPath);
                if (!file.exists()) {
                    ErrorToast.showError("文件不存在，请查看文件是否正确", activity);
                    return;
                }

                // Limit is 10,000,000 bytes: a 12,000,000-byte file is rejected with a toast and
                // never uploaded.
                if (file.length() > 10000000) {
                    ErrorToast.showError("提交文件不得大于10", activity);
                    return;
                }
                // First attempt uses an empty password; a password is asked for only if the server
                // requires one.
                reuqestUploadShareFile(path, "");
            }
        });
    }

    public boolean isPopWindowShowing() {
        return popupWindow.isShowing();
    }

    public void hidePopWindow() {
        popupWindow.dismiss();
    }

    public void showPopWindow(View view) {
        int[] lacations = new int[2];
        view.getLocationOnScreen(lacations);
        // Measuring with zero (unspecified) specs gives the popup's natural size before it is
        // shown.
        contentView.measure(0, 0);
        int height = contentView.getMeasuredHeight();
        int width = contentView.getMeasuredWidth();
        int x = lacations[0];
        // Puts the popup's bottom 20 px above the anchor's top, e.g. anchor top 800 and popup
        // height 200 give y = 580.
        int y = lacations[1] - height - 20;
        // Centres the popup horizontally on the anchor, e.g. anchor x 500 and width 100 with popup
        // width 300 give x = 500 - 150 + 50 = 400.
        x = lacations[0] - width / 2 + view.getWidth() / 2;
        popupWindow.setOutsideTouchable(true);
        // Outside touches dismiss the popup only when it also has a background drawable, so both
        // are set.
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_setting_pressd));
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Clears both the visible list and the stored server list, refreshes the grid, and closes the
     * picker if it is still open.
     */
    public void hide() {
        hidePopWindow();
        enabledFileShareList.clear();
        if (fileShareListData != null) {
            fileShareListData.files.clear();
        }
        fileShareGridAdapter.setShareFileInfos(enabledFileShareList);
        if (fileAndPathSelectDialog != null && fileAndPathSelectDialog.isVisible()) {
            fileAndPathSelectDialog.dismiss();
        }
    }

    private void reuqestUploadShareFile(String path, String password) {
        File file = new File(path);
        // Checked again because the password retry reuses selectedPath, and the file may have gone
        // since it was picked.
        if (!file.exists()) {
            ErrorToast.showError("文件不存在，请重新选择文件!", activity);
            return;
        }
        // Swaps the grid for the sharing notice while the request runs; every response, whatever
        // its code, swaps them back.
        viewFileListContent.setVisibility(View.INVISIBLE);
        textViewSharing.setVisibility(View.VISIBLE);
        UploadShareFileRequest uploadShareFileRequest = new UploadShareFileRequest(password,
                GlobalDatas.getInstance().conference.openRoomData.roomCode, file);
        uploadShareFileRequest.request(new RequestCallback() {
            @Override
            public void onResponse(final ResponseData responseData) {
                // The callback is not assumed to be on the UI thread, so all view work is posted
                // through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewFileListContent.setVisibility(View.VISIBLE);
                        textViewSharing.setVisibility(View.INVISIBLE);
                    }
                });


                // 1001002: the room requires a password for uploading
                if (responseData.code == 1001002) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The listener is replaced on each prompt; an empty password leaves
                            // the dialog open without sending anything.
                            passwordDialog.setOnSureClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (passwordDialog.getPassword() == null || passwordDialog.getPassword().equals("")) {
                                        return;
                                    }

                                    reuqestUploadShareFile(selectedPath, passwordDialog.getPassword());
                                }
                            });
                            passwordDialog.show();
                        }
                    });
                } else if (responseData.code == 0) {
                    // On success the returned ShareFileInfo is passed to the receiver; the grid is
                    // not touched here.
                    GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver().submitFile((ShareFileInfo) responseData.data);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any other code shows the server's error message.
                            ErrorToast.showError(responseData.errorMessage, activity);
                        }
                    });
                }
            }
        });
    }

    private boolean isDoc(String format) {

        // Matching is exact and case-sensitive, so "DOC" or "Pdf" fall through to the generic icon
        // in getView.
        if (format.equals("doc") || format.equals("docx")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isPdf(String format) {
        if (format.equals("pdf")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isPic(String format) {
        if (format.equals("jpg") || format.equals("png")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isExcel(String format) {
        if (format.equals("xls") || format.equals("xlsx")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isPPT(String format) {
        if (format.equals("ppt") || format.equals("pptx")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkFilePermission(FileShareData fileInfo) {
        // With no user info every file passes; otherwise only files whose owner equals the user's
        // uuId are shown.
        if (GlobalDatas.getInstance().userInfo == null) {
            return true;
        }

        //先判断是否是文件的上传者
        if (GlobalDatas.getInstance().userInfo.uuId.equals(fileInfo.owner)) {
            return true;
        }

        return false;
    }

    private class FileShareGridAdapter extends BaseAdapter {
        /**
         * Replaced by reference in setShareFileInfos, so it normally points at the controller's
         * enabledFileShareList.
         */
        private List<FileShareData> shareFileInfos = new ArrayList<>();

        public FileShareData getFileInfo(int position) {
            return shareFileInfos.get(position);
        }

        public void setShareFileInfos(List<FileShareData> shareFileInfos) {
            this.shareFileInfos = shareFileInfos;
            // Handler messages call this, so the refresh is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            if (shareFileInfos == null) {
                return 0;
            }
            return shareFileInfos.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are read through getFileInfo instead; getItem and getItemId are placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled views are reused, and both the icon and the name are reset below so no
            // stale values remain.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.item_fileshare, null);
            }

            View viewFileType = convertView.findViewById(R.id.view_filetype);
            TextView textViewFileName = convertView.findViewById(R.id.textview_filename);
            FileShareData data = shareFileInfos.get(position);

            // The first matching format wins, e.g. "xlsx" gets the Excel icon and "gif" the
            // generic one.
            if (isDoc(data.format)) {
                viewFileType.setBackgroundResource(R.drawable.filetype_doc);
            } else if (isPPT(data.format)) {
                viewFileType.setBackgroundResource(R.drawable.filetype_ppt);
            } else if (isPdf(data.format)) {
                viewFileType.setBackgroundResource(R.drawable.filetype_pdf);
            } else if (isExcel(data.format)) {
                viewFileType.setBackgroundResource(R.drawable.filetype_excel);
            } else if (isPic(data.format)) {
                viewFileType.setBackgroundResource(R.drawable.filetype_img);
            } else {
                viewFileType.setBackgroundResource(R.drawable.filetype_other);
            }

            textViewFileName.setText(data.fileName);
            return convertView;
        }
    }

    private class FileShareMessageHandler extends MessageHandler {
        public FileShareMessageHandler() {
            // Names the four actions that handlerMessage branches on.
            handleredAction.add("onInitFileShare");
            handleredAction.add("onSubmitFile");
            handleredAction.add("onFileShareReset");
            handleredAction.add("onWBLoadedFinish");
        }

        @Override
        public boolean handlerMessage(HandlerMessage message) {
            // A fresh list from the server replaces all state, and the popup is then shown
            // anchored to its own content view.
            if (message.action.equals("onInitFileShare")) {
                fileShareListData = (FileShareListData) message.data;
                enabledFileShareList.clear();
                for (int i = 0; i < fileShareListData.files.size(); i++) {
                    FileShareData data = fileShareListData.files.get(i);

                    if (checkFilePermission(data)) {
                        enabledFileShareList.add(data);
                    }
                }
                fileShareGridAdapter.setShareFileInfos(enabledFileShareList);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPopWindow(contentView);
                    }
                });
            } else if (message.action.equals("onSubmitFile")) {
                // Relies on fileShareListData being set by an earlier init, reset or load message;
                // the new file goes into the full list and, if permitted, the visible one.
                if (fileShareListData.files == null) {
                    fileShareListData.files = new ArrayList<>();
                }

                fileShareListData.files.add((FileShareData) message.data);
                if (checkFilePermission((FileShareData) message.data)) {
                    enabledFileShareList.add((FileShareData) message.data);
                }

                fileShareGridAdapter.setShareFileInfos(enabledFileShareList);
            } else if (message.action.equals("onFileShareReset")) {
                // Re-reads the receiver's current list; a null files list gives an empty grid.
                fileShareListData = fileShareMessageReceiver.getFileShareListData();
                enabledFileShareList.clear();
                for (int i = 0; fileShareListData.files != null && i < fileShareListData.files.size(); i++) {
                    FileShareData data = fileShareListData.files.get(i);

                    if (checkFilePermission(data)) {
                        enabledFileShareList.add(data);
                    }
                }
                fileShareGridAdapter.setShareFileInfos(enabledFileShareList);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else if (message.action.equals("onWBLoadedFinish")) {
                // Same rebuild as a reset, reading the list through GlobalDatas.
                fileShareListData = GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver().getFileShareListData();
                enabledFileShareList.clear();

                if (fileShareListData.files != null) {
                    for (int i = 0; i < fileShareListData.files.size(); i++) {
                        FileShareData data = fileShareListData.files.get(i);

                        if (checkFilePermission(data)) {
                            enabledFileShareList.add(data);
                        }
                    }
                }
                fileShareGridAdapter.setShareFileInfos(enabledFileShareList);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            // The base class result is returned for every action, handled or not.
            return super.handlerMessage(message);
        }
    }

    private class OnGridViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The clicked file is stored so the confirm listener acts on the most recent click.
            FileShareData data = fileShareGridAdapter.getFileInfo(i);
            if (data != null) {
                selectedFileData = data;
                messageDialog.setMessage("是否打开文件" + data.fileName + "?");
                messageDialog.show();

                // The listener is replaced on each click; confirming closes the popup and requests
                // the file by id through the receiver.
                messageDialog.setOnSureExitClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hidePopWindow();
                        fileShareMessageReceiver.requestSpeek(selectedFileData.id);
                    }
                });
            }
        }
    }
}
