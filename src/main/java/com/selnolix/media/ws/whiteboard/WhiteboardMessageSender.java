/*
 * Turns local whiteboard events into WSMessage objects and hands each one to the receiver's
 * sendWhiteBoardMessage. Action callbacks first check the connection. They then convert the
 * FAction into ActionData on the calling thread and queue it. A worker submitted to ExcutorPool
 * drains the queue in batches, and sendActionData picks the message action name for each item.
 * Page requests and page selection build their message directly and send it on the caller's
 * thread. The constructor starts the worker and release stops it. Most bodies come from
 * serializing a data object with fastjson and parsing it back into a map.
 */
package com.selnolix.media.ws.whiteboard;

import com.alibaba.fastjson.JSON;
import com.selnolix.media.ws.WSMessage;
import com.selnolix.media.ws.whiteboard.data.PageData;
import com.selnolix.media.ws.whiteboard.data.action.ActionClearSelectData;
import com.selnolix.media.ws.whiteboard.data.action.ActionData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDeleteData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDrawPathData;
import com.selnolix.media.ws.whiteboard.data.action.ActionDrawPicData;
import com.selnolix.media.ws.whiteboard.data.action.ActionLineErasureData;
import com.selnolix.media.ws.whiteboard.data.action.ActionRectErasureData;
import com.selnolix.media.ws.whiteboard.data.action.ActionSelectData;
import com.selnolix.media.ws.whiteboard.data.action.ActionTransformAllData;
import com.selnolix.media.ws.whiteboard.data.action.ActionTransformData;
import com.selnolix.media.ws.whiteboard.dataparaser.action.ActionDataParaser;
import com.selnolix.media.ws.whiteboard.dataparaser.action.ActionDataParaserProxy;
import com.selnolix.whiteboard.action.FAction;
import com.selnolix.whiteboard.action.FActionSelect;
import com.selnolix.whiteboard.action.FActionState;
import com.selnolix.whiteboard.action.FActionStateChangeListener;
import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.remote.GlobalDatas;
import com.selnolix.whiteboard.utils.ExcutorPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhiteboardMessageSender implements FActionStateChangeListener, FPageManager.FPageStateListener {

    private static final String TAG = "WhiteboardMessageSender";

    /**
     * Single outlet for every message, whether it comes from the worker thread or from a caller's
     * thread.
     */
    private WhiteboardMessageReceiver receiver;

    private ActionDataSendRunnable actionDataSendRunnable;

    /**
     * Converts an FAction into its ActionData form. A null result is dropped later by
     * addActionData.
     */
    private ActionDataParaser actionDataParaser;

    public WhiteboardMessageSender(WhiteboardMessageReceiver whiteboardMessageReceiver) {
        actionDataParaser = new ActionDataParaserProxy();
        receiver = whiteboardMessageReceiver;

        actionDataSendRunnable = new ActionDataSendRunnable();
        // Nothing else drains the queue, so action data queued before this call is sent only once
        // the worker runs.
        actionDataSendRunnable.start();
    }

    /**
     * Ends the sending worker. Actions handed on afterwards are not sent.
     */
    public void release() {
        actionDataSendRunnable.stop();
    }

    @Override
    public void onActionStart(FAction action, Object data) {
        // With no proxy or no connection the event is dropped, not kept for later. The same check
        // opens every action callback except the two remote ones.
        if (GlobalDatas.getInstance().conference.wsProxy == null
                || GlobalDatas.getInstance().conference.wsProxy.isConnect() == false) {
            return;
        }

        // Only actions not flagged remote are sent on start and on doing.
        if (action.isRemoteAction()) {
            return;
        }

        ActionData actionData = actionDataParaser.parase(action);

        actionDataSendRunnable.addActionData(actionData);
    }

    @Override
    public void onActionFinish(FAction action, Object data) {
        if (GlobalDatas.getInstance().conference.wsProxy == null
                || GlobalDatas.getInstance().conference.wsProxy.isConnect() == false) {
            return;
        }

        // On finish, a remote action is still sent when it is an FActionSelect. Every other remote
        // action is skipped.
        if (action.isRemoteAction() && (action instanceof FActionSelect)==false) {
            return;
        }

        // An action that finishes in the invalidated state produces no message.
        if (action.getState() == FActionState.FSTATE_INVALIDATE) {
            return;
        }

        ActionData actionData = actionDataParaser.parase(action);

        actionDataSendRunnable.addActionData(actionData);
    }

    @Override
    public void onActionDoing(FAction action, Object data) {
        if (GlobalDatas.getInstance().conference.wsProxy == null
                || GlobalDatas.getInstance().conference.wsProxy.isConnect() == false) {
            return;
        }

        if (action.isRemoteAction()) {
            return;
        }

        ActionData actionData = actionDataParaser.parase(action);

        actionDataSendRunnable.addActionData(actionData);
    }

    @Override
    public void onActionUnDo(FAction action, Object data) {
        if (GlobalDatas.getInstance().conference.wsProxy == null
                || GlobalDatas.getInstance().conference.wsProxy.isConnect() == false) {
            return;
        }
        // Undo and redo are not filtered by isRemoteAction, so any undo or redo made while
        // connected is queued.
        ActionData actionData = actionDataParaser.parase(action);

        actionDataSendRunnable.addActionData(actionData);
    }

    @Override
    public void onActionRedo(FAction action, Object data) {
        if (GlobalDatas.getInstance().conference.wsProxy == null
                || GlobalDatas.getInstance().conference.wsProxy.isConnect() == false) {
            return;
        }
        ActionData actionData = actionDataParaser.parase(action);

        actionDataSendRunnable.addActionData(actionData);
    }

    @Override
    public void onActionRemoteUndo(FAction action, Object data) {

    }

    @Override
    public void onActionRemoteRedo(FAction action, Object data) {

    }

    @Override
    public void onNewPage(FPage page, boolean isRemoteAction) {
        if (isRemoteAction) {
            return;
        }
    }

    @Override
    public void onPageSelected(FPage currentPage, boolean isRemoteAction) {
        if (isRemoteAction) {
            return;
        }

        PageData pageData = new PageData();
        pageData.p = currentPage.getIndex();
        // The serialize-then-parse round trip gives a mutable map of PageData's public fields.
        // Here p holds the page index and the other fields keep their constructor defaults.
        Map<String, Object> map = (Map) JSON.parse(JSON.toJSONString(pageData));

        WSMessage message = new WSMessage();
        message.action = "switchPage";
        message.body = map;

        receiver.sendWhiteBoardMessage(message);
    }

    @Override
    public void onPageDelete(FPage delPage, boolean isRemoteAction) {

    }

    /**
     * Runs on the worker thread. A null item or a type matching no branch sends nothing.
     */
    private void sendActionData(ActionData actionData) {
        if (actionData == null) {
            return;
        }
        final Map<String, Object> map = (Map) JSON.parse(JSON.toJSONString(actionData));

        WSMessage message = new WSMessage();
        // The s value is tested before the type. For example, an ActionDrawPathData with s equal
        // to 3 goes out as "undo", not "draw".
        if (actionData.s == 3) {

            message.action = "undo";

            message.body = map;
            receiver.sendWhiteBoardMessage(message);
        } else if (actionData.s == 4) {
            message.action = "redo";
            message.body = map;
            receiver.sendWhiteBoardMessage(message);
        } else if (actionData instanceof ActionDrawPathData) {
            message.action = "draw";
            message.body = map;
            receiver.sendWhiteBoardMessage(message);
        } else if (actionData instanceof ActionSelectData) {
            message.action = "select";
            message.body = map;
            receiver.sendWhiteBoardMessage(message);
        } else if (actionData instanceof ActionClearSelectData) {
            message.action = "clearSelect";
            message.body = map;
            receiver.sendWhiteBoardMessage(message);
        } else if (actionData instanceof ActionTransformData) {
            message.action = "transform";
            message.body = map;
            receiver.sendWhiteBoardMessage(message);
        } else if (actionData instanceof ActionLineErasureData) {
            // Line erasure and delete data share the "delete" action name.
            message.action = "delete";
            message.body = map;
            receiver.sendWhiteBoardMessage(message);
        } else if (actionData instanceof ActionDeleteData) {
            message.action = "delete";
            message.body = map;
            receiver.sendWhiteBoardMessage(message);
        } else if (actionData instanceof ActionTransformAllData) {
            message.action = "transformAll";
            message.body = map;
            receiver.sendWhiteBoardMessage(message);
            // after the transform, also clear the selection on that page
            if (actionData.s == 2) {
                WSMessage messageClearSelect = new WSMessage();
                ActionClearSelectData actionClearSelectData = new ActionClearSelectData();
                actionClearSelectData.p = actionData.p;
                messageClearSelect.body = (Map) JSON.parse(JSON.toJSONString(actionClearSelectData));
                messageClearSelect.action = "clearSelect";
                receiver.sendWhiteBoardMessage(messageClearSelect);
            }
        } else if (actionData instanceof ActionDrawPicData) {
            ActionDrawPicData actionDrawPicData = (ActionDrawPicData) actionData;

            message.action = "draw";
            message.body = map;
            receiver.sendWhiteBoardMessage(message);
        } else if (actionData instanceof ActionRectErasureData) {
            message.action = "rerasure";
            message.body = map;
            receiver.sendWhiteBoardMessage(message);
        }
    }

    /**
     * 发送修改背景类型消息
     *
     * @param backGroundType
     */
    public void requestChangeBG(String backGroundType, String newLineColor) {
        // The body is a plain two-key map, not a serialized PageData.
        WSMessage message = new WSMessage();
        message.action = "changeTBG";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("bgcolor", backGroundType);
        map.put("linecolor", newLineColor);
        message.body = map;
        receiver.sendWhiteBoardMessage(message);
    }

    /**
     * 发送新建页消息
     */
    public void requestNewPage() {
        // Putting "full" after parsing replaces the empty layoutType set by the PageData
        // constructor.
        PageData pageData = new PageData();
        pageData.name = "bbbb";
        pageData.graphics = new ArrayList<>();
        Map<String, Object> map = (Map) JSON.parse(JSON.toJSONString(pageData));
        map.put("directChangePage", true);

        WSMessage message = new WSMessage();
        message.action = "createPage";
        message.body = map;
        message.body.put("layoutType", "full");
        receiver.sendWhiteBoardMessage(message);
    }

    /**
     * Same as the no-argument form, except that name, bgImg and layoutType come from the caller.
     */
    public void requestNewPage(String name, String bgImg, String layoutType) {
        PageData pageData = new PageData();
        pageData.name = name;
        pageData.bgImg = bgImg;
        pageData.graphics = new ArrayList<>();
        Map<String, Object> map = (Map) JSON.parse(JSON.toJSONString(pageData));
        map.put("directChangePage", true);

        WSMessage message = new WSMessage();
        message.action = "createPage";
        message.body = map;
        message.body.put("layoutType", layoutType);
        receiver.sendWhiteBoardMessage(message);
    }

    /**
     * No layoutType is put here, so the body keeps the empty string from the PageData constructor.
     */
    public void requestNewPage(String name, String bgImg) {
        PageData pageData = new PageData();
        pageData.name = name;
        pageData.bgImg = bgImg;
        pageData.graphics = new ArrayList<>();
        Map<String, Object> map = (Map) JSON.parse(JSON.toJSONString(pageData));
        map.put("directChangePage", true);

        WSMessage message = new WSMessage();
        message.action = "createPage";
        message.body = map;
        receiver.sendWhiteBoardMessage(message);
    }

    /**
     * The isFullFil flag becomes directChangePage, and filePath is placed straight into the map
     * under bgImg.
     */
    public void requestNewPage(String filePath, boolean isFullFil) {
        PageData pageData = new PageData();
        pageData.name = "bbbb";
        pageData.graphics = new ArrayList<>();
        Map<String, Object> map = (Map) JSON.parse(JSON.toJSONString(pageData));
        map.put("directChangePage", isFullFil);
        map.put("bgImg", filePath);

        WSMessage message = new WSMessage();
        message.action = "createPage";
        message.body = map;
        receiver.sendWhiteBoardMessage(message);
    }

    /**
     * 发送删除页消息
     */
    public void requstDeletePage(int pageIndex) {
        // The body carries the page index as p, alongside PageData's other default fields.
        PageData pageData = new PageData();
        pageData.p = pageIndex;
        Map<String, Object> map = (Map) JSON.parse(JSON.toJSONString(pageData));

        WSMessage message = new WSMessage();
        message.action = "deletePage";
        message.body = map;
        receiver.sendWhiteBoardMessage(message);
    }

    /**
     * 发送切换页消息
     */
    public void requestSwitchPage(int pageIndex) {
        PageData pageData = new PageData();
        pageData.p = pageIndex;
        Map<String, Object> map = (Map) JSON.parse(JSON.toJSONString(pageData));

        WSMessage message = new WSMessage();
        message.action = "switchPage";
        message.body = map;
        receiver.sendWhiteBoardMessage(message);
    }

    /**
     * Double-buffered queue. Callers add to prepareSendData under the lock. The worker swaps the
     * two lists and sends the swapped-out batch without holding the lock.
     */
    private class ActionDataSendRunnable implements Runnable {

        private Object lockedObject = new Object();
        private List<ActionData> need2SendData = new ArrayList<>();
        private List<ActionData> prepareSendData = new ArrayList<>();

        private boolean is2Run = false;

        private long lastSendTime = 0;

        /**
         * The worker waits only while prepareSendData is empty, so a single notify when the list
         * goes from empty to non-empty is enough to wake it. A null item is ignored.
         */
        public void addActionData(ActionData actionData) {
            if (actionData == null) {
                return;
            }
            synchronized (lockedObject) {
                boolean isNeedNotify = prepareSendData.isEmpty();
                prepareSendData.add(actionData);
                if (isNeedNotify) {
                    lockedObject.notify();
                }
            }
        }

        @Override
        public void run() {
            while (is2Run) {
                try {
                    // swap the queues so new data can be collected while sending
                    synchronized (lockedObject) {
                        // After the swap, need2SendData is used only by the worker, which lets it
                        // be read and cleared outside the lock.
                        List<ActionData> t = need2SendData;
                        need2SendData = prepareSendData;
                        prepareSendData = t;
                    }
                    // Items go out in the order they were added: each batch is sent in list order
                    // and batches follow one another. Callers adding data meanwhile are not
                    // blocked.
                    for (int i = 0; i < need2SendData.size(); i++) {
                        ActionData data = need2SendData.get(i);
                        if (data != null) {
                            sendActionData(data);
                        }
                    }

                    need2SendData.clear();
                    synchronized (lockedObject) {
                        // The emptiness and is2Run checks share the lock with addActionData and
                        // stop. Data or a stop arriving during the batch is therefore seen here
                        // rather than missed while waiting.
                        if (prepareSendData.isEmpty() && is2Run) {
                            lockedObject.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the worker, so a pool shutdown can terminate it.
                    e.printStackTrace();
                    is2Run = false;
                    // Restores the interrupt status that catching InterruptedException cleared, so
                    // the pool thread still sees it.
                    Thread.currentThread().interrupt();
                }
            }
        }

        public void start() {
            // The flag is set before submitting, so the loop does not exit at once on its first
            // check.
            is2Run = true;
            ExcutorPool.submit(this);
        }

        /**
         * Also wakes a worker waiting for data, so it leaves at once; one that is sending leaves
         * after its batch.
         */
        public void stop() {
            synchronized (lockedObject) {
                is2Run = false;
                lockedObject.notify();
            }
        }
    }

    /**
     * Requires data.g to be non-empty, since only its first graphic is copied. The copy keeps p, i
     * and t, sets s to 2, and is sent as "draw".
     */
    private void sendEmptyDrawPicMessage(ActionDrawPicData data) {
        WSMessage message = new WSMessage();
        ActionDrawPicData actionDrawPicData = new ActionDrawPicData();
        actionDrawPicData.p = data.p;
        actionDrawPicData.g = new ArrayList<>();
        actionDrawPicData.g.add(data.g.get(0));
        actionDrawPicData.i = data.i;
        actionDrawPicData.s = 2;
        actionDrawPicData.t = data.t;
        Map<String, Object> map = (Map) JSON.parse(JSON.toJSONString(actionDrawPicData));
        message.action = "draw";
        message.body = map;
        receiver.sendWhiteBoardMessage(message);
    }
}
