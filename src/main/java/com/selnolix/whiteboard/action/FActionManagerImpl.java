/*
 * Keeps action history as three lists by phase: doingActionList for actions in progress,
 * doneActionList for finished ones that can be undone, and undoActionList for undone ones that can
 * be redone. Select actions are held apart and never enter history. addAction files an action by
 * its current state and registers this manager as its listener. Finish events move an action from
 * doing to done; undoAction and redoAction move the last entry between done and undo as two
 * stacks; any start event first discards the redo list. Events are then passed on to the listeners
 * registered here.
 */
package com.selnolix.whiteboard.action;

import java.util.ArrayList;
import java.util.List;

public class FActionManagerImpl implements IFActionManager, FActionStateChangeListener {

    private static final String TAG = "FActionManagerImpl";
    private int currentOperationIndex = 0;
    private List<FAction> doneActionList = new ArrayList<FAction>();
    private List<FAction> undoActionList = new ArrayList<FAction>();
    /**
     * Actions between start and finish; getAction and removeAction(String) search this list first.
     */
    private List<FAction> doingActionList = new ArrayList<FAction>();
    /**
     * Select actions, kept out of the undo and redo lists; onActionFinish drops them from here.
     */
    private List<FActionSelect> actionSelectList = new ArrayList<FActionSelect>();
    /**
     * Outside listeners; adding one that is already present is ignored.
     */
    private List<FActionStateChangeListener> actionStateChangeListeners = new ArrayList<FActionStateChangeListener>();

    @Override
    public void addAction(FAction action) {
        // A select action returns early once it is listened to, so it never enters history.
        if(action instanceof FActionSelect){
            actionSelectList.add((FActionSelect) action);
            action.setActionStateChangeListener(this);
            return;
        }
        // An action whose state matches none of the three checks below is listened to but held in
        // no list.
        if(action.getState() == FActionState.FSTATE_UNDO){
            undoActionList.add(action);
        }

        if(action.getState() == FActionState.FSTATE_START || action.getState() == FActionState.FSTATE_DOING){
            doingActionList.add(action);
        }
        if( action.getState() == FActionState.FSTATE_FINISH){
            doneActionList.add(action);
        }
        action.setActionStateChangeListener(this);
    }

    @Override
    public void removeAction(FAction action) {
        if(action instanceof FActionSelect){
            actionSelectList.remove(action);
            return;
        }

            // The list is picked by the action's state at call time, so this must be called before
            // that state changes.
            if (action.getState() == FActionState.FSTATE_START || action.getState() == FActionState.FSTATE_DOING) {
                doingActionList.remove(action);
            }

            if (action.getState() == FActionState.FSTATE_UNDO) {
                undoActionList.remove(action);
            }

            if(action.getState() == FActionState.FSTATE_FINISH){
                doneActionList.remove(action);
            }

    }

    @Override
    public FAction getAction(String id) {
        // Lists are searched doing, then undo, then done; the first id match wins.
        for(int i = 0; i < doingActionList.size();i++){
            if(doingActionList.get(i).getId().equals(id)){
                return doingActionList.get(i);
            }
        }
        for(int i = 0; i < undoActionList.size();i++){
            if(undoActionList.get(i).getId().equals(id)){
                return undoActionList.get(i);
            }
        }
        for(int i = 0; i < doneActionList.size();i++){
            if(doneActionList.get(i).getId().equals(id)){
                return doneActionList.get(i);
            }
        }
        return null;
    }

    @Override
    public FAction removeAction(String id) {
        // Removes only the first match, by index, and returns it.
        for(int i = 0; i < doingActionList.size();i++){
            if(doingActionList.get(i).getId().equals(id)){
                return doingActionList.remove(i);
            }
        }
        for(int i = 0; i < undoActionList.size();i++){
            if(undoActionList.get(i).getId().equals(id)){
                return undoActionList.remove(i);
            }
        }
        for(int i = 0; i < doneActionList.size();i++){
            if(doneActionList.get(i).getId().equals(id)){
                return doneActionList.remove(i);
            }
        }
        return null;
    }

    @Override
    public List<FAction> getActions() {
        return null;
    }

    @Override
    public void releaseUndoActions() {
        // Each undone action is released before the redo list is emptied.
        for(int i = 0; i < undoActionList.size();i++){
            FAction action = undoActionList.get(i);
            action.release();
        }
        undoActionList.clear();
    }

    @Override
    public int getCurrentActiveActionIndex() {
        return 0;
    }

