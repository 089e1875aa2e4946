/*
 * Browses storage in two modes. With no current folder it lists the storage roots. Otherwise it
 * lists an up row, then the current folder's sorted, non-hidden subfolders and the files matching
 * selectedType. Clicking a folder or the up row changes currentDir and calls updateFiles, which
 * reads the disk on a new thread and swaps the result into the shared list on the main thread.
 * Clicking a file passes its path to onPathSelectedListener.
 */
package com.selnolix.whiteboard.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.view.fileadapter.FileInfo;
import com.selnolix.whiteboard.view.fileadapter.FileListAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "目录" tab: browses the storage devices and their folders. Folders open on a click; a file of
 * the dialog's selectedType (all files for 0) is reported to the path listener.
 */
public class CategoryFragment extends BaseFragment {

    /** Extensions per FileAndPathSelectDialog.SELECT_TYPE_*, index 0 (all) unused. */
    private static final String[][] TYPE_EXTENSIONS = {
            {},
            {"jpg", "jpeg", "png", "bmp", "gif", "webp"},
            {"mp3", "wav", "aac", "m4a", "flac", "ogg"},
            {"mp4", "mkv", "avi", "3gp", "mov", "ts"},
            {"txt", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx"},
            {"wbt"}};

    /**
     * The adapter displays this same list. It is changed only in the main-thread consumer,
     * followed by notifyDataSetChanged.
     */
    private List<FileInfo> fileInfoList = new ArrayList<>();
    private FileListAdapter adapter;
    private ListView listViewCategory;
    /** The folder shown; null shows the list of storage devices. */
    private File currentDir;
    /**
     * Index into TYPE_EXTENSIONS. It is 0, listing every file, when no arguments are given.
     */
    private int selectedType;

    public CategoryFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewCategory = inflater.inflate(R.layout.fragment_category, container, false);
        listViewCategory = (ListView) viewCategory.findViewById(R.id.list_file_selector_category);
        return viewCategory;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            selectedType = getArguments().getInt("selectedType");
        }
        // Type 0 makes the adapter choose a folder or document icon per row instead of one icon
        // per kind.
        adapter = new FileListAdapter(getContext(), R.layout.item_file_list, fileInfoList, 0);
        listViewCategory.setAdapter(adapter);
        listViewCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                String path = fileInfoList.get(position).getFilePath();
                // The "上一级" row of a device root has no path and leads back to the devices.
                if (path == null || new File(path).isDirectory()) {
                    // A null path returns to the device list. Device rows carry a root path, so a
                    // click on one opens it like a folder.
                    currentDir = path == null ? null : new File(path);
                    updateFiles();
                } else if (onPathSelectedListener != null) {
                    onPathSelectedListener.onPathSelected(path);
                }
            }
        });
        updateFiles();
    }

    private void updateFiles() {
        // Covers calls made before onViewCreated, such as an early onUpdate.
        if (adapter == null) {
            return;
        }
        final File dir = currentDir;
        // The folder and the device list are fixed here on the main thread; the worker only uses
        // these captured values.
        final List<File> devices = listDevices();
        Observable.create(new ObservableOnSubscribe<List<FileInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<FileInfo>> e) throws Exception {
                e.onNext(dir == null ? toFileInfos(devices, true) : listFolder(dir, devices));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<FileInfo>>() {
                    @Override
                    public void accept(List<FileInfo> fileInfos) throws Exception {
                        // A listing for a folder that is no longer current is dropped. If the user
                        // clicks A and then B quickly, A's late result cannot replace B's.
                        if (dir != currentDir) {
                            return;
                        }
                        fileInfoList.clear();
                        fileInfoList.addAll(fileInfos);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * The root of each mounted storage volume, found from the app's external files folder on it
     * (".../Android/data/<package>/files").
     */
    private List<File> listDevices() {
        List<File> devices = new ArrayList<>();
        for (File filesDir : getContext().getExternalFilesDirs(null)) {
            if (filesDir == null) {
                continue;
            }
            String path = filesDir.getAbsolutePath();
            // Cuts the path at "/Android/": "/storage/emulated/0/Android/data/<package>/files"
            // becomes "/storage/emulated/0". A path without that part, or starting with it, is
            // used whole.
            int androidIndex = path.indexOf("/Android/");
            devices.add(new File(androidIndex > 0 ? path.substring(0, androidIndex) : path));
        }
        return devices;
    }

    private List<FileInfo> listFolder(File dir, List<File> devices) {
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            // Sorts by path name; folders are then placed before files in the result.
            Arrays.sort(children);
            for (File child : children) {
                if (child.getName().startsWith(".")) {
                    continue;
                }
                if (child.isDirectory()) {
                    folders.add(child);
                } else if (isSelectable(child.getName())) {
                    files.add(child);
                }
            }
        }
        List<FileInfo> result = new ArrayList<>();
        FileInfo up = new FileInfo();
        up.setFileName("上一级");
        // At a device root, or at the file-system root, the up row has no path and leads back to
        // the devices. Anywhere else it points at the parent folder.
        up.setFilePath(devices.contains(dir) || dir.getParentFile() == null ? null : dir.getParent());
        result.add(up);
        result.addAll(toFileInfos(folders, false));
        result.addAll(toFileInfos(files, false));
        return result;
    }

    private boolean isSelectable(String name) {
        if (selectedType <= 0 || selectedType >= TYPE_EXTENSIONS.length) {
            return true;
        }
        // Lower-cased text after the last dot. A name with no dot is compared whole, so "README"
        // matches no list.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return Arrays.asList(TYPE_EXTENSIONS[selectedType]).contains(extension);
    }

    private static List<FileInfo> toFileInfos(List<File> files, boolean fullName) {
        List<FileInfo> result = new ArrayList<>();
        for (File file : files) {
            FileInfo info = new FileInfo();
            // Device rows show the root's full path and other rows only the last name; the stored
            // path is always absolute.
            info.setFileName(fullName ? file.getAbsolutePath() : file.getName());
            info.setFilePath(file.getAbsolutePath());
            result.add(info);
        }
        return result;
    }

    /**
     * Goes back to the device list, so newly mounted devices show.
     */
    @Override
    public void onUpdate() {
        // Clearing currentDir also makes any folder listing still in progress be dropped when it
        // arrives.
        currentDir = null;
        updateFiles();
    }
}
