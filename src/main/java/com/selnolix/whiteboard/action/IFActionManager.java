/*
 * Contract for a page's ordered history of actions. It adds, finds and removes actions, pushes
 * them at the end or at an index, runs undo and redo for local and remote actions, tracks the
 * index of the active action and notifies state-change listeners.
 */
package com.selnolix.whiteboard.action;

import java.util.List;

public interface IFActionManager {

    List<FAction> getActions();

    void addAction(FAction action);

    FAction removeAction(String actionId);

    /**
     * FActionTransformAll.invalidate calls this to take itself out of the history.
     */
    void removeAction(FAction action);

    /**
     * 推入action
     * 
     * @param action
     */
    void pushAction(FAction action);

    /**
     * 推入action到指定位置
     * 
     * @param action
     * @param index
     */
    void pushAction2Index(FAction action, int index);

    /**
     * 撤回上一次操作
     */
    void undoAction();

    /**
     * 重做动作
     */
    void redoAction();
    
    /**
     * 是否包含重复的action操作
     * @param dAction
     * @param interval
     */
    boolean isContainAction(int dAction,int interval);

    /**
     * 获取当前active的 action 的索引
     */
    int getCurrentActiveActionIndex();

    /**
     * 获取当前actions对应的选择对象
     */
    List<FActionSelect> getSelectActions();

    void addActionStateChangeListener(FActionStateChangeListener listener);

    void removeActionStateChangeListener(FActionStateChangeListener listener);

    FAction getAction(String id);
    
    boolean hasUndoAction();
    
    boolean hasDoingAction();
    
    boolean hasRedoAction();
    
    void releaseUndoActions();

    void remoteUndoAction();
    
    void remoteRedoAction();
    
    void setCurrentActiveAction(int index);
}