    @Override
    public void setCurrentActiveAction(int index) {
    }

    @Override
    public void pushAction2Index(FAction action, int index) {
    }

    @Override
    public void undoAction() {
        // Both lists act as stacks. Example: done [A, B] and undo [] become done [A] and undo [B];
        // redoAction then calls B.reDo and restores done [A, B].
        if(doneActionList.size() > 0){
            FAction currentAction = doneActionList.remove(doneActionList.size() - 1);
            currentAction.unDo();
            undoActionList.add(currentAction);
        }
    }

    @Override
    public void redoAction() {
        if(undoActionList.size() > 0){
            FAction currentAction = undoActionList.remove(undoActionList.size() - 1);
            currentAction.reDo();
            doneActionList.add(currentAction);
        }
    }

    @Override
    public void remoteUndoAction() {
    }

    @Override
    public void remoteRedoAction() {
    }

    @Override
    public void addActionStateChangeListener(FActionStateChangeListener actionStateChangeListener) {
        if(actionStateChangeListeners.contains(actionStateChangeListener)){
            return;
        }
        actionStateChangeListeners.add(actionStateChangeListener);
    }

    @Override
    public void removeActionStateChangeListener(
            FActionStateChangeListener actionStateChangeListener) {
        actionStateChangeListeners.remove(actionStateChangeListener);
    }

    @Override
    public List<FActionSelect> getSelectActions() {
        return actionSelectList;
    }

    @Override
    public void pushAction(FAction action) {
        doingActionList.add(action);
    }

    /**
     * Undo is possible while done holds anything; redo is possible while undo holds anything.
     */
    @Override
    public boolean hasUndoAction() {
        return doneActionList.size() > 0;
    }

    @Override
    public boolean hasRedoAction() {
        return undoActionList.size() > 0;
    }

    @Override
    public boolean hasDoingAction() {
        return doingActionList.size() > 0;
    }

    @Override
    public boolean isContainAction(int type, int state) {
        // The state argument picks the list: 1 searches doing, 2 searches done, 3 searches undo,
        // and any other value gives false.
        if(state == 1){
            for(int i = 0; i < doingActionList.size();i++){
                if(doingActionList.get(i).getType() == type){
                    return true;
                }
            }
            return false;
        }
        if(state == 2){
            for(int i = 0; i < doneActionList.size();i++){
                if(doneActionList.get(i).getType() == type){
                    return true;
                }
            }
            return false;
        }
        if(state == 3){
            for(int i = 0; i < undoActionList.size();i++){
                if(undoActionList.get(i).getType() == type){
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onActionStart(FAction action, Object data) {

            // Any action start discards the redo history before the event is passed on.
            releaseUndoActions();
            for (int i = 0; i < actionStateChangeListeners.size(); i++) {
                actionStateChangeListeners.get(i).onActionStart(action, data);
            }
    }

    @Override
    public void onActionFinish(FAction action, Object data) {
        // A select action leaves the select list and is not added to done; any other action moves
        // from doing to done.
        boolean isAction = action instanceof FActionSelect;
        if(isAction){
            actionSelectList.remove(action);
        }
        doingActionList.remove(action);
        if(!isAction){
            doneActionList.add(action);
        }
        for(int i = 0; i < actionStateChangeListeners.size();i++){
            actionStateChangeListeners.get(i).onActionFinish(action, data);
        }
    }

    @Override
    public void onActionDoing(FAction action, Object data) {
        for(int i = 0; i < actionStateChangeListeners.size();i++){
            actionStateChangeListeners.get(i).onActionDoing(action, data);
        }
    }

    @Override
    public void onActionUnDo(FAction action, Object data) {
        // Moves a non-select action from done to undo; the contains check keeps the redo list free
        // of duplicates.
        if(!(action instanceof FActionSelect)){
            doneActionList.remove(action);
        }
        if(undoActionList.contains(action)){
            return;
        }
        undoActionList.add(action);
    }

    @Override
    public void onActionRedo(FAction action, Object data) {
        // Moves a non-select action from undo back to done; the contains check keeps done free of
        // duplicates.
        if(!(action instanceof FActionSelect)){
            undoActionList.remove(action);
        }
        if(doneActionList.contains(action)){
            return;
        }
        doneActionList.add(action);
    }

    @Override
    public void onActionRemoteUndo(FAction action, Object data) {

    }

    @Override
    public void onActionRemoteRedo(FAction action, Object data) {

    }
}
