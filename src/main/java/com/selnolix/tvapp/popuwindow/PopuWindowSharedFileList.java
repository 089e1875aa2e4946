/*
 * Shows a popup grid of the room's shared files, lets the user upload a local file into the share,
 * and opens a chosen file after confirmation. init builds the views and registers one message
 * handler with the websocket file-share receiver and the media message manager, and it has to run
 * before show. Incoming file-share messages rebuild a list on the handler's thread and hand it to
 * the grid adapter on the UI thread. An upload replaces the grid with a sharing label until the
 * server answers, then passes the returned file info to the receiver. Confirming a grid item asks
 * the receiver to present that file and notifies the Listener.
 */
package com.selnolix.tvapp.popuwindow;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.selnolix.tvapp.dialog.AlertDialog;
import com.selnolix.utils.FileUtils;
import com.selnolix.whiteboard.ErrorToast;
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

public class PopuWindowSharedFileList {
    /**
     * Callback for the popup's owner; onStartShare fires only after the user confirms a grid item
     * and the request for that file has been sent.
     */
    public interface Listener{
        void onStartShare();
    }
    private FragmentActivity fragmentActivity;
    private PopupWindow popupWindow;
    private View contentView;
    private GridView gridView;
    private FileShareGridAdapter fileShareGridAdapter;
    private FileShareListData fileShareListData;
    /**
     * Last list handed to the grid; onSubmitFile copies it and appends the new entry, so it also
     * serves as the base for additions.
     */
    private List<FileShareData> enabledFileShareList = new ArrayList<>();
    private MessageDialog messageDialog;
    private FileAndPathSelectDialog fileAndPathSelectDialog;
    private String selectedPath;
    private FileShareMessageReceiver fileShareMessageReceiver;
    private View viewFileListContent;
    private TextView textViewSharing;
    /**
     * Item from the latest grid click; the confirm dialog's callback reads its id when OK is
     * pressed.
     */
    private FileShareData selectedFileData;
    private Listener listener;

