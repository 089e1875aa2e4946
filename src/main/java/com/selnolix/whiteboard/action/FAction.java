/*
 * Base for a whiteboard page operation with an ID, type, page and numeric lifecycle state. Each
 * lifecycle method (start, doing, finish, unDo, reDo, remoteUndo, remoteRedo) sets its state code
 * and then notifies the listener, if one is set, passing itself. The subclasses here apply their
 * effect on the page first and then call these methods, so the listener sees the change already
 * made. invalidate() and release() are left to subclasses.
 */
package com.selnolix.whiteboard.action;

import com.selnolix.whiteboard.page.FPage;

/**
 * 操作
 */
public abstract class FAction {

    /**
     * Stays Long.MAX_VALUE until setCreatedTimeStamp() is called.
     */
    private long createdTimeStamp = Long.MAX_VALUE;

    protected int state = 0; //0 start 1 doing 2 finish 3 revoke 4 redo 5 invalid
    protected int index; // 在page中的ActionStack中的索引
    /**
     * Set by change2RemoteAction() and cleared by change2UnRemoteAction(); the lifecycle methods
     * here do not read it.
     */
    protected boolean isRemoteAction = false;
    public String actionId; //  action 的id
    /**
     * Fixed at construction; each subclass passes its own constant, for example 6 for clearing
     * all.
     */
    private int type;

    protected FActionStateChangeListener actionStateChangeListener = null;
    protected FPage page;

    public FAction(int type, String actionId,FPage page) {
        this.actionId = actionId;
        this.page = page;
        this.type = type;
    }

    public void setActionIndex(int index) {
        this.index = index;
    }

    public int getActionIndex() {
        return index;
    }

    public boolean isRemoteAction() {
        return isRemoteAction;
    }

    public void change2RemoteAction() {
        isRemoteAction = true;
    }

    public void change2UnRemoteAction() {
        isRemoteAction = false;
    }

    public String getId() {
        return actionId;
    }

    public long getCreatedTimeStamp() {
        return createdTimeStamp;
    }

    public void setCreatedTimeStamp(long timeStamp) {
        createdTimeStamp = timeStamp;
    }

    public void start(Object obj) {
        state = 0;
        if (actionStateChangeListener != null) {
            actionStateChangeListener.onActionStart(this, obj);
        }
    }

    public void finish(Object obj) {
        state = 2;
        if (actionStateChangeListener != null) {
            actionStateChangeListener.onActionFinish(this, obj);
        }
    }

    public void doing(Object obj) {
        state = 1;
        if (actionStateChangeListener != null) {
            actionStateChangeListener.onActionDoing(this, obj);
        }
    }

    /**
     * Undo and redo pass null to the listener, because unlike start, doing and finish they take no
     * input.
     */
    public void reDo() {
        state = 4;
        if (actionStateChangeListener != null) {
            actionStateChangeListener.onActionRedo(this, null);
        }
    }

    public void unDo() {
        state = 3;
        if (actionStateChangeListener != null) {
            actionStateChangeListener.onActionUnDo(this, null);
        }
    }

    /**
     * Shares state 3 with unDo() but calls a separate listener method, so listeners can tell a
     * remote undo from a local one.
     */
    public void remoteUndo() {
        state = 3;
        if (actionStateChangeListener != null) {
            actionStateChangeListener.onActionRemoteUndo(this, null);
        }
    }

    public void remoteRedo() {
        state = 4;
        if (actionStateChangeListener != null) {
            actionStateChangeListener.onActionRemoteRedo(this, null);
        }
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    /**
     * Writes the state without notifying the listener; subclasses use it to mark the action
     * invalid.
     */
    public void setState(int state) {
        this.state = state;
    }

    public abstract void invalidate();

    public abstract void release();

    public void setActionStateChangeListener(FActionStateChangeListener actionStateChangeListener) {
        this.actionStateChangeListener = actionStateChangeListener;
    }

    public FPage getPage() {
        return page;
    }
}
