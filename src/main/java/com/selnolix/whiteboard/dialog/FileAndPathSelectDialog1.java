/*
 * Shows a tabbed file-picking dialog and hands the chosen path back to a caller. The caller sets
 * selectType through setSelectType before the view is created. onCreateView then builds the tab
 * list from it and adds each tab to a CustomFragmentTabHost1 that uses this dialog's child
 * fragment manager. The tab host reports a picked path to onPathSelected, which dismisses the
 * dialog and forwards the path to the listener given to setPathSelectedListener. onCreateView sets
 * the window to 700x500, and onStart then replaces that size with dimension resources.
 */
package com.selnolix.whiteboard.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.view.fileadapter.TabInfo;
import com.selnolix.whiteboard.view.fragment.BaseFragment;
import com.selnolix.whiteboard.view.fragment.CategoryFragment;
import com.selnolix.whiteboard.view.fragment.CustomFragmentTabHost1;
import com.selnolix.whiteboard.view.fragment.DocFragment;
import com.selnolix.whiteboard.view.fragment.MusicFragment;
import com.selnolix.whiteboard.view.fragment.NccFragment;
import com.selnolix.whiteboard.view.fragment.PictureFragment;
import com.selnolix.whiteboard.view.fragment.VideoFragment;

import java.util.ArrayList;
import java.util.List;

public class FileAndPathSelectDialog1 extends DialogFragment implements BaseFragment.OnPathSelectedListener {
    private static final String TAG = "FileAndPathSelectDialog";
    public static final String FILE_PATH = "file_path";
    public static final String SELECT_TYPE = "select_type";
    public static final int REQUEST_CODE = 2222;
    /**
     * Values for setSelectType: 0 shows the category tab plus all five type tabs, and 1 to 5 show
     * the category tab plus the one matching tab.
     */
    public static final int SELECT_TYPE_ALL = 0;
    public static final int SELECT_TYPE_PICTURE = 1;
    public static final int SELECT_TYPE_MUSIC = 2;
    public static final int SELECT_TYPE_VIDEO = 3;
    public static final int SELECT_TYPE_DOC = 4;
    public static final int SELECT_TYPE_NCC = 5;

    /**
     * Tab labels, each also used as its tab's tag and TabSpec tag, so setCurrentTabByTag finds
     * tabs by these strings and they must stay distinct.
     */
    private static String STRING_CATEGORY = "目录";
    private static String STRING_PICTURE = "图片";
    private static String STRING_MUSIC = "音乐";
    private static String STRING_VIDEO = "视频";
    private static String STRING_DOC = "文档";
    private static String STRING_NCC = "笔迹";

    private CustomFragmentTabHost1 fragmentTabHost;

    private String selectedPath;
    /**
     * Defaults to 0, which is SELECT_TYPE_ALL. It is read only in onCreateView, so setSelectType
     * has to be called before the dialog's view is created.
     */
    private int selectType;
    private BaseFragment.OnPathSelectedListener pathSelectedListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title removal is requested here because window features have to be set before the
        // dialog's content is attached.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(700, 500);//Set the width and height
        View root = inflater.inflate(R.layout.dialog_fileselector,container,false);
        LayoutInflater tabinflater = LayoutInflater.from(getActivity());
        //设置标签控制器
        fragmentTabHost= (CustomFragmentTabHost1) root.findViewById(android.R.id.tabhost);
        // setup has to run before any addTab call. The child fragment manager ties the tab
        // fragments to this dialog's lifecycle.
        fragmentTabHost.setup(getContext(), getChildFragmentManager(), R.id.layout_file_content);
        // Registering this dialog means a path picked in any tab arrives at onPathSelected below.
        fragmentTabHost.setOnPathSelectedListener(this);
        //设置标签内容

        TabInfo tabCategory=new TabInfo(STRING_CATEGORY, CategoryFragment.class,R.drawable.tab_category_selector);
        TabInfo tabPicture=new TabInfo(STRING_PICTURE, PictureFragment.class,R.drawable.tab_picture_selector);
        TabInfo tabMusic=new TabInfo(STRING_MUSIC,MusicFragment.class,R.drawable.tab_music_selector);
        TabInfo tabVideo=new TabInfo(STRING_VIDEO, VideoFragment.class,R.drawable.tab_video_selector);
        TabInfo tabDoc=new TabInfo(STRING_DOC, DocFragment.class,R.drawable.tab_doc_selector);
        TabInfo tabNcc=new TabInfo(STRING_NCC, NccFragment.class,R.drawable.tab_ncc_selector);


        // The category tab is always first, at index 0.
        List<TabInfo> list=new ArrayList<>();
        list.add(tabCategory);

        // For example, selectType 3 gives [category, video]. An unknown value matches no case and
        // leaves only the category tab.
        switch (selectType){
            case SELECT_TYPE_ALL:
                list.add(tabPicture);
                list.add(tabMusic);
                list.add(tabVideo);
                list.add(tabDoc);
                list.add(tabNcc);
                break;
            case SELECT_TYPE_PICTURE:
                list.add(tabPicture);
                break;
            case SELECT_TYPE_MUSIC:
                list.add(tabMusic);
                break;
            case SELECT_TYPE_VIDEO:
                list.add(tabVideo);
                break;
            case SELECT_TYPE_DOC:
                list.add(tabDoc);
                break;
            case SELECT_TYPE_NCC:
                list.add(tabNcc);
                break;
            default:
                break;
        }

        for(TabInfo i:list){
            // The indicator is inflated without a parent, and each tab's fragment gets selectType
            // under the "selectedType" key.
            View indicator=tabinflater.inflate(R.layout.layout_selector_tab,null);
            ImageView image=(ImageView)indicator.findViewById(R.id.image_file_tab);
            TextView text=(TextView)indicator.findViewById(R.id.text_file_tab);
            image.setImageResource(i.getResource());
            text.setText(i.getTab());
            indicator.setTag(i.getTab());
            TabHost.TabSpec spec=fragmentTabHost.newTabSpec(i.getTab()).setIndicator(indicator);
            Bundle bundle=new Bundle();
            bundle.putInt("selectedType",selectType);
            fragmentTabHost.addTab(spec,i.getCls(),bundle);
        }
        // For a single-type selection the last entry is the type tab, so the dialog opens on it
        // instead of on category. For an unknown value the last entry is category itself.
        if(selectType!=SELECT_TYPE_ALL){
            fragmentTabHost.setCurrentTabByTag(list.get(list.size()-1).getTab());
        }

        fragmentTabHost.getTabWidget().setDividerDrawable(null);
        return root;
    }

    /**
     * Has effect only if called before the view is created, since the tab list is built once in
     * onCreateView.
     */
    public void setSelectType(int selectType){
        this.selectType =selectType;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        if (fragmentTabHost != null) {
            fragmentTabHost.updateDevices();
        }
    }

    @Override
    public void onStart() {
        // Replaces the 700x500 set in onCreateView with the dimension resources. getDialog can
        // return null when this fragment is not shown as a dialog, hence the check.
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog!=null){
            int width=(int)getResources().getDimensionPixelOffset(R.dimen.choosefile_dialog_width);
            int height=(int)getResources().getDimensionPixelOffset(R.dimen.choosefile_dialog_height);
            dialog.getWindow().setLayout(width,height);
        }
    }

    @Override
    public void onPathSelected(String path) {
        dismiss();
        if (pathSelectedListener != null) {
            pathSelectedListener.onPathSelected(path);
        }
    }
    public void setPathSelectedListener(BaseFragment.OnPathSelectedListener listener) {
        pathSelectedListener = listener;
    }
}
