/*
 * Runs the shared-document screen of a conference: a page thumbnail list, a whiteboard surface
 * drawn over the current page, and toolbar buttons that appear or hide depending on whether the
 * local user is the main speaker. An inner handler receives file-share and media socket actions,
 * updates the speaker, page index and file list, and moves to the UI thread to enter a file,
 * switch pages, rotate the background or hide the screen. Local page turns go through selectItem,
 * which records the index, refreshes the thumbnails and label, and then calls selectPage to rebind
 * the whiteboard to that page; sendPageChange then sends the index out. The speeker field is the
 * shared state behind both the permission checks and the toolbar layout.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.selnolix.media.ws.HandlerMessage;
import com.selnolix.media.ws.MessageHandler;
import com.selnolix.media.ws.fileshare.FileShareMessageReceiver;
import com.selnolix.media.ws.fileshare.data.FileShareData;
import com.selnolix.media.ws.fileshare.data.FileShareListData;
import com.selnolix.media.ws.media.MediaMessageReceiverManager;
import com.selnolix.media.ws.whiteboard.WhiteboardMessageSender;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.tvapp.R;
import com.selnolix.whiteboard.ErrorToast;
import com.selnolix.whiteboard.FSurfaceViewWhiteboard;
import com.selnolix.whiteboard.dialog.MessageDialog;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.remote.WhiteboardMessageHandler;
import com.selnolix.whiteboard.view.BitmapBorderImageView;
import com.selnolix.whiteboard.view.PhotoPreviewLayout;
import com.selnolix.whiteboard.view.drawable.FBackgroundBitmapDrawable;

import java.util.Map;

/**
 * Owns the views of one shared-document panel and keeps them in step with socket messages from
 * other participants.
 */
public class FileShareController {

	private static final String TAG = "FileShareController";
	private Activity activity;
	
	private Button buttonLeft;
	private Button buttonRight;
	
	private FileSharePageItemAdapter fileSharePageItemAdapter;
	private ListView filePageListView;
	/**
	 * Zero-based index of the shown page. It is written by selectItem and by the message handler,
	 * and the adapter reads it to draw the selected thumbnail border.
	 */
	private int selectedPosition;
	
	private View contentView;
	private TextView textViewPageNo;
	
	/**
	 * uuId of the current main speaker, where the empty string means none. Permission and toolbar
	 * checks compare it with the local userInfo.uuId.
	 */
	private String speeker = "";
	
	private FileShareMessageReceiver fileShareMessageReceiver;
	private View viewFileShareControl;
	private WhiteboardMessageSender whiteboardMessageSender;
	private Button buttonDrawPath;
	private Button buttonErasure;
	private Button buttonSelect;
	private Button buttonRotate;
	
	private ChooseColorStrokeController fileShareChooseStrokeColorController;
	private Button buttonMainSpeaker;
	private Button buttonStopSpeak;
	private ChooseErasureController chooseErasureController;
	
	private FSurfaceViewWhiteboard surfaceViewWhiteboard;
	private MediaMessageReceiverManager mediaMessageReceiverManager;
	/**
	 * File list last delivered by onInitFileShare or onFileShareReset. While it is null,
	 * onStartSpeaking changes nothing.
	 */
	private FileShareListData shareFileData;
	/**
	 * File whose pages are currently loaded. When another file is entered, this one's pages are
	 * cleared first.
	 */
	private FileShareData selectedFileShareData;
	/**
	 * The single whiteboard handler registered for the current file's page manager. It is replaced
	 * each time a file is entered.
	 */
	private WhiteboardMessageHandler whiteboardMessageHandler;
	/**
	 * The entered file. Only its owner is passed to isOperationPermited, and that method decides
	 * from speeker and userInfo alone.
	 */
	private FileShareData selectedShareFileInfo;
	/**
	 * One listener shared by the draw, select, erase and rotate buttons; it tells them apart by
	 * view id.
	 */
	private OnGraphicButtonClick onGraphicButtonClick = new OnGraphicButtonClick();
	
