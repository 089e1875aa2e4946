/*
 * Shows the whiteboard's pages as a vertical list of thumbnails in a popup placed just above an
 * anchor view. Tapping a row selects that page, and its delete button either deletes the page at
 * once or, when a room is open, asks for confirmation and sends a delete request. Thumbnails are
 * cached per adapter position in bitmapMaps. cleanBitmaps marks them all stale, and each stale one
 * is redrawn the next time its row is bound. Each page is first rendered into one shared
 * screen-sized bitmap and then scaled down into its thumbnail.
 */
package com.selnolix.tvapp.popuwindow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selnolix.media.ws.whiteboard.WhiteboardMessageSender;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.dialog.AlertDialog;
import com.selnolix.whiteboard.ErrorToast;
import com.selnolix.whiteboard.FWhiteboard;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.view.drawable.FDrawable;

import java.util.HashMap;

public class PopuWindowPageList {
    private PopupWindow popupWindow;
    private Activity activity;
    private FWhiteboard whiteboard;
    private int itemWidth;
    private int itemHeight;
    private View contentView;
    /**
     * Supplies the page list, the selected index and the select and delete operations.
     * changePageManager can replace it at any time.
     */
    private com.selnolix.whiteboard.page.FPageManager pageManager;
    private RecyclerView pageRecyclerView;
    private static final String TAG = "PageListViewController";

    private PageListViewAdapter pageListViewAdapter;
    /**
     * Screen-sized scratch bitmap that every page renders into before being scaled into its
     * thumbnail, so only one full-size buffer is ever allocated.
     */
    private Bitmap toCreatedBitmap = null;
    /**
     * Keyed by adapter position, not by page, so after pages are added, deleted or swapped a key
     * can point at a different page. That is why every entry is marked stale rather than trusted.
     */
    private HashMap<Integer, BitmapData> bitmapMaps = new HashMap<Integer, BitmapData>();
    private Canvas canvas = new Canvas();
    /**
     * Shared by both thumbnail methods, so a color set in createListItemBitmap is still in effect
     * when drawBitmap later draws with this paint.
     */
    private Paint paint = new Paint();
    private RectF circleRect = new RectF();
    private Rect targetBitmapRect = new Rect();
    private Rect sourceBitmapRect = new Rect();
    private float circle = 0;
    private WhiteboardMessageSender whiteboardMessageSender;

    private class BitmapData{
        /**
         * True until the thumbnail holds the current page content. Only onBindViewHolder clears
         * it, and only just before it redraws.
         */
        public boolean isNeed2Redraw = false;
        public Bitmap bitmap;
    }