    public PopuWindowSharedFileList(FragmentActivity fragmentActivity){
        this.fragmentActivity = fragmentActivity;
    }
    /**
     * Builds the popup, registers the handler, and wires the upload button and grid clicks. It
     * reads the conference's wsProxy from GlobalDatas, so a conference with a websocket proxy must
     * exist when this runs.
     */
    public void init(){

        messageDialog = new MessageDialog(fragmentActivity);
        LayoutInflater layoutInflater = fragmentActivity.getLayoutInflater();
        contentView = layoutInflater.inflate(R.layout.layout_sharedfilelist,null);
        popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewFileListContent = contentView.findViewById(R.id.layout_filelistcontent);
        textViewSharing = (TextView) contentView.findViewById(R.id.textview_sharing);
        FileShareMessageHandler fileShareMessageHandler = new FileShareMessageHandler();
        fileShareMessageReceiver = GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver();
        fileShareMessageReceiver.addMessageHandler(fileShareMessageHandler);
        // The same handler instance is added to the media message manager too, so the grid can
        // react to these actions from either source.
        GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().addMessageHandler(fileShareMessageHandler);
        contentView.findViewById(R.id.button_uploadfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileAndPathSelectDialog = new FileAndPathSelectDialog();
                fileAndPathSelectDialog.setSelectType(4);
                fileAndPathSelectDialog.show(fragmentActivity.getSupportFragmentManager(), "");
                fileAndPathSelectDialog.setPathSelectedListener(new BaseFragment.OnPathSelectedListener() {
                    @Override
                    public void onPathSelected(String path) {
                        selectedPath = path;
                        File file = new File(selectedPath);
                        if (!file.exists()) {
                            ErrorToast.showError("文件不存在，请查看文件是否正确", fragmentActivity);
                        } else {
                            // Files over 10,000,000 bytes are refused: a 10,000,001-byte file
                            // shows the size error, while one of exactly 10,000,000 bytes goes on
                            // to upload with an empty password.
                            if (file.length() > 10000000) {
                                ErrorToast.showError("提交文件不得大于10", fragmentActivity);
                            } else {
                                reuqestUploadShareFile(path, "");

                            }
                        }
                    }
                });
            }
        });

        gridView = (GridView) contentView.findViewById(R.id.gridview_filelist);
        fileShareGridAdapter = new FileShareGridAdapter();
        gridView.setAdapter(fileShareGridAdapter);
        gridView.setOnItemClickListener(new OnGridViewItemClickListener());

    }

    /**
     * 显示popupWindow
     *
     */
    public void show(View view) {
        // Places the popup centred horizontally above the anchor with a 20-pixel gap. For an
        // anchor at screen (500, 800) that is 100 wide, and content measured at 300×200: x = 500 −
        // 150 + 50 = 400 and y = 800 − 200 − 20 = 580. init must have built contentView and
        // popupWindow first.
        int[] location = new int[2];
        //获取在整个屏幕内的绝对坐标
        view.getLocationOnScreen(location);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the content reports its natural size
        // even before it has been laid out.
        contentView.measure(0, 0);
        int popupHeight = contentView.getMeasuredHeight();  //获取测量后的高度
        int popupWidth = contentView.getMeasuredWidth();
        //计算X坐标
        int x = location[0];
        //计算Y坐标
        int y = location[1]-popupHeight-20;
        x = location[0]-popupWidth/2+view.getWidth()/2;
        popupWindow.setOutsideTouchable(true);
        // Together with setOutsideTouchable, giving the window a background lets a touch outside
        // it dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        //显示PopupWindow
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x,y);
    }

    public void hide(){
        // Does nothing if init has not created the window yet.
        if(popupWindow!=null){
            popupWindow.dismiss();
        }
    }

    /**
     * Returns true for every entry, so the submit, reset and load branches keep every file they
     * see.
     */
    private boolean checkFilePermission(FileShareData fileShareData) {
        return true;
    }

    /**
     * Checks the file again, then shows the sharing label in place of the grid until the request
     * answers; the room code comes from the open room in GlobalDatas.
     */
    private void reuqestUploadShareFile(String path,String password){

        File file = new File(path);
        if(!file.exists()){
            ErrorToast.showError("文件不存在，请重新选择文件!",fragmentActivity);
            return;
        }
        viewFileListContent.setVisibility(View.INVISIBLE);
        textViewSharing.setVisibility(View.VISIBLE);
        UploadShareFileRequest uploadShareFileRequest = new UploadShareFileRequest(password, GlobalDatas.getInstance().conference.openRoomData.roomCode, file);
        uploadShareFileRequest.request(new RequestCallback() {
            @Override
            public void onResponse(final ResponseData responseData) {
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewFileListContent.setVisibility(View.VISIBLE);
                        textViewSharing.setVisibility(View.INVISIBLE);
                    }
                });

                // On code 0 the returned data is cast to ShareFileInfo and submitted through the
                // receiver; any other code, or a missing receiver, shows the response's error
                // message instead. The view restore above is queued on the UI thread in every
                // case.
                if(responseData.code==0 && GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver()!=null){
                    GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver().submitFile((ShareFileInfo) responseData.data);
                }else {
                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ErrorToast.showError(responseData.errorMessage,fragmentActivity);
                        }
                    });
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Grid adapter that keeps the list it is given by reference; each list showFiles passes in is
     * newly built, so the handler never edits a list the grid is showing.
     */
    private class FileShareGridAdapter extends BaseAdapter {

        private List<FileShareData> shareFileInfos = new ArrayList<FileShareData>();

        /**
         * Used by the click listener to fetch the tapped entry; an index outside the list throws
         * from List.get.
         */
        public FileShareData getFileInfo(int index){
            return shareFileInfos.get(index);
        }
        public void setShareFileInfos(List<FileShareData> shareFileInfos) {

            this.shareFileInfos = shareFileInfos;

            // When called on the UI thread, as showFiles does, runOnUiThread runs this at once, so
            // the grid refreshes in the same pass.
            PopuWindowSharedFileList.this.fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    FileShareGridAdapter.this.notifyDataSetChanged();
                }
            });

        }
        @Override
        public int getCount() {
            // A null list counts as empty, giving zero cells.
            if (shareFileInfos == null) {
                return 0;
            }
            return shareFileInfos.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one, inflating only when none is
            // available.
            if (convertView == null) {
                convertView = fragmentActivity.getLayoutInflater().inflate(R.layout.item_fileshare, null);
            }
            View viewFileType = convertView.findViewById(R.id.view_filetype);
            TextView textViewFileName = (TextView) convertView.findViewById(R.id.textview_filename);
            FileShareData data = shareFileInfos.get(position);
            // Checks run in this order and the first match wins; a format none of the helpers
            // recognise gets the generic icon.
            if(FileUtils.isDoc(data.format)){
                viewFileType.setBackgroundResource(R.drawable.filetype_doc);

            }else if(FileUtils.isPPT(data.format)){
                viewFileType.setBackgroundResource(R.drawable.filetype_ppt);

            }else if(FileUtils.isPdf(data.format)){
                viewFileType.setBackgroundResource(R.drawable.filetype_pdf);

            }else if(FileUtils.isExcel(data.format)){
                viewFileType.setBackgroundResource(R.drawable.filetype_excel);

            }else if(FileUtils.isPic(data.format)){
                viewFileType.setBackgroundResource(R.drawable.filetype_img);

            }else {
                viewFileType.setBackgroundResource(R.drawable.filetype_other);

            }
            textViewFileName.setText(data.fileName);

            return convertView;
        }
    }

    private class OnGridViewItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileShareData fileInfo = fileShareGridAdapter.getFileInfo(position);
            if(fileInfo!=null){
                selectedFileData = fileInfo;
                // Pressing OK hides the popup, asks the receiver to present the selected file by
                // id, and then tells the listener; any other answer does nothing.
                AlertDialog alertDialog = new AlertDialog(fragmentActivity, "共享文件", "是否打开文件" + fileInfo.fileName + "？", ok -> {
                    if (ok)
                    {
                        hide();
                        fileShareMessageReceiver.requestSpeek(selectedFileData.id);
                        if(listener!=null){
                            listener.onStartShare();
                        }
                    }
                });
                alertDialog.setCancelAble(false);
                alertDialog.setOkText("确定");
                alertDialog.setCancelText("取消");
                alertDialog.show();
            }
        }
    }
    /**
     * Listens for four file-share actions; each branch builds a new list for the grid from the
     * message or the receiver, then leaves the return value to the base class.
     */
    private class FileShareMessageHandler extends MessageHandler {
        public FileShareMessageHandler(){
            handleredAction.add("onInitFileShare");
            handleredAction.add("onSubmitFile");
            handleredAction.add("onFileShareReset");
            handleredAction.add("onWBLoadedFinish");
        }

        @Override
        public boolean handlerMessage(HandlerMessage message) {
            if (message.action.equals("onInitFileShare")) {
                // Entries are put in a new list without the permission check, and that list is
                // handed to the grid on the UI thread.
                fileShareListData  = (FileShareListData) message.data;
                final List<FileShareData> initList = new ArrayList<>();
                for (int i=0;i<fileShareListData.files.size();i++) {
                    FileShareData fileShareData = fileShareListData.files.get(i);
                    initList.add(fileShareData);
                }
                showFiles(initList);
            } else if (message.action.equals("onSubmitFile")) {

                // Creates the receiver's list when absent so the new entry can be recorded;
                // fileShareListData itself must already have been set by an earlier message.
                if(fileShareListData.files==null){
                    fileShareListData.files = new ArrayList<>();
                }
                fileShareListData.files.add((FileShareData) message.data);
                // Starts from the list already shown rather than the full file list, so with 3
                // files shown and one submitted the grid gets 4 entries.
                final List<FileShareData> submitList = new ArrayList<>(enabledFileShareList);
                if(checkFilePermission((FileShareData) message.data)){
                    submitList.add(((FileShareData) message.data));
                }
                showFiles(submitList);

            } else if (message.action.equals("onFileShareReset")) {
                fileShareListData = fileShareMessageReceiver.getFileShareListData();
                // A new list, so the grid shows only the receiver's current files.
                final List<FileShareData> resetList = new ArrayList<>();
                if(fileShareListData.files!=null){
                    for(int i=0;i<fileShareListData.files.size();i++){
                        FileShareData fileShareData = fileShareListData.files.get(i);
                        if(checkFilePermission(fileShareData)){
                            resetList.add(fileShareData);
                        }
                    }
                }
                showFiles(resetList);
            }else if (message.action.equals("onWBLoadedFinish")) {

                // Same rebuild as the reset branch, but reaches the receiver through GlobalDatas
                // instead of the field saved in init.
                fileShareListData = GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver().getFileShareListData();
                final List<FileShareData> loadedList = new ArrayList<>();
                if(fileShareListData.files!=null){
                    for(int i=0;i<fileShareListData.files.size();i++){
                        FileShareData fileShareData = fileShareListData.files.get(i);
                        if(checkFilePermission(fileShareData)){
                            loadedList.add(fileShareData);
                        }
                    }
                }

                showFiles(loadedList);
            }

            return super.handlerMessage(message);
        }

        /** The grid gets each new list on the UI thread; this handler's thread never changes a list the grid holds. */
        private void showFiles(final List<FileShareData> files) {
            // Recorded on the handler's thread before the UI update runs, so a following
            // onSubmitFile builds on this list even if the grid has not refreshed yet.
            enabledFileShareList = files;
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fileShareGridAdapter.setShareFileInfos(files);
                }
            });
        }
    }
}