	/**
	 * Looks up all views, attaches the listeners and registers one message handler with both
	 * receivers. The two popup controllers are created last; the listeners that use them only run
	 * on later touches.
	 */
	public FileShareController(Activity activity) {
		super();
		this.activity = activity;
		viewFileShareControl = contentView.findViewById(R.id.view_filesharecontrol);
		contentView.setEnabled(true);
		textViewPageNo = (TextView) contentView.findViewById(R.id.textview_pageno);
		PhotoPreviewLayout layoutSharefilecontent = (PhotoPreviewLayout) contentView.findViewById(R.id.layout_sharefilecontent);
		surfaceViewWhiteboard = layoutSharefilecontent.getSurfaceViewWhiteboard();
		
		// Consumes every touch on the container so that views behind the panel never receive it.
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//吃掉该容器的触摸事件
				return true;
			}
		});
		
		buttonLeft = (Button) contentView.findViewById(R.id.button_left);
		buttonLeft.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The owner is null when no file has been entered yet. A denied user gets a toast
				// and the page does not change.
				if(isOperationPermited(selectedShareFileInfo != null ? selectedShareFileInfo.owner : null) == false) {
					ErrorToast.showError("您没有翻页的操作权限", activity);
					return;
				}
				// Steps back only from index 1 or higher. For example, from index 3 it selects 2
				// and then sends 2, because sendPageChange reads selectedPosition after selectItem
				// has updated it.
				if(selectedPosition != 0 && fileSharePageItemAdapter.getCount() > 0) {
					selectItem(selectedPosition - 1, true);
					sendPageChange(selectedPosition);
				}
			}
		});
		
		buttonRight = (Button) contentView.findViewById(R.id.button_right);
		buttonRight.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isOperationPermited(selectedShareFileInfo != null ? selectedShareFileInfo.owner : null) == false) {
					ErrorToast.showError("您没有翻页的操作权限", activity);
					return;
				}
				// Moves forward only while a next page exists. With 5 pages at index 4, 4 + 1 < 5
				// is false, so nothing happens.
				if(fileSharePageItemAdapter.getCount() > 0 && selectedPosition + 1 < fileSharePageItemAdapter.getCount()) {
					selectItem(selectedPosition + 1, true);
					sendPageChange(selectedPosition);
				}
			}
		});
		
		fileSharePageItemAdapter = new FileSharePageItemAdapter();
		filePageListView = (ListView) contentView.findViewById(R.id.listview_filepage);
		filePageListView.setAdapter(fileSharePageItemAdapter);
		
		//item的被点击事件
		filePageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(isOperationPermited(selectedShareFileInfo.owner) == false) {
					ErrorToast.showError("您没有翻页的操作权限", activity);
					return;
				}
				
				// If the tapped page is already selected, selectItem returns at once, but the page
				// change below is still sent.
				selectItem(position, true);
				
				sendPageChange(position);
			}
		});
		
		// The same handler instance is registered with both the file-share receiver and the media
		// receiver manager, so it can handle actions arriving from either one.
		FileShareMessageHandler fileShareMessageHandler = new FileShareMessageHandler();
		fileShareMessageReceiver = GlobalDatas.getInstance().conference.wsProxy.getFileShareMessageReceiver();
		fileShareMessageReceiver.addMessageHandler(fileShareMessageHandler);
		
		mediaMessageReceiverManager = GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
		mediaMessageReceiverManager.addMessageHandler(fileShareMessageHandler);
		
		// The sender is built on the file-share receiver. selectPage later attaches it as the
		// action listener of whichever page is selected.
		whiteboardMessageSender = new WhiteboardMessageSender(fileShareMessageReceiver);
		
		buttonDrawPath = (Button) contentView.findViewById(R.id.button_filesharedrawpath);
		buttonErasure = (Button) contentView.findViewById(R.id.button_fileshareerasure);
		buttonSelect = (Button) contentView.findViewById(R.id.button_fileshareselect);
		buttonRotate = (Button) contentView.findViewById(R.id.button_filerotate);
		
		buttonDrawPath.setOnClickListener(onGraphicButtonClick);
		buttonErasure.setOnClickListener(onGraphicButtonClick);
		buttonSelect.setOnClickListener(onGraphicButtonClick);
		buttonRotate.setOnClickListener(onGraphicButtonClick);
		
		buttonMainSpeaker = (Button) contentView.findViewById(R.id.button_requestspeeker);
		buttonStopSpeak = (Button) contentView.findViewById(R.id.button_stopspeak);
		
		buttonStopSpeak.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The request is sent only from the dialog's confirm listener; closing the dialog
				// any other way sends nothing.
				MessageDialog messageDialog = new MessageDialog(activity);
				messageDialog.setMessage("是否退出停止讲解该资料？");
				messageDialog.show();
				
				messageDialog.setOnSureExitClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager().requestChangeBoard(10, 2);
					}
				});
			}
		});
		
		buttonMainSpeaker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Asks for confirmation first. The reply is handled by the toSpeaker_resp branch
				// of the message handler.
				MessageDialog messageDialog = new MessageDialog(activity);
				messageDialog.setMessage("是否申请为该资料的主讲？");
				messageDialog.show();
				
				messageDialog.setOnSureExitClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						fileShareMessageReceiver.requestMainSpeak();
					}
				});
			}
		});
		
		// Any touch on the whiteboard closes an open stroke or eraser popup. Returning false lets
		// the surface still process the touch itself.
		surfaceViewWhiteboard.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(chooseErasureController.isShowing()) {
					chooseErasureController.hide();
				}
				if(fileShareChooseStrokeColorController.isShowing()) {
					fileShareChooseStrokeColorController.hide();
				}
				return false;
			}
		});
		
		// Sets the starting toolbar. Speaker mode is used if the receiver holds a non-empty admin
		// token or the local user is already the speaker.
		if(checkStopSpeakButtonExist()) {
			change2MainSpeeker(true);
		} else {
			change2MainSpeeker(false);
		}
		
		fileShareChooseStrokeColorController = new ChooseColorStrokeController(activity);
		fileShareChooseStrokeColorController.setWhiteboardView(surfaceViewWhiteboard);
		
		chooseErasureController = new ChooseErasureController(activity);
		chooseErasureController.setWhiteboard(surfaceViewWhiteboard);
	}

	/**
	 * True when a non-empty admin token is present, or when the local user's uuId matches speeker;
	 * otherwise false.
	 */
	private boolean checkStopSpeakButtonExist() {
		if(fileShareMessageReceiver.getAdminToken() != null && !fileShareMessageReceiver.getAdminToken().equals("")) {
			return true;
		}
		if(GlobalDatas.getInstance().userInfo != null && speeker != null && speeker.equals(GlobalDatas.getInstance().userInfo.uuId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 选中某页
	 * @param selectedIndex
	 * @param updatePage
	 */
	public void selectItem(int selectedIndex, boolean updatePage) {
		// Reselecting the current index does nothing: there is no refresh and no selectPage.
		// Because selectedPosition starts at 0, selecting 0 first time is also skipped.
		if(selectedPosition == selectedIndex) {
			return;
		}
		
		selectedPosition = selectedIndex;
		
		// Writes the index into the receiver's list data so that later readers of pageno see the
		// current page.
		fileShareMessageReceiver.getFileShareListData().pageno = selectedPosition;
		
		//更新数据源
		fileSharePageItemAdapter.notifyDataSetChanged();
		
		if(fileSharePageItemAdapter.getCount() > 0) {
			// The label shows a one-based page number. For example, index 2 of 7 pages displays 3
			// /7.
			textViewPageNo.setText("当前页面 " + (selectedPosition + 1) + " /" + fileSharePageItemAdapter.getCount());
		}
		
		// With updatePage false, only the list and the label change; the whiteboard keeps its
		// current page.
		if(updatePage) {
			selectPage();
		}
		
	}
	
	/**
	 * Refreshes the stroke popup before the panel becomes visible.
	 */
	public void show() {
		fileShareChooseStrokeColorController.update();
		contentView.setVisibility(View.VISIBLE);
	}
	public void hide() {
		// Clearing the speaker makes permission checks fail, unless userInfo is missing, until a
		// new speaker is set.
		speeker = ""; //重置一下主讲账号
		contentView.setVisibility(View.INVISIBLE);
		fileShareChooseStrokeColorController.hide();
		chooseErasureController.hide();
		surfaceViewWhiteboard.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Returns true whenever userInfo is missing. Otherwise it returns true only when the local
	 * user is the current speaker.
	 */
	public boolean isOperationPermited(String owner) {
		if(GlobalDatas.getInstance().userInfo == null) {
			//拿不到userInfo，所以功能都放开
			return true;
		}
		return (speeker != null && speeker.equals(GlobalDatas.getInstance().userInfo.uuId));
	}
	
	/**
	 * 进入某个共享资料
	 * @param shareFileInfo
	 */
	private void enterShareFileMode(FileShareData shareFileInfo) {
		selectedShareFileInfo = shareFileInfo;
		// selectedPosition must already be set by the caller, because both this line and
		// selectPage use it.
		fileShareMessageReceiver.getFileShareListData().pageno = selectedPosition;
		fileShareMessageReceiver.getFileShareListData().current = shareFileInfo.id;
		
		
		fileSharePageItemAdapter.setShareFileInfo(shareFileInfo);
		
		if(contentView.getVisibility() != View.VISIBLE) {
			contentView.setVisibility(View.VISIBLE);
		}
		if(fileSharePageItemAdapter.getCount() > 0) {
			textViewPageNo.setText("当前页面 " + (selectedPosition + 1) + "/" + fileSharePageItemAdapter.getCount());
		}
		
		// Returns the thumbnail list to the top for the new file.
		filePageListView.scrollTo(0, 0);
		
		if(selectedFileShareData != null) {
			selectedFileShareData.clearPages();
		}
		selectedFileShareData = shareFileInfo;
		selectedFileShareData.loadedPages();
		
		// Removing the old handler keeps drawing messages from reaching a page manager that is no
		// longer shown.
		if(whiteboardMessageHandler != null) {
			//移除原白板事件监听
			fileShareMessageReceiver.removeMessageHandler(whiteboardMessageHandler);
		}
		whiteboardMessageHandler = new WhiteboardMessageHandler(selectedFileShareData.pageManager, whiteboardMessageSender, surfaceViewWhiteboard);
		fileShareMessageReceiver.addMessageHandler(whiteboardMessageHandler);
		
		surfaceViewWhiteboard.setVisibility(View.VISIBLE);
		surfaceViewWhiteboard.setPageManager(selectedFileShareData.pageManager);
		//选中page，同步页面选中状态。
		selectPage();
	}
	
	/**
	 * Selects selectedPosition in the page manager and moves the sender's action listener from the
	 * old page to the new one, so that only actions on the shown page are sent out.
	 */
	private void selectPage() {
		FPage selectedPage = selectedFileShareData.pageManager.getSelectedPage();
		if(selectedPage !=null) {
			selectedPage.getActionManager().removeActionStateChangeListener(whiteboardMessageSender);
		}
		selectedFileShareData.pageManager.selectPage(selectedPosition, true);
		selectedPage = selectedFileShareData.pageManager.getSelectedPage();
		if(selectedPage !=null) {
			selectedPage.getActionManager().addActionStateChangeListener(whiteboardMessageSender);
		}
		
		//配置该页的手势
		selectedPage.getGestureDispacher().getGesture(0).getChildGesture(1).setEnable(false);
		selectedPage.getGestureDispacher().getGesture(3).getChildGesture(0).setEnable(false);
		selectedPage.getGestureDispacher().getGesture(4).setEnable(true);
		selectedPage.getGestureDispacher().getGesture(4).setActive(true);
		//重置DrawSize
		selectedFileShareData.pageManager.getSelectedPage().getBitmapDrawable().setSize(surfaceViewWhiteboard.getWidth(),surfaceViewWhiteboard.getHeight());
		
		//改变surfaceViewWhiteboard
		surfaceViewWhiteboard.setPage(selectedFileShareData.pageManager.getSelectedPage());
		//总是在变页后，操作状态将被重置
		if(chooseErasureController.isShowing()) {
			chooseErasureController.hide();
		}
		if(fileShareChooseStrokeColorController.isShowing()) {
			fileShareChooseStrokeColorController.hide();
		}
		buttonErasure.setBackgroundResource(R.drawable.button_clear_selector);
		buttonSelect.setBackgroundResource(R.drawable.button_choose_selector);
		buttonDrawPath.setBackgroundResource(R.drawable.button_drawpath_pressed);
		change2MainSpeeker(checkIsMainSpeeker());
	}
	
	/**
	 * Uses the same rule as isOperationPermited: true when userInfo is missing, otherwise true
	 * only for the current speaker.
	 */
	private boolean checkIsMainSpeeker() {
		if(GlobalDatas.getInstance().userInfo == null) {
			//拿不到userInfo，所以功能都放开
			return true;
		}
		return (speeker != null && speeker.equals(GlobalDatas.getInstance().userInfo.uuId));
	}
	
	/**
	 * A speaker gets touch state 0, the drawing button look and all tools. Anyone else gets touch
	 * state 4 (only when a page is bound) and sees only the request-speaker button.
	 */
	private void change2MainSpeeker(boolean isMainSpeeker) {
		if(isMainSpeeker) {
			if(surfaceViewWhiteboard != null) {
				surfaceViewWhiteboard.setTouch2ActionState(0);
				buttonDrawPath.setBackgroundResource(R.drawable.button_drawpath_pressed);
				buttonErasure.setBackgroundResource(R.drawable.button_clear_selector);
				buttonSelect.setBackgroundResource(R.drawable.button_choose_selector);
			}
			
			buttonMainSpeaker.setVisibility(View.GONE);
			buttonStopSpeak.setVisibility(View.VISIBLE);
			buttonErasure.setVisibility(View.VISIBLE);
			buttonSelect.setVisibility(View.VISIBLE);
			buttonDrawPath.setVisibility(View.VISIBLE);
			buttonLeft.setVisibility(View.VISIBLE);
			buttonRight.setVisibility(View.VISIBLE);
			buttonRotate.setVisibility(View.VISIBLE);
		} else {
			if(surfaceViewWhiteboard != null && surfaceViewWhiteboard.getPage() != null) {
				surfaceViewWhiteboard.setTouch2ActionState(4);
			}
			
			buttonMainSpeaker.setVisibility(View.VISIBLE);
			buttonStopSpeak.setVisibility(View.GONE);
			
			buttonErasure.setVisibility(View.GONE);
			buttonSelect.setVisibility(View.GONE);
			buttonDrawPath.setVisibility(View.GONE);
			buttonLeft.setVisibility(View.GONE);
			buttonRight.setVisibility(View.GONE);
			buttonRotate.setVisibility(View.GONE);
		}
	}

	/**
	 * 负责处理FileShare模块的消息
	 *
	 */
	private class FileShareMessageHandler extends MessageHandler {
		
		/**
		 * Set from the board value 10 by onJoinHub and onFileShareReset. It decides whether init
		 * and reset automatically enter the current file.
		 */
		private boolean isNeed2EnterFileShare = false;
		
		public FileShareMessageHandler() {
			handleredAction.add("onInitFileShare");		//初始化文件共享列表
			handleredAction.add("onSubmitFile");
			
			handleredAction.add("onStartSpeaking");		//有人开始讲解
			handleredAction.add("onStopSpeaking");		//停止讲解
			
			handleredAction.add("toSpeaker");			//有人申请主讲，出现弹框
			handleredAction.add("toSpeaker_resp");		//申请主讲的回复
			
			handleredAction.add("onSwitchPage");		//同步当前页面
			handleredAction.add("onJoinHub");			//板块初始化，获取当前板块
			handleredAction.add("onBgRotate");			//旋转背景
			
			handleredAction.add("onFileShareReset");
			
			handleredAction.add("onIwbLocked");			//收到锁定白板消息
			handleredAction.add("onIwbUnLocked");		//收到解锁白板消息
		}
		
		@Override
		public boolean handlerMessage(final HandlerMessage message) {
			// The speaker and page are set on the receiving thread before the UI hop. A missing
			// pageno gives 0. If the file id is not found, speeker and selectedPosition have still
			// changed.
			if(message.action.equals("onStartSpeaking")) {
				if(shareFileData != null) {
					Map data = (Map)message.data;
					speeker = (String)data.get("speaker");
					
					if(data.containsKey("pageno")) {
						selectedPosition = (Integer)data.get("pageno");
					} else {
						selectedPosition = 0;
					}
					
					
					final FileShareData info = shareFileData.loadShareFileById((String)data.get("id"));
					
					if(info != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// selectedPosition was set before this call, so enterShareFileMode
								// opens the file directly on that page.
								enterShareFileMode(info);
								change2MainSpeeker(checkIsMainSpeeker());
							}
						});
					}
				}
				
			} else if(message.action.equals("onStopSpeaking")) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hide();
					}
				});
				
			} else if(message.action.equals("onInitFileShare")) {
				// Enters the current file only when its id is non-empty and onJoinHub has flagged
				// board 10.
				shareFileData = (FileShareListData) message.data;
				if(	shareFileData.current != null && shareFileData.current.equals("") == false && isNeed2EnterFileShare == true) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A negative pageno is clamped to 0 before the file is entered. The
							// later selectItem call returns early when the value matches.
							selectedPosition = shareFileData.pageno;
							if(selectedPosition < 0) {
								selectedPosition = 0;
							}
							FileShareData info = shareFileData.loadShareFileById(shareFileData.current);
							if(info == null) {
								return;
							}
							enterShareFileMode(info);
							
							selectItem(shareFileData.pageno, true);
							
							// After an initial sync the toolbar is always put into viewer mode.
							change2MainSpeeker(false);
						}
					});
				}
			} else if(message.action.equals("onSubmitFile")) {
				
			} else if(message.action.equals("toSpeaker")) {
				//该消息是弹框操作
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Builds a dialog that names the requester. Accepting clears the local
						// speaker, replies true and refreshes the toolbar; refusing replies false.
						final Map data = (Map)message.data;
						MessageDialog messageDialog = new MessageDialog(activity);
						messageDialog.setMessage(data.get("name") + "申请为主讲，是否同意？");
						
						messageDialog.setOnSureExitClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								speeker = "";
								fileShareMessageReceiver.responseSpeak(true);
								change2MainSpeeker(checkIsMainSpeeker());
							}
						});
						
						messageDialog.setOnCancelClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								fileShareMessageReceiver.responseSpeak(false);
							}
						});
						messageDialog.show();
						// The cancel label is set after show, on the dialog that is already
						// displayed.
						messageDialog.setCancelText("拒绝");
					}
				});
			} else if(message.action.equals("toSpeaker_resp")) {
				// A result of 1 makes the local user the speaker. Any other result, or a missing
				// result key, shows the rejection toast. The toolbar is refreshed in every case.
				Map data = (Map)message.data;
				if(data.containsKey("result")) {
					if((Integer)data.get("result") == 1) {
						// speeker is assigned on the receiving thread; only the toast and the
						// toolbar update run on the UI thread.
						speeker = GlobalDatas.getInstance().userInfo.uuId;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ErrorToast.showError("您已成为主讲", activity);
								change2MainSpeeker(checkIsMainSpeeker());
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ErrorToast.showError("您申请主讲被拒绝", activity);
								change2MainSpeeker(checkIsMainSpeeker());
							}
						});
					}
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ErrorToast.showError("您申请主讲被拒绝", activity);
							change2MainSpeeker(checkIsMainSpeeker());
						}
					});
				}
				
				
			} else if(message.action.equals("onSwitchPage")) {
				// Follows a remote page switch by index through selectItem, which does not call
				// sendPageChange, so nothing is sent back.
				final PageData pageData = (PageData)message.data;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						selectItem(pageData.p, true);
					}
				});
				
			} else if(message.action.equals("onJoinHub")) {
				Map data = (Map) message.data;
				// The board value 10 is the same one checked in onFileShareReset.
				if((Integer)data.get("currentBoard") == 10) {
					isNeed2EnterFileShare = true;
				} else {
					isNeed2EnterFileShare = false;
				}
				
			} else if(message.action.equals("onBgRotate")) {
                // Applies a remote rotation to the shown page's background only; it sends no
                // message of its own.
                Map data = (Map) message.data;
                final int rotation = (Integer) data.get("rotation");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(surfaceViewWhiteboard != null && surfaceViewWhiteboard.getPage() != null) {
                            surfaceViewWhiteboard.getPage().getBitmapDrawable().setRotate(rotation);
                        }
                    }
                });

            } else if(message.action.equals("onFileShareReset")) {
                // Works out the auto-enter flag from the manager's current board and resets the
                // page to 0 before reading the new list.
                MediaMessageReceiverManager mediaMessageReceiverManager = GlobalDatas.getInstance().conference.wsProxy.getMediaMessageReceiverManager();
                if(mediaMessageReceiverManager.getCurrentBoard() == 10) {
                	isNeed2EnterFileShare = true;
                } else {
                	isNeed2EnterFileShare = false;
                }
                
                shareFileData = fileShareMessageReceiver.getFileShareListData();
                selectedPosition = 0;
				
				shareFileData = (FileShareListData) message.data;
				// The list is entered on the same conditions as onInitFileShare.
				if(shareFileData.current != null && shareFileData.current.equals("") == false && isNeed2EnterFileShare == true) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							enterShareFileMode(shareFileData.loadShareFileById(shareFileData.current));
							
							selectItem(shareFileData.pageno, true);
							
							// Holding a non-empty admin token switches to speaker mode and makes
							// the local user the speaker.
							if(mediaMessageReceiverManager.getAdminToken() != null && mediaMessageReceiverManager.getAdminToken().equals("") == false) {
								change2MainSpeeker(true);
								if(GlobalDatas.getInstance().userInfo != null) {
									speeker = GlobalDatas.getInstance().userInfo.uuId;
								}
							}
						}
					});
				}
			
			} else if(message.action.equals("onIwbLocked")) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onIwbLocked();
					}
				});
				
			} else if(message.action.equals("onIwbUnLocked")) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onIwbUnLocked();
					}
				});
			}
			
			// Every action, whether handled above or not, is also passed to the base handler, and
			// its result is returned.
			return super.handlerMessage(message);
		}
		
		
		
	}
	
	private void onIwbLocked() {
		
	}
	
	private void onIwbUnLocked() {
		
	}

	/**
	 * Sends the page index through the whiteboard sender. Local selection is done separately by
	 * selectItem.
	 */
	public void sendPageChange(int position) {
		whiteboardMessageSender.requestSwitchPage(position);
	}

	/**
	 * Supplies one thumbnail row for each icons entry of the file set with setShareFileInfo.
	 */
	private class FileSharePageItemAdapter extends BaseAdapter {

		private FileShareData shareFileInfo;
		
		public void setShareFileInfo(FileShareData shareFileInfo) {
			this.shareFileInfo = shareFileInfo;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Returns 0 when there is no file or no icon list. The arrow buttons and the page
			// label check this count before acting.
			if(shareFileInfo == null) {
				return 0;
			}
			if(shareFileInfo.icons == null) {
				return 0;
			}
			return shareFileInfo.icons.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no items and no ids; the click listener works only with the row position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			
			// Reuses a recycled row when one is given and inflates a new one otherwise.
			if(convertView != null) {
				itemView = convertView;
			} else {
				itemView = activity.getLayoutInflater().inflate(R.layout.item_sharefilepage, null);
			}
			
			BitmapBorderImageView imageViewSharePage = (BitmapBorderImageView) itemView.findViewById(R.id.imageview_filesharepage);
			
			String icon = shareFileInfo.icons.get(position);
			
			// Only the row at selectedPosition gets the border. selectItem calls
			// notifyDataSetChanged so the rows are redrawn when the index moves.
			if(position == selectedPosition) {
				imageViewSharePage.setBorderSelected(true);
			} else {
				imageViewSharePage.setBorderSelected(false);
			}
			
			TextView textViewImageNo = (TextView) itemView.findViewById(R.id.textview_imageno);
			textViewImageNo.setText("" + (position + 1));
			// The image address is the file's http prefix joined directly with the icon string.
			String http = shareFileInfo.http + icon;
			RequestManager manger = Glide.with(Glide.get(null).getContext());
			manger.load(http) 
        		  .into(imageViewSharePage);
			
			return itemView;
		}
	}
	
	/**
	 * Switches the whiteboard tool and button looks by view id: draw sets state 0, select sets 3,
	 * erase sets 1, and rotate turns the page background.
	 */
	private class OnGraphicButtonClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The draw button toggles the stroke popup on each press and always closes the eraser
			// popup.
			if(id == R.id.button_filesharedrawpath) {
				buttonDrawPath.setBackgroundResource(R.drawable.button_drawpath_pressed);
				buttonErasure.setBackgroundResource(R.drawable.button_clear_selector);
				buttonSelect.setBackgroundResource(R.drawable.button_choose_selector);
				
				if(chooseErasureController.isShowing()) {
					chooseErasureController.hide();
				}
				
				if(fileShareChooseStrokeColorController.isShowing()) {
					fileShareChooseStrokeColorController.hide();
				} else {
					fileShareChooseStrokeColorController.show(buttonDrawPath);
				}
				
				surfaceViewWhiteboard.setTouch2ActionState(0);
			} else if(v.getId() == R.id.button_fileshareselect) {//移动图片
				buttonSelect.setBackgroundResource(R.drawable.button_choose_pressed);
				buttonDrawPath.setBackgroundResource(R.drawable.button_drawpath_selector);
				buttonErasure.setBackgroundResource(R.drawable.button_clear_selector);
				
				if(chooseErasureController.isShowing()) {
					chooseErasureController.hide();
				}
				if(fileShareChooseStrokeColorController.isShowing()) {
					fileShareChooseStrokeColorController.hide();
				}
				surfaceViewWhiteboard.setTouch2ActionState(3);
				
			} else if(v.getId() == R.id.button_fileshareerasure) {
				buttonSelect.setBackgroundResource(R.drawable.button_choose_selector);
				buttonDrawPath.setBackgroundResource(R.drawable.button_drawpath_selector);
				buttonErasure.setBackgroundResource(R.drawable.button_clear_pressed);
				
				// The erase button toggles the eraser popup and always closes the stroke popup.
				if(chooseErasureController.isShowing()) {
					chooseErasureController.hide();
				} else {
					chooseErasureController.show(buttonErasure);
				}
				fileShareChooseStrokeColorController.hide();
				surfaceViewWhiteboard.setTouch2ActionState(1);
			} else if(v.getId() == R.id.button_filerotate) {
				if(surfaceViewWhiteboard == null) {
					return;
				}
				FPage page = surfaceViewWhiteboard.getPage();
				if(page == null) {
					return;
				}
				FBackgroundBitmapDrawable bitmapDrawable = page.getBitmapDrawable();
				if(bitmapDrawable == null) {
					return;
				}
				// Cycles 0 to 90 to 180 to 270 and back to 0; for example, 270 becomes 0. Any
				// other value is set and sent back unchanged.
				int rotate = bitmapDrawable.getRotate();
				if(rotate == 0) {
					rotate = 90;
				} else if(rotate == 90) {
					rotate = 180;
				} else if(rotate == 180) {
					rotate = 270;
				} else if(rotate == 270) {
					rotate = 0;
				}
				bitmapDrawable.setRotate(rotate);
				fileShareMessageReceiver.requestPageBgRotate(page.getIndex(), rotate);
			}
		}
	}
}
