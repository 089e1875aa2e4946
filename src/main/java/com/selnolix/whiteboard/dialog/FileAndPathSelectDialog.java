/*
 * Lets the user pick a file or path through tabs, each tab a child fragment. A category tab always
 * comes first, followed by either all five media tabs or the single tab for the chosen select
 * type. The tab host passes a selection to this dialog, which dismisses itself and forwards the
 * path to the listener set with setPathSelectedListener. setSelectType must be called before the
 * view is created, because onCreateView reads it once when building the tabs.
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
import com.selnolix.whiteboard.view.fragment.CustomFragmentTabHost;
import com.selnolix.whiteboard.view.fragment.DocFragment;
import com.selnolix.whiteboard.view.fragment.MusicFragment;
import com.selnolix.whiteboard.view.fragment.NccFragment;
import com.selnolix.whiteboard.view.fragment.PictureFragment;
import com.selnolix.whiteboard.view.fragment.VideoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共文件/路径选择器
 */
public class FileAndPathSelectDialog extends DialogFragment implements BaseFragment.OnPathSelectedListener{

  private static final String TAG = "FileAndPathSelectDialog";
  /**
   * Tab labels, also used as tab tags, so each must be unique for setCurrentTabByTag to find its
   * tab.
   */
  private static String STRING_CATEGORY = "目录";
  private static String STRING_PICTURE = "图片";
  private static String STRING_VIDEO = "视频";
  private static String STRING_MUSIC = "音乐";
  private static String STRING_DOC = "文档";
  private static String STRING_NCC = "笔迹";

  public static final String SELECT_TYPE = "select_type";

  /**
   * Select type codes; onCreateView maps each code other than ALL to one tab, and an unknown code
   * leaves only the category tab.
   */
  public static final int SELECT_TYPE_ALL = 0;
  public static final int SELECT_TYPE_PICTURE = 1;
  public static final int SELECT_TYPE_MUSIC = 2;
  public static final int SELECT_TYPE_VIDEO = 3;
  public static final int SELECT_TYPE_DOC = 4;
  public static final int SELECT_TYPE_NCC = 5;

  public static final String FILE_PATH = "file_path";

  public static final int REQUEST_CODE = 2222;

  /**
   * 默认全选
   */
  private int selectType = SELECT_TYPE_ALL;

  private CustomFragmentTabHost fragmentTabHost;
  private String selectedPath;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    // Removes the title bar before inflating; the fixed 700x500 size set here is replaced in
    // onStart by the size from dimension resources.
    Dialog dialog = getDialog();
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setLayout(700, 500);
    View v = inflater.inflate(R.layout.dialog_fileselector, container, false);

    LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());

    fragmentTabHost = (CustomFragmentTabHost) v.findViewById(android.R.id.tabhost);
    // The child fragment manager ties the tab fragments to this dialog's lifecycle; tab contents
    // go into layout_file_content.
    fragmentTabHost.setup(getContext(), getChildFragmentManager(), R.id.layout_file_content);
    // Sends selections made in the tab fragments back to onPathSelected here.
    fragmentTabHost.setOnPathSelectedListener(this);

    TabInfo categoryTab =
        new TabInfo(STRING_CATEGORY, CategoryFragment.class, R.drawable.tab_category_selector);
    TabInfo pictureTab =
        new TabInfo(STRING_PICTURE, PictureFragment.class, R.drawable.tab_picture_selector);
    TabInfo musicTab =
        new TabInfo(STRING_MUSIC, MusicFragment.class, R.drawable.tab_music_selector);
    TabInfo videoTab =
        new TabInfo(STRING_VIDEO, VideoFragment.class, R.drawable.tab_video_selector);
    TabInfo docTab = new TabInfo(STRING_DOC, DocFragment.class, R.drawable.tab_doc_selector);
    TabInfo nccTab = new TabInfo(STRING_NCC, NccFragment.class, R.drawable.tab_ncc_selector);
    List<TabInfo> tabs = new ArrayList<>();
    // The category tab is always first, so a single-type selection has exactly two tabs.
    tabs.add(categoryTab);
    switch (selectType) {
      case SELECT_TYPE_ALL:
        tabs.add(pictureTab);
        tabs.add(musicTab);
        tabs.add(videoTab);
        tabs.add(docTab);
        tabs.add(nccTab);
        break;
      case SELECT_TYPE_PICTURE:
        tabs.add(pictureTab);
        break;
      case SELECT_TYPE_MUSIC:
        tabs.add(musicTab);
        break;
      case SELECT_TYPE_VIDEO:
        tabs.add(videoTab);
        break;
      case SELECT_TYPE_DOC:
        tabs.add(docTab);
        break;
      case SELECT_TYPE_NCC:
        tabs.add(nccTab);
        break;
    }
    // Each indicator gets its own icon and label and is tagged with the label; each tab fragment
    // receives the select type under the key selectedType.
    for (TabInfo tab : tabs) {
      View tabIndicator = mLayoutInflater.inflate(R.layout.layout_selector_tab, null);
      ImageView image = (ImageView) tabIndicator.findViewById(R.id.image_file_tab);
      TextView text = (TextView) tabIndicator.findViewById(R.id.text_file_tab);
      image.setImageResource(tab.getResource());
      text.setText(tab.getTab());
      tabIndicator.setTag(tab.getTab());
      TabHost.TabSpec tabSpec = fragmentTabHost.newTabSpec(tab.getTab()).setIndicator(tabIndicator);
      Bundle bundle = new Bundle();
      bundle.putInt("selectedType", selectType);
      fragmentTabHost.addTab(tabSpec, tab.getCls(), bundle);
    }

    // For a single type, that type's tab was added last, so it opens selected instead of the
    // category tab; with an unknown code the last tab is the category tab itself.
    if (selectType != SELECT_TYPE_ALL) {
      fragmentTabHost.setCurrentTabByTag(tabs.get(tabs.size() - 1).getTab());
    }

    // Removes the dividers between tab indicators.
    fragmentTabHost.getTabWidget().setDividerDrawable(null);
    return v;
  }

  public void setSelectType(int selectType) {
    this.selectType = selectType;
  }

  /**
   * fragmentTabHost is null until onCreateView first runs, so devices are refreshed only when a
   * tab host already exists from an earlier view.
   */
  @Override public void show(FragmentManager manager, String tag) {
    super.show(manager, tag);
    if(fragmentTabHost!=null){
      fragmentTabHost.updateDevices();
    }
  }
  /**
   * Receives the chosen path; when it is null, a selection only dismisses the dialog.
   */
  private BaseFragment.OnPathSelectedListener pathSelectedListener;
  @Override public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      // Sets the final dialog size from dimension resources once the dialog has started, replacing
      // the size set in onCreateView.
      int width = getResources().getDimensionPixelOffset(R.dimen.choosefile_dialog_width);
      int height = getResources().getDimensionPixelOffset(R.dimen.choosefile_dialog_height);
      dialog.getWindow().setLayout(width, height);
    }
  }

  /**
   * Dismisses before notifying, so the listener runs after the dialog has been asked to close.
   */
  @Override public void onPathSelected(String relativePath) {
    dismiss();

    if (pathSelectedListener != null) {
      pathSelectedListener.onPathSelected(relativePath);
    }
  }

  public void setPathSelectedListener(BaseFragment.OnPathSelectedListener pathSelectedListener){
    this.pathSelectedListener = pathSelectedListener;
  }
}