    /**
     * Pixel gap used twice: subtracted from the popup height and left between the popup and its
     * anchor in show.
     */
    private int offsetY = 30;
    public PopuWindowPageList(FPageManager fPageManager, Activity activity, WhiteboardMessageSender messageSender){
        this.whiteboardMessageSender = messageSender;
        this.activity = activity;
        int popuHeight = activity.getResources().getDimensionPixelOffset(R.dimen.pagepopuwindow_height);
        int popuWidth = activity.getResources().getDimensionPixelSize(R.dimen.pagepopuwindow_width);

        // the popup fills the screen height above the bottom bar, minus the gap
        Point screenSize = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(screenSize);
        // Example: a screen 1080 px high with a 120 px dimension gives 1080 - 30 - 120 = 930 px.
        popuHeight = screenSize.y - offsetY - popuHeight;

        contentView = activity.getLayoutInflater().inflate(R.layout.layout_pagelist_popuwindow,null);
        popupWindow = new PopupWindow(contentView,popuWidth, popuHeight);
        popupWindow.setOutsideTouchable(true);

        pageManager = fPageManager;
        whiteboard = (FWhiteboard) activity.findViewById(R.id.whiteboard_view);
        itemWidth = activity.getResources().getDimensionPixelSize(R.dimen.pagelist_itemwidth);
        itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.pagelist_itemheight);
        // Thumbnail area is inset 5 px from the item size. For a 200x120 item this is 0,0,195,115,
        // and every rounded background and scaled page is drawn into it.
        circleRect = new RectF(0,0,itemWidth - 5, itemHeight - 5);
        circle = 10;
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setColor(Color.parseColor("#BDBDBD"));
        pageListViewAdapter = new PageListViewAdapter();
        pageRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerview_page);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.activity);
        // Stacking from the end fills the list from the bottom, so the last pages sit nearest the
        // anchor below the popup.
        linearLayoutManager.setStackFromEnd(true);
        pageRecyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        pageRecyclerView.setAdapter(pageListViewAdapter);
        pageRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Matches the screen so a page renders at full size, and targetBitmapRect covers it whole,
        // so drawBitmap scales the entire screen into circleRect.
        toCreatedBitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
        targetBitmapRect.left = 0;
        targetBitmapRect.right = screenSize.x;
        targetBitmapRect.top = 0;
        targetBitmapRect.bottom = screenSize.y;

        sourceBitmapRect.left = 0;
        sourceBitmapRect.right = itemWidth;
        sourceBitmapRect.top = 0;
        sourceBitmapRect.bottom = itemHeight;
    }

    public boolean isShowing(){
        return popupWindow.isShowing();
    }

    public void hide(){
        popupWindow.dismiss();
    }

    public void show(View view){
        cleanBitmaps();
        int[] offsets = new int[2];
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int parentWidth = view.getWidth();

        int popupHeight = popupWindow.getHeight();
        int popupWidth = popupWindow.getWidth();

        // centered horizontally over the anchor, placed just above it
        offsets[0] = parentWidth / 2 + location[0] - popupWidth / 2;
        offsets[1] = location[1] - offsetY - popupHeight;
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,offsets[0], offsets[1]);
        pageListViewAdapter.notifyDataSetChanged();
    }

    public void changePageManager(FPageManager pageManager){
        this.pageManager = pageManager;
        // Cached thumbnails were drawn from the old manager's pages, so all must be redrawn.
        cleanBitmaps();
    }

    public void cleanBitmaps(){
        // Only flags entries. The bitmaps stay allocated and are drawn over in place on the next
        // bind.
        for(Integer key : bitmapMaps.keySet()){
            bitmapMaps.get(key).isNeed2Redraw = true;
        }
        Log.e(TAG,"nofity datay changed:::::::");
        this.pageListViewAdapter.notifyDataSetChanged();
    }

    public void srcoll2Position(final int position){
        pageRecyclerView.scrollToPosition(position);
    }

    public void release(){
        // Recycles every cached thumbnail and the scratch bitmap. Call it only once the list will
        // no longer be bound, since binding draws into these bitmaps.
        for(Integer key : bitmapMaps.keySet()){
            bitmapMaps.get(key).bitmap.recycle();
        }
        bitmapMaps.clear();
        toCreatedBitmap.recycle();
    }

    private void drawBitmap(Bitmap bitmap, int position){
        com.selnolix.whiteboard.page.FPage page = pageManager.getPageList().get(position);
        // Cleared to transparent so content from the page rendered before this one does not show
        // through.
        toCreatedBitmap.eraseColor(Color.parseColor("#00000000"));
        page.getPageBitmap(toCreatedBitmap);

        Canvas canvas = new Canvas(bitmap);
        canvas.setBitmap(bitmap);
        FDrawable fDrawable = whiteboard.getBackgroundDrawable();
        // Layer order: a rounded backdrop, then the whiteboard background, then the page content
        // scaled from the full-screen rect into circleRect on top.
        canvas.drawRoundRect(circleRect,circle,circle,paint);
        fDrawable.drawForBitmap(canvas);
        canvas.drawBitmap(toCreatedBitmap,targetBitmapRect,circleRect,paint);
    }

    private BitmapData createListItemBitmap(int position){
        // Placeholder with a rounded fill, flagged for redraw so the caller's bind draws the real
        // page into it right away.
        Bitmap bitmap = Bitmap.createBitmap(this.itemWidth, this.itemHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // Resets any transfer mode on the shared paint so the rounded fill draws normally.
        paint.setXfermode(null);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        paint.setColor(Color.parseColor("#EE969696"));
        canvas.drawRoundRect(circleRect,circle,circle,paint);
        BitmapData bitmapData = new BitmapData();
        bitmapData.isNeed2Redraw = true;
        bitmapData.bitmap = bitmap;
        bitmapMaps.put(position,bitmapData);
        return bitmapData;
    }

    private class PageListViewAdapter extends RecyclerView.Adapter<PageListViewHolder> {
        @Override
        public PageListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(contentView.getContext());
            View view = inflater.inflate(R.layout.item_pagelist, parent, false);
            return new PageListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PageListViewHolder holder, final int position) {
            if (pageManager != null) {
                if (pageManager.getSelectedPageIndex() == position) {
                    holder.itemView.setBackgroundResource(R.drawable.bg_pagelistitem_selected);
                } else {
                    holder.itemView.setBackgroundResource(R.drawable.bg_pagelistitem_normal);
                }
            }

            // Both click listeners read the position back from this tag when clicked, so each row
            // reacts for the position it was last bound to.
            holder.itemView.setTag(position);
            android.widget.Button button = ((android.widget.Button)holder.itemView.findViewById(R.id.button_delete));

            // With a single page the delete button is hidden, so this button can never remove the
            // last page.
            if(pageManager.getPageList().size() == 1){
                button.setVisibility(View.GONE);
            } else{
                button.setVisibility(View.VISIBLE);
            }

            button.setTag(position);
            holder.itemView.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int postion = (int)v.getTag();
                    // When a room is open, deletion needs a confirmation dialog and is sent as a
                    // request by page index. Otherwise the page is removed locally at once.
                    if(GlobalDatas.getInstance().conference.openRoomData != null){
                        // Deletion is refused with a toast while the current page's action manager
                        // holds either of these actions.
                        if(whiteboard.getPage().getActionManager().isContainAction(7,1) || whiteboard.getPage().getActionManager().isContainAction(2,1)){
                            ErrorToast.showError("当前有正在处理的操作，请等待操作结束后切换页面",popupWindow.getContentView().getContext());
                            return;
                        }
                        FPage page = pageManager.getPageList().get(postion);
                        if(page != null){
                            AlertDialog dialog = new AlertDialog(activity, "删除白板", "确定删除当前页？", confirmed -> {
                                if (confirmed) {
                                    whiteboardMessageSender.requstDeletePage(page.getIndex());
                                    popupWindow.dismiss();
                                }
                            });
                            dialog.setOkText("确定");
                            dialog.setCancelText("取消");
                            dialog.show();
                        }

                    } else{
                        FPage page = pageManager.getPageList().get(postion);
                        pageManager.deletePage(page, false);
                    }

                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same guard as delete, but only while a room is open; otherwise selection
                    // always goes ahead.
                    if(GlobalDatas.getInstance().conference.openRoomData != null
                            &&(whiteboard.getPage().getActionManager().isContainAction(7,1) || whiteboard.getPage().getActionManager().isContainAction(2,1))){
                        ErrorToast.showError("当前有正在处理的操作，请等待操作结束后切换页面",popupWindow.getContentView().getContext());
                        return;
                    }

                    int postion = (int)v.getTag();
                    if(pageManager != null){
                        // Selects by list position, then closes the popup.
                        pageManager.selectPage(postion,false);
                        popupWindow.dismiss();
                    }
                }
            });

            // Shows a 1-based page number, so position 0 is labelled 1.
            holder.textViewNumber.setText("" + (position + 1));

            BitmapData bitmapData;
            bitmapData = bitmapMaps.get(position);
            // The first bind of a position creates and caches its bitmap.
            if(bitmapData == null){
                bitmapData = createListItemBitmap(position);
            }

            if(bitmapData.isNeed2Redraw){
                // Cleared before drawing, so this position is not redrawn again until cleanBitmaps
                // flags it.
                bitmapData.isNeed2Redraw = false;
                drawBitmap(bitmapData.bitmap, position);
            }

            holder.pageImage.setImageBitmap(bitmapData.bitmap);
        }

        @Override
        public int getItemCount() {
            // With no manager the list is empty.
            if (pageManager != null){
                return pageManager.getPageList().size();
            } else{
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * Looks up the thumbnail image and the number label once per row view, so binding does not
     * search for them again.
     */
    private class PageListViewHolder extends RecyclerView.ViewHolder {
        public ImageView pageImage;
        public TextView textViewNumber;
        public PageListViewHolder(View itemView) {
            super(itemView);
            pageImage = (ImageView) itemView.findViewById(R.id.imageview_pagebitmap);
            textViewNumber = (TextView)itemView.findViewById(R.id.textvie_number);
        }
    }

}
