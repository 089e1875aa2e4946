/*
 * Shows the files of one media category in a ListView and reports the tapped file's path to the
 * listener set on the base class. The protected constructor chooses the layout, list view, media
 * type and adapter file type, so other category tabs can reuse this code. onCreateView finds the
 * list, and onViewCreated builds the MediaFileTool and adapter and then starts the first load.
 * onUpdate reloads the list. The query runs on a new thread, and its result is copied into the
 * list shared with the adapter on the main thread.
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
import com.selnolix.whiteboard.view.fragment.fileutil.MediaFileTool;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PictureFragment extends BaseFragment {

    /**
     * Backing list handed to the adapter and indexed by item clicks; it is cleared and refilled in
     * place, never reassigned.
     */
    private List<FileInfo> fileInfoList = new ArrayList<>();
    private FileListAdapter adapter;
    private MediaFileTool mediaFileTool;
    private ListView listViewPicture;
    // The other category tabs list their own media type with their own layout and list.
    private final int layoutId, listId, mediaType, fileType;

    /**
     * The platform re-creates a fragment through its public no-argument constructor, so the
     * picture settings are fixed here instead of being passed in.
     */
    public PictureFragment() {
        this(R.layout.fragment_picture, R.id.list_file_selector_picture, MediaFileTool.MEDIA_TYPE_PICTURE, 1);
    }

    protected PictureFragment(int layoutId, int listId, int mediaType, int fileType) {
        this.layoutId = layoutId;
        this.listId = listId;
        this.mediaType = mediaType;
        this.fileType = fileType;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot is needed because the fragment manager adds the returned
        // view to the container itself.
        View viewPic = inflater.inflate(layoutId, container, false);
        listViewPicture = (ListView) viewPic.findViewById(listId);
        return viewPic;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // upateMedia returns early until this assignment has run, so a reload requested before the
        // view exists does nothing.
        mediaFileTool = new MediaFileTool(getContext(), mediaType);
        adapter = new FileListAdapter(getContext(), R.layout.item_file_list, fileInfoList, fileType);
        listViewPicture.setAdapter(adapter);
        listViewPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The listener is optional; position indexes the same list the adapter displays,
                // so it maps straight to the tapped file.
                if (onPathSelectedListener != null) {
                    onPathSelectedListener.onPathSelected(fileInfoList.get(position).getFilePath());
                }
            }
        });
        upateMedia();
    }


    /**
     * Runs the blocking query on a new thread and switches back to the main thread before touching
     * the list and the adapter.
     */
    public void upateMedia() {
        if (mediaFileTool == null) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<List<FileInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<FileInfo>> e) throws Exception {
                // This local list shadows the field; the fresh query result reaches the field only
                // in the consumer below.
                List<FileInfo> fileInfoList = mediaFileTool.getMediaFileList();
                e.onNext(fileInfoList);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<FileInfo>>() {
                    @Override
                    public void accept(List<FileInfo> fileInfos) throws Exception {
                        // Changing the list and notifying the adapter together on the main thread
                        // keeps the ListView's rows in step with its data.
                        fileInfoList.clear();
                        fileInfoList.addAll(fileInfos);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onUpdate() {
        upateMedia();
    }


}
