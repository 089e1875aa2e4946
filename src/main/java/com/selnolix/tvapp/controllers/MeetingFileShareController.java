/*
 * Runs the shared-file view of a meeting: it shows a page strip of thumbnails, a whiteboard over
 * the current page and the tool and paging buttons. A nested handler is registered on both message
 * receivers and turns incoming actions into view changes, such as entering a file, switching or
 * rotating a page, or hiding the view. Local paging goes through selectItem, then selectPage,
 * which rebinds the whiteboard page and its listener, then sendPageChange. The current zero-based
 * page in selectedPosition and the open file in selectedFileShareData are shared by the handler,
 * the adapter and the buttons, and the page and file are copied into the receiver's list data.
 * Call the constructor, then init(), before any message or click can arrive.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.fileshare.FileShareMessageReceiver;
import com.selnolix.media.ws.fileshare.data.FileShareData;
import com.selnolix.media.ws.fileshare.data.FileShareListData;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageSender;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.tvapp.R;
import com.selnolix.tvapp.dialog.AlertDialog;
import com.selnolix.tvapp.popuwindow.PopupWindowPencil;
import com.selnolix.whiteboard.ErrorToast;
import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.remote.WhiteboardMessageHandler;
import com.selnolix.whiteboard.view.BitmapBorderImageView;
import com.selnolix.whiteboard.view.PhotoPreviewLayout;
import com.selnolix.whiteboard.view.drawable.FBackgroundBitmapDrawable;

import java.util.Map;

public class MeetingFileShareController implements View.OnClickListener {

	/**
	 * Gets true when the edit bar is expanded and false when it is collapsed, from the collapse
	 * button in onClick.
	 */
	public interface Listener {
		public void onBarStateChange(boolean isVisible);
	}

	/**
	 * The constructor adds action names to the inherited handleredAction collection. Every branch
	 * of handlerMessage ends by returning the superclass result, and view changes are posted with
	 * runOnUiThread.
	 */
	private class FileShareMessageHandler extends MessageHandler {

		public FileShareMessageHandler() {
			handleredAction.add("onInitFileShare");
			handleredAction.add("onSubmitFile");
			handleredAction.add("onStartSpeaking");
			handleredAction.add("onStopSpeaking");
			handleredAction.add("toSpeaker");
			handleredAction.add("toSpeaker_resp");
			handleredAction.add("onSwitchPage");
			handleredAction.add("onJoinHub");
			handleredAction.add("onBgRotate");
			handleredAction.add("onFileShareReset");
			handleredAction.add("onIwbLocked");
			handleredAction.add("onIwbUnLocked");
		}

		@Override
		public boolean handlerMessage(HandlerMessage handlerMessage) {
			if (handlerMessage.action.equals("onStartSpeaking")) {
				// Start requests are dropped until onInitFileShare has stored shareFileData.
				if (shareFileData != null) {
					Map<String, Object> dataMap = (Map<String, Object>) (handlerMessage.data);
					// selectedPosition is set before the lookup so enterShareFileMode can copy it
					// into the list data and the page label. A missing "pageno" means page 0. The
					// value must be an Integer, and if the id lookup below fails the new position
					// is still kept.
					if (dataMap.containsKey("pageno")) {
						selectedPosition = (Integer) dataMap.get("pageno");
					} else {
						selectedPosition = 0;
					}

					final FileShareData info = shareFileData.loadShareFileById((String) dataMap.get("id"));
					if (info != null) {
						activity.runOnUiThread(new Runnable() {

							public void run() {
								enterShareFileMode(info);
							}
						});
					}
				}
			} else if (handlerMessage.action.equals("onStopSpeaking")) {
				activity.runOnUiThread(new Runnable() {

					public void run() {
						hide();
					}
				});
			} else if (handlerMessage.action.equals("onInitFileShare")) {
				// A negative pageno is raised to 0, so -1 becomes page 0.
				shareFileData = (FileShareListData) (handlerMessage.data);
				selectedPosition = shareFileData.pageno;
				if (selectedPosition < 0) {
					selectedPosition = 0;
				}
				// The lookup is done again inside the posted task. At that point
				// enterShareFileMode clears the pages of whatever selectedFileShareData holds,
				// which is the result of this assignment.
				selectedFileShareData = shareFileData.loadShareFileById(shareFileData.current);

				if (selectedFileShareData != null) {
					activity.runOnUiThread(new Runnable() {

						public void run() {
							enterShareFileMode(shareFileData.loadShareFileById(shareFileData.current));
						}
					});
				}
			} else if (handlerMessage.action.equals("toSpeaker")) {

			} else if (handlerMessage.action.equals("toSpeaker_resp")) {
				Map<String, Object> dataMap = (Map<String, Object>) (handlerMessage.data);

			} else if (handlerMessage.action.equals("onSwitchPage")) {
				// Uses send=true so the local whiteboard is rebound to page p. selectItem returns
				// early if p is already selected, so a repeated switch message has no effect.
				final PageData pageData = (PageData) (handlerMessage.data);
				activity.runOnUiThread(new Runnable() {

					public void run() {
						selectItem(pageData.p, true);
					}
				});
			} else if (handlerMessage.action.equals("onBgRotate")) {
				// "rotation" must be present, because unboxing a missing value throws. Only the
				// current page's background is changed, and the message is ignored when no page is
				// set.
				Map<String, Object> data = (Map<String, Object>) handlerMessage.data;
				int rotate = (Integer) data.get("rotation");
				if (surfaceViewWhiteboard != null && surfaceViewWhiteboard.getPage() != null)
					surfaceViewWhiteboard.getPage().getBitmapDrawable().setRotate(rotate);
			} else if (handlerMessage.action.equals("onFileShareReset")) {
				GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().getCurrentBoard();
			} else if (handlerMessage.action.equals("onIwbLocked")) {

			} else if (handlerMessage.action.equals("onIwbUnLocked")) {

			}
			return super.handlerMessage(handlerMessage);
		}
	}

	/**
	 * Feeds the page strip with one row per icon name in shareFileInfo.icons.
	 */
	private class FileSharePageItemAdapter extends BaseAdapter {

		private FileShareData shareFileInfo;

		public FileSharePageItemAdapter() {
		}

		/**
		 * notifyDataSetChanged makes the list ask again for its count and rows for the new file.
		 */
		public void setShareFileInfo(FileShareData shareFileInfo) {
			this.shareFileInfo = shareFileInfo;
			notifyDataSetChanged();
		}

		public int getCount() {
			// No file or no icon list gives an empty strip rather than an exception.
			if (shareFileInfo == null) {
				return 0;
			} else {
				if (shareFileInfo.icons == null) {
					return 0;
				} else {
					return shareFileInfo.icons.size();
				}
			}
		}

		/**
		 * Rows are identified only by position. The item click listener in initDatas uses the
		 * position and ignores the item and id.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when one is given. This is only called for positions below getCount,
		 * so shareFileInfo and its icons are not null here.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_sharefilepage, null);
			}
			BitmapBorderImageView imageViewFilePage = (BitmapBorderImageView) convertView
					.findViewById(R.id.imageview_filesharepage);
			String iconName = shareFileInfo.icons.get(position);

			// The border marks the row matching selectedPosition. selectItem calls
			// notifyDataSetChanged so the highlight moves.
			if (position == selectedPosition) {
				imageViewFilePage.setBorderSelected(true);
			} else {
				imageViewFilePage.setBorderSelected(false);
			}
			TextView textViewNo = (TextView) convertView.findViewById(R.id.textview_imageno);
			// Labels are one-based, so position 0 shows "1".
			textViewNo.setText("" + (position + 1));
			// The image address is the file's http prefix followed by the icon name, for example
			// "base/" + "p1.png" gives "base/p1.png".
			String path = shareFileInfo.http + iconName;
			Glide.with(Glide.get(null).getContext()).load(path).into(imageViewFilePage);
			return convertView;
		}

	}

	/**
	 * Handles the five tool buttons. Draw, select and eraser each leave exactly one of those three
	 * selected and set the whiteboard touch mode to 0, 3 or 1.
	 */
	private class OnGraphicButtonClick implements View.OnClickListener {

		public void onClick(View v) {
			if (v.getId() == R.id.button_filesharedrawpath) {
				togglePencilWindow(buttonDrawPath);
				surfaceViewWhiteboard.setTouch2ActionState(0);
				buttonErasure.setSelected(false);
				buttonDrawPath.setSelected(true);
				buttonSelect.setSelected(false);
			} else if (v.getId() == R.id.button_fileshareselect) {
				buttonErasure.setSelected(false);
				buttonDrawPath.setSelected(false);
				buttonSelect.setSelected(true);
				surfaceViewWhiteboard.setTouch2ActionState(3);

			} else if (v.getId() == R.id.button_fileshareerasure) {
				buttonErasure.setSelected(true);
				buttonDrawPath.setSelected(false);
				buttonSelect.setSelected(false);
				toggleRubberPopu(v);
				surfaceViewWhiteboard.setTouch2ActionState(1);
			} else if (v.getId() == R.id.button_filerotate) {
				// Returns without effect when there is no whiteboard, page or background drawable.
				if (surfaceViewWhiteboard == null) {
					return;
				}
				FPage page = surfaceViewWhiteboard.getPage();
				if (page == null) {
					return;
				}
				FBackgroundBitmapDrawable drawable = page.getBitmapDrawable();
				if (drawable == null) {
					return;
				}
				int rotate = drawable.getRotate();
				// Steps the angle clockwise through 0, 90, 180, 270 and back to 0, so 270 becomes
				// 0. Any other stored value is kept and sent unchanged.
				if (rotate == 0) {
					rotate = 90;
				} else if (rotate == 90) {
					rotate = 180;
				} else if (rotate == 180) {
					rotate = 270;
				} else if (rotate == 270) {
					rotate = 0;
				}
				// The angle is applied locally first, then sent with the page index so other
				// participants rotate the same page.
				drawable.setRotate(rotate);
				fileShareMessageReceiver.requestPageBgRotate(page.getIndex(), rotate);
			} else if (v.getId() == R.id.button_clear) {
				// Nothing is cleared unless the dialog is confirmed. On confirm, a generated
				// action is driven through start, doing and finish with null events, and the touch
				// mode goes back to 0.
				AlertDialog alertDialog = new AlertDialog(activity, "清除内容", "确定清除所有标注内容？",
						isOk -> {
							if (isOk) {
								FAction action = surfaceViewWhiteboard.getPage().generateAction(6);
								action.start(null);
								action.doing(null);
								action.finish(null);
								surfaceViewWhiteboard.setTouch2ActionState(0);
							}
						});
				alertDialog.setOkText("确定");
				alertDialog.setCancelText("取消");
				alertDialog.show();
			}
		}

	}

	/**
	 * The bottom margin given to the control bar while the edit bar is collapsed. It is set
	 * through setBottomBarHeight.
	 */
	private int bottomHeight;

	private View fsEdit;
	private Listener listener;

	private View actionBarCollapse;
	private View rubbLayout;
	private WhiteboardMessageHandler whiteboardMessageHandler;
	private WhiteboardMessageSender whiteboardMessageSender;

	private View buttonDrawPath;
	private View buttonSelect;
	private ListView filePageListView;
	private View rootView;
	private TextView textViewPageNumber;
	private Button buttonLeft;
	private Button buttonRight;
	private View buttonErasure;
	private FileShareMessageReceiver fileShareMessageReceiver;
	private FileShareListData shareFileData;
	/**
	 * Zero-based index of the shown page. It is also written to the receiver list data's pageno in
	 * selectItem and enterShareFileMode.
	 */
	private int selectedPosition;
	private PhotoPreviewLayout photoPreviewLayout;
	private FSurfaceViewWhiteboard surfaceViewWhiteboard;
	private FileSharePageItemAdapter fileSharePageItemAdapter;
	private FileShareData selectedFileShareData;
	private View viewFilesharecontrol;
	private View rubberLineerasure;
	private View rubberRecterasure;
	private View rubberClearAll;

	private Button buttonMainSpeaker;

	private Button buttonStopSpeak;

	PopupWindowPencil pencilPopupWindow = null;
	private PopupWindow rubberPopu;
	private View buttonClear;

	private OnGraphicButtonClick onGraphicButtonClick = new OnGraphicButtonClick();
	/**
	 * Lets show and hide change visibility only when the state actually flips.
	 */
	private boolean isShow = false;
	private MediaMessageReceiverManager mediaMessageReceiverManager;

	/**
	 * Starts at construction time, so a page turn within 1158 ms of construction is also rejected
	 * by moderate.
	 */
	private long clickTime = System.currentTimeMillis();

	private View buttonRotate;

	private Activity activity;

	/**
	 * Only stores references; no view is touched until init. initDatas later replaces both
	 * receiver references with the ones from GlobalDatas.
	 */
	public MeetingFileShareController(Activity activity, MediaMessageReceiverManager mediaMessageReceiverManager,
			FileShareMessageReceiver fileShareMessageReceiver, View rootView) {
		this.activity = activity;
		this.mediaMessageReceiverManager = mediaMessageReceiverManager;
		this.rootView = rootView;
		this.fileShareMessageReceiver = fileShareMessageReceiver;
	}

	/**
	 * Views must exist first: initDatas attaches the adapter to filePageListView and registers the
	 * handlers that touch the views.
	 */
	public void init() {
		initViews();
		initDatas();

	}

	private void initViews() {
		textViewPageNumber = (TextView) rootView.findViewById(R.id.textview_pageno);
		buttonLeft = (Button) rootView.findViewById(R.id.button_left);
		buttonRight = (Button) rootView.findViewById(R.id.button_right);
		photoPreviewLayout = (PhotoPreviewLayout) rootView.findViewById(R.id.layout_sharefilecontent);
		surfaceViewWhiteboard = photoPreviewLayout.getSurfaceViewWhiteboard();
		surfaceViewWhiteboard.setPaintColor(Color.RED);
		viewFilesharecontrol = rootView.findViewById(R.id.view_filesharecontrol);
		fsEdit = rootView.findViewById(R.id.fs_edit);
		filePageListView = (ListView) rootView.findViewById(R.id.listview_filepage);

		// The eraser button receives this controller as a listener below, but a later call sets
		// onGraphicButtonClick, which replaces it. The tool listener is what handles eraser
		// clicks.
		buttonLeft.setOnClickListener(this);
		buttonRight.setOnClickListener(this);

		actionBarCollapse = rootView.findViewById(R.id.fs_actionbar_collapse);
		actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
		actionBarCollapse.setOnClickListener(this);

		buttonDrawPath = rootView.findViewById(R.id.button_filesharedrawpath);
		buttonDrawPath.findViewById(R.id.icon_type)
				.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_pencil);
		buttonErasure = rootView.findViewById(R.id.button_fileshareerasure);
		buttonErasure.findViewById(R.id.icon_type)
				.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_rubber);
		buttonErasure.setOnClickListener(this);
		buttonSelect = rootView.findViewById(R.id.button_fileshareselect);
		buttonSelect.findViewById(R.id.icon_type)
				.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_drag);
		buttonRotate = rootView.findViewById(R.id.button_filerotate);
		buttonRotate.findViewById(R.id.icon_type)
				.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_drag);
		buttonClear = rootView.findViewById(R.id.button_clear);
		buttonClear.findViewById(R.id.icon_type)
				.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_clear);

		buttonDrawPath.setOnClickListener(onGraphicButtonClick);
		buttonErasure.setOnClickListener(onGraphicButtonClick);
		buttonSelect.setOnClickListener(onGraphicButtonClick);
		buttonRotate.setOnClickListener(onGraphicButtonClick);
		buttonClear.setOnClickListener(onGraphicButtonClick);

		// The eraser popup content is inflated once here and reused by every toggleRubberPopu
		// call.
		rubbLayout = LayoutInflater.from(activity).inflate(R.layout.layout_wb_pw_rubber_three, null);
		rubberRecterasure = rubbLayout.findViewById(R.id.whiteboard_rubber_1);
		rubberLineerasure = rubbLayout.findViewById(R.id.whiteboard_rubber_2);
		rubberClearAll = rubbLayout.findViewById(R.id.whiteboard_rubber_3);

		rubberRecterasure.findViewById(R.id.icon_type)
				.setBackgroundResource(R.drawable.wb_btn_actionbar_rubber);
		((TextView) rubberRecterasure.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_rubber_1);
		rubberLineerasure.findViewById(R.id.icon_type)
				.setBackgroundResource(R.drawable.wb_btn_actionbar_rubber2);
		((TextView) rubberLineerasure.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_rubber_2);
		rubberClearAll.findViewById(R.id.icon_type)
				.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_rubber3);
		((TextView) rubberClearAll.findViewById(R.id.icon_text)).setText(R.string.wb_actionbar_rubber_3);
		// The first two eraser options set touch modes 1 and 2, keep only the chosen option
		// selected and close the popup.
		rubberRecterasure.setOnClickListener(v -> {
			surfaceViewWhiteboard.setTouch2ActionState(1);
			rubberRecterasure.setSelected(true);
			rubberLineerasure.setSelected(false);
			if (rubberPopu != null && rubberPopu.isShowing()) {
				rubberPopu.dismiss();
			}
		});
		rubberLineerasure.setOnClickListener(v -> {
			surfaceViewWhiteboard.setTouch2ActionState(2);
			rubberLineerasure.setSelected(true);
			rubberRecterasure.setSelected(false);
			if (rubberPopu != null && rubberPopu.isShowing()) {
				rubberPopu.dismiss();
			}
		});
		// Clear-all deselects both eraser options at once, even if the dialog is cancelled.
		rubberClearAll.setOnClickListener(v -> {
			rubberLineerasure.setSelected(false);
			rubberRecterasure.setSelected(false);
			AlertDialog alertDialog = new AlertDialog(activity, "清除白板", "确定清除白板中的所有内容？",
					confirmed -> {
						if (confirmed) {
							FAction action = surfaceViewWhiteboard.getPage().generateAction(6);
							action.start(null);
							action.doing(null);
							action.finish(null);
							surfaceViewWhiteboard.setTouch2ActionState(0);
						}
					});
			alertDialog.setOkText("确定");
			alertDialog.setCancelText("取消");
			alertDialog.show();
		});

		// togglePencilWindow uses this window, so the pencil button only works after init.
		pencilPopupWindow = new PopupWindowPencil(activity, surfaceViewWhiteboard);
	}

	/**
	 * The page strip, the handlers and the sender are set up here. sendPageChange and selectPage
	 * need whiteboardMessageSender, so they must not run before this.
	 */
	private void initDatas() {
		fileSharePageItemAdapter = new FileSharePageItemAdapter();
		filePageListView.setAdapter(fileSharePageItemAdapter);
		filePageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the board owner may jump pages from the strip. Others get an error toast
				// and the page stays as it is.
				if (mediaMessageReceiverManager.isBoardOwner()) {
					selectItem(position, true);
				} else {
					ErrorToast.showError("您没有翻页的操作权限", activity);
				}
			}
		});
		// The same handler instance goes to both receivers, so actions from either one reach one
		// dispatch.
		FileShareMessageHandler handler = new FileShareMessageHandler();
		fileShareMessageReceiver = GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver();
		fileShareMessageReceiver.addMessageHandler(handler);

		mediaMessageReceiverManager = GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
		mediaMessageReceiverManager.addMessageHandler(handler);

		whiteboardMessageSender = new WhiteboardMessageSender(fileShareMessageReceiver);
	}

	/**
	 * Shows both the whiteboard surface and the root view together.
	 */
	public void show() {
		if (!isShow) {
			surfaceViewWhiteboard.setVisibility(View.VISIBLE);
			this.rootView.setVisibility(View.VISIBLE);
			isShow = true;
		}
	}

	/**
	 * Hides both together. The onStopSpeaking message reaches this through the UI thread.
	 */
	public void hide() {
		if (isShow) {
			surfaceViewWhiteboard.setVisibility(View.GONE);
			this.rootView.setVisibility(View.GONE);
			isShow = false;
		}
	}

	/**
	 * A second click while the popup is open dismisses it. Otherwise a new popup is built and
	 * opened above the button.
	 */
	private void toggleRubberPopu(View v) {
		if (rubberPopu == null) {
			rubberPopu = new PopupWindow();
		}
		if (rubberPopu != null && rubberPopu.isShowing()) {
			rubberPopu.dismiss();
		} else {
			// Measuring with 0 (unspecified) gives the natural sizes before the popup is shown.
			rubbLayout.measure(0, 0);
			rubberRecterasure.measure(0, 0);
			int height = rubbLayout.getMeasuredHeight();

			int[] location = new int[2];
			v.getLocationOnScreen(location);

			rubberPopu = new PopupWindow(rubbLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rubberPopu.setFocusable(true);
			rubberPopu.setOutsideTouchable(true);
			// A background drawable together with outside-touchable lets a tap outside the popup
			// dismiss it.
			rubberPopu.setBackgroundDrawable(new BitmapDrawable());

			// x is the button's left edge minus one option's width, and y is the button's top
			// minus the popup height minus 10. A button at (500, 900) with an option width of 80
			// and a height of 120 puts the popup at (420, 770).
			rubberPopu.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - rubberRecterasure.getMeasuredWidth(),
					location[1] - height - 10);
			// Opening the popup defaults to the first eraser option.
			surfaceViewWhiteboard.setTouch2ActionState(1);
			rubberRecterasure.setSelected(true);
			rubberLineerasure.setSelected(false);
		}
	}

	/**
	 * Selecting the current index does nothing, so repeated clicks or messages are not sent again.
	 * send controls whether the whiteboard is rebound. sendPageChange runs either way.
	 */
	public void selectItem(int index, boolean send) {
		if (this.selectedPosition == index) {
			return;
		}

		this.selectedPosition = index;
		fileShareMessageReceiver.getFileShareListData().pageno = this.selectedPosition;
		fileSharePageItemAdapter.notifyDataSetChanged();

		if (fileSharePageItemAdapter.getCount() > 0) {
			// One-based label: index 2 of 5 pages shows 3 and 5.
			textViewPageNumber.setText("当前页面 " + (selectedPosition + 1) + " /" + fileSharePageItemAdapter.getCount());
		}

		if (send) {

			selectPage();
		}

		sendPageChange(index);
	}

	/**
	 * Moves the sender listener from the old page to the new one, so the only page that feeds the
	 * sender is the selected one. selectedFileShareData must be set before this runs.
	 */
	private void selectPage() {
		FPage currentPage = selectedFileShareData.pageManager.getSelectedPage();
		if (currentPage != null) {
			currentPage.getActionManager().removeActionStateChangeListener(whiteboardMessageSender);
		}
		selectedFileShareData.pageManager.selectPage(selectedPosition, true);

		FPage selectedPage = selectedFileShareData.pageManager.getSelectedPage();
		// If no page comes back, the old listener has already been removed and the whiteboard
		// keeps its previous page.
		if (selectedPage == null) {
			return;
		}
		selectedPage.getActionManager().addActionStateChangeListener(whiteboardMessageSender);
		selectedPage.getGestureDispacher().getGesture(0).getChildGesture(1).setEnable(false);
		selectedPage.getGestureDispacher().getGesture(3).getChildGesture(0).setEnable(false);
		selectedPage.getGestureDispacher().getGesture(4).setEnable(true);
		selectedPage.getGestureDispacher().getGesture(4).setActive(true);

		// The background is sized to the whiteboard's current width and height before the page is
		// attached. Before layout, View reports 0 for both.
		selectedFileShareData.pageManager.getSelectedPage().getBitmapDrawable().setSize(surfaceViewWhiteboard.getWidth(),
				surfaceViewWhiteboard.getHeight());
		surfaceViewWhiteboard.setPage(selectedFileShareData.pageManager.getSelectedPage());
	}

	/**
	 * info must be non-null; both callers check for that. selectedPosition must already hold the
	 * wanted page, because selectPage at the end uses it.
	 */
	private void enterShareFileMode(FileShareData info) {
		if (selectedFileShareData != null) {
			// Releases the pages of the previously shown file before switching.
			selectedFileShareData.clearPages();
		}
		selectedFileShareData = info;
		fileShareMessageReceiver.getFileShareListData().pageno = selectedPosition;
		fileShareMessageReceiver.getFileShareListData().current = info.id;
		fileSharePageItemAdapter.setShareFileInfo(info);
		if (fileSharePageItemAdapter.getCount() > 0) {
			textViewPageNumber.setText("当前页面 " + (selectedPosition + 1) + "/" + fileSharePageItemAdapter.getCount());
		}
		filePageListView.scrollTo(0, 0);

		this.selectedFileShareData = info;

		selectedFileShareData.loadedPages();

		// Replaces the previous whiteboard handler, so the receiver holds a single one, bound to
		// this file's page manager.
		if (whiteboardMessageHandler != null) {
			fileShareMessageReceiver.removeMessageHandler(whiteboardMessageHandler);
		}
		whiteboardMessageHandler = new WhiteboardMessageHandler(selectedFileShareData.pageManager,
				whiteboardMessageSender, surfaceViewWhiteboard);
		fileShareMessageReceiver.addMessageHandler(whiteboardMessageHandler);
		surfaceViewWhiteboard.setVisibility(View.VISIBLE);
		surfaceViewWhiteboard.setPageManager(selectedFileShareData.pageManager);
		selectPage();
	}

	/**
	 * Throttles page turns. A rejected click does not reset the timer. After an accept at 10000
	 * ms, a click at 10900 is rejected (900 < 1158) and one at 11200 is accepted.
	 */
	private boolean moderate() {
		long newTime = System.currentTimeMillis();
		if ((newTime - clickTime) < 1158) {
			ErrorToast.showError("请您慢点操作", activity);
			return false;
		} else {
			clickTime = newTime;
			return true;
		}
	}

	/**
	 * The arrows dereference selectedFileShareData, so they require a file to have been entered.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.button_left) {

			if (!this.isOperationPermited(selectedFileShareData.owner)) {
				ErrorToast.showError("您没有翻页的操作权限", activity);
				return;
			}

			// Bounds are checked before moderate, so a click that goes nowhere does not use up the
			// throttle window.
			if (selectedPosition == 0) {
				return;
			}
			if (fileSharePageItemAdapter.getCount() > 0) {
				if (!moderate()) {
					return;
				}
				selectItem(selectedPosition - 1, true);
			}
		} else if (v.getId() == R.id.button_right) {
			if (!this.isOperationPermited(selectedFileShareData.owner)) {
				ErrorToast.showError("您没有翻页的操作权限", activity);
				return;
			}
			// The right arrow stops at the last page: with 5 pages at index 4, 4 + 1 >= 5 returns.
			if (fileSharePageItemAdapter.getCount() <= 0 || selectedPosition + 1 >= fileSharePageItemAdapter.getCount()) {
				return;
			}
			if (!moderate()) {
				return;
			}
			selectItem(selectedPosition + 1, true);

		} else if (v.getId() == R.id.fs_actionbar_collapse) {
			// Collapsing hides the edit bar, disables touch on the preview, lifts the control bar
			// by bottomHeight and reports false. Expanding undoes each step and reports true.
			if (fsEdit.getVisibility() == View.VISIBLE) {
				photoPreviewLayout.setTouchEnable(false);
				actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_edit);
				fsEdit.setVisibility(View.GONE);
				adjustBar(bottomHeight);
				if (listener != null) {
					listener.onBarStateChange(false);
				}
				LinearLayout.LayoutParams actionBarCollapseParams = new LinearLayout.LayoutParams(
						(int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size),
						(int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size));
				actionBarCollapseParams
						.setMargins(
								(int) activity.getResources()
										.getDimension(R.dimen.whiteboard_actionbar_margin), (int) activity
										.getResources()
										.getDimension(
												R.dimen.whiteboard_actionbar_margin), (int) activity.getResources()
										.getDimension(R.dimen.whiteboard_actionbar_margin), (int) activity
										.getResources()
										.getDimension(R.dimen.whiteboard_actionbar_margin));
				actionBarCollapse.setLayoutParams(actionBarCollapseParams);
			} else {
				photoPreviewLayout.setTouchEnable(true);
				actionBarCollapse.setBackgroundResource(R.drawable.wb_btn_actionbar_shareboard_collapse_left);
				fsEdit.setVisibility(View.VISIBLE);
				adjustBar(0);
				if (listener != null) {
					listener.onBarStateChange(true);
				}
				LinearLayout.LayoutParams actionBarCollapseParams = new LinearLayout.LayoutParams(
						(int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size),
						(int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_shareboard_icon_size));
				// When expanded, the button gets its own left margin and no top margin. When
				// collapsed, all four margins are equal.
				actionBarCollapseParams.setMargins(
						(int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_marginleft), 0,
						(int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin),
						(int) activity.getResources().getDimension(R.dimen.whiteboard_actionbar_margin));
				actionBarCollapse.setLayoutParams(actionBarCollapseParams);
			}
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Only stored here; it takes effect at the next collapse through adjustBar.
	 */
	public void setBottomBarHeight(int bottomHeight) {
		this.bottomHeight = bottomHeight;
	}

	/**
	 * Both branches keep the bar centred at the bottom; 0 means no bottom margin. New LayoutParams
	 * replace any margins the layout had, and the parent must be a FrameLayout for these params.
	 */
	public void adjustBar(int bottomHeight) {
		if (bottomHeight == 0) {
			FrameLayout.LayoutParams viewFilesharecontrolParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			viewFilesharecontrolParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
			viewFilesharecontrol.setLayoutParams(viewFilesharecontrolParams);
		} else {
			FrameLayout.LayoutParams viewFilesharecontrolParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			viewFilesharecontrolParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
			viewFilesharecontrolParams.bottomMargin = bottomHeight;
			viewFilesharecontrol.setLayoutParams(viewFilesharecontrolParams);
		}

	}

	/**
	 * Opens the pencil window at v, or closes it if it is already showing.
	 */
	public void togglePencilWindow(View v) {
		if (pencilPopupWindow.isShow()) {
			pencilPopupWindow.hide();
		} else {
			pencilPopupWindow.show(v);
		}
	}

	/**
	 * Sends the zero-based page index through the whiteboard sender.
	 */
	public void sendPageChange(int selectedPosition) {
		whiteboardMessageSender.requestSwitchPage(selectedPosition);
	}

	/**
	 * Checked by both arrow buttons before any paging.
	 */
	public boolean isOperationPermited(String owner) {
		return true;
	}

}
