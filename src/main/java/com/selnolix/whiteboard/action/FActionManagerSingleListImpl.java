/*
 * Keeps action history in one list with a cursor, currentOptIndex, at the last applied action; -1
 * means no action is applied, and entries after the cursor are the redo history. pushAction drops
 * the entries past the cursor, appends, and moves the cursor to the end. undoAction calls unDo on
 * the cursor entry and steps back; redoAction calls reDo on the next entry and steps forward.
 * enableUndoCount limits how many undos in a row are allowed, and select actions sit in a separate
 * list outside history. Entries may be null padding from pushAction2Index, which the lookups skip.
 */
package com.selnolix.whiteboard.action;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FActionManagerSingleListImpl implements IFActionManager, FActionStateChangeListener {
    private static final String TAG = "FActionManager";
    /**
     * Upper bound for enableUndoCount.
     */
    private static final int MAX_ACTIONUNDO_LENGTH = 10;

    /**
     * Index in actionList of the last applied entry, or -1.
     */
    private int currentOptIndex = -1;
    private List<FAction> actionList = new ArrayList<FAction>();
    private List<FActionSelect> actionSelectList = new ArrayList<FActionSelect>();
    private List<FActionStateChangeListener> actionStateChangeListeners = new ArrayList<FActionStateChangeListener>();
    /**
     * Undos still allowed: raised on add and redo up to MAX_ACTIONUNDO_LENGTH, lowered on undo and
     * removal down to 0. Example: after 12 pushes it is 10 and the cursor is 11; ten undos bring
     * the cursor to 1 and the count to 0, so undoAction stops and hasUndoAction is false although
     * entries remain.
     */
    private int enableUndoCount = 0;

    @Override
    public void addAction(FAction action) {
        // addAction does not move the cursor; pushAction does that for history entries.
        if (action instanceof FActionSelect) {
            actionSelectList.add((FActionSelect) action);
        } else {
            enableUndoCount++;
            if (enableUndoCount > MAX_ACTIONUNDO_LENGTH) {
                enableUndoCount = MAX_ACTIONUNDO_LENGTH;
            }
            actionList.add(action);
        }
        action.setActionStateChangeListener(this);
    }

    @Override
    public void pushAction2Index(FAction action, int index) {
        // The action is taken out first so it is not listed twice; the cursor and enableUndoCount
        // are left as they were. Example: with two entries and index 5, nulls fill slots 2 to 4
        // and the action goes to slot 5.
        actionList.remove(action);
        // pad the gap with empty slots so the action lands at the requested index
        if (index > actionList.size()) {
            for (int currentIndex = actionList.size(); currentIndex < index; currentIndex++) {
                actionList.add(null);
            }
        }
        actionList.add(index, action);
    }

    @Override
    public void removeAction(FAction action) {
        if (action instanceof FActionSelect) {
            actionSelectList.remove((FActionSelect) action);

        } else {
            // Removes only the first equal entry; the null check skips padding.
            for (int i = 0; i < actionList.size(); i++) {
                if (actionList.get(i) != null && actionList.get(i).equals(action)) {
                    actionList.remove(i);
                    // The cursor moves back when the removed entry is at or before it.
                    if (i <= currentOptIndex) {
                        currentOptIndex--;
                    }
                    // enableUndoCount drops with the entry and never goes below 0.
                    enableUndoCount--;
                    if (enableUndoCount <= 0) {
                        enableUndoCount = 0;
                    }
                    return;
                }
            }

        }
    }

    @Override
    public FAction getAction(String id) {
        for (int i = 0; i < actionList.size(); i++) {
            FAction action = actionList.get(i);
            if (action != null && action.getId().equals(id)) {
                return action;
            }
        }
        for (int i = 0; i < actionSelectList.size(); i++) {
            FAction action = actionSelectList.get(i);
            if (action != null && action.getId().equals(id)) {
                return action;
            }
        }

        return null;
    }

    @Override
    public FAction removeAction(String id) {
        for (int i = 0; i < actionList.size(); i++) {
            FAction action = actionList.get(i);
            if (action != null && action.getId().equals(id)) {
                actionList.remove(i);
                if (i <= currentOptIndex) {
                    currentOptIndex--;
                }
                enableUndoCount--;
                if (enableUndoCount <= 0) {
                    enableUndoCount = 0;
                }
                return action;
            }
        }

        // A match in actionList is returned; a match in the select list is removed, but null is
        // returned.
        for (int i = 0; i < actionSelectList.size(); i++) {
            FAction action = actionSelectList.get(i);
            if (action != null && action.getId().equals(id)) {
                actionSelectList.remove((FActionSelect) action);
            }
        }

        return null;
    }

    @Override
    public void releaseUndoActions() {
        // With no applied action, the whole list is redo history and is cleared; otherwise entries
        // are cut from the end down to the cursor. Example: five entries with cursor 2 lose two,
        // leaving indexes 0 to 2. Neither branch changes enableUndoCount.
        if (currentOptIndex == -1) {
            actionList.clear();
        } else {
            int actionCount = actionList.size();
            for (int i = currentOptIndex + 1; i < actionCount; i++) {
                actionList.remove(actionList.size() - 1);
            }
        }
    }

    @Override
    public void undoAction() {
        // Runs only when the cursor points inside the list at a non-null entry and enableUndoCount
        // is above 0; the cursor moves back only after unDo.
        if (currentOptIndex != -1 && actionList.size() > 0 && currentOptIndex < actionList.size()) {
            FAction action = actionList.get(currentOptIndex);
            if (action == null) {
                return;
            }
            if (enableUndoCount <= 0) {
                return;
            }
            action.unDo();
            enableUndoCount--;
            if (enableUndoCount < 0) {
                enableUndoCount = 0;
            }
            currentOptIndex--;
        }
    }

    @Override
    public void remoteUndoAction() {
        // Unlike undoAction, this does not need enableUndoCount above 0, so remote undos go on
        // after the local limit is spent.
        if (currentOptIndex != -1 && actionList.size() > 0) {
            FAction action = actionList.get(currentOptIndex);
            if (action == null) {
                return;
            }
            action.remoteUndo();
            enableUndoCount--;
            if (enableUndoCount < 0) {
                enableUndoCount = 0;
            }
            currentOptIndex--;
        }
    }

    @Override
    public void remoteRedoAction() {
        // There is nothing to redo when the cursor is on the last entry; a null next entry also
        // stops here.
        if (currentOptIndex >= actionList.size() - 1) {
            return;
        }
        FAction action = actionList.get(currentOptIndex + 1);
        if (action == null) {
            return;
        }
        enableUndoCount++;
        if (enableUndoCount > MAX_ACTIONUNDO_LENGTH) {
            enableUndoCount = MAX_ACTIONUNDO_LENGTH;
        }
        action.remoteRedo();
        currentOptIndex++;
    }

    @Override
    public void redoAction() {
        if (currentOptIndex >= actionList.size() - 1) {
            return;
        }
        FAction action = actionList.get(currentOptIndex + 1);
        if (action == null) {
            return;
        }
        enableUndoCount++;
        if (enableUndoCount > MAX_ACTIONUNDO_LENGTH) {
            enableUndoCount = MAX_ACTIONUNDO_LENGTH;
        }
        action.reDo();
        currentOptIndex++;
    }

    @Override
    public boolean hasRedoAction() {
        if (actionList.size() <= 0) {
            return false;
        }
        // True whenever the cursor is not on the last entry, including -1 with a non-empty list.
        if (currentOptIndex != actionList.size() - 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasUndoAction() {
        if (actionList.size() <= 0) {
            return false;
        }
        if (currentOptIndex == -1) {
            return false;
        }
        // Needs an applied entry and some allowance left in enableUndoCount.
        return enableUndoCount > 0;
    }

    @Override
    public boolean hasDoingAction() {
        // Scans for any entry in the doing state and logs the first one found.
        for (int i = 0; i < actionList.size(); i++) {
            if (actionList.get(i) != null && actionList.get(i).getState() == FActionState.FSTATE_DOING) {
                Log.d(TAG, "has doing action:::::::" + actionList.get(i) + ":" + actionList.get(i).isRemoteAction() + ":"
                        + actionList.get(i).getState() + ":" + actionList.get(i).getId());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContainAction(int type, int state) {
        for (int i = 0; i < actionList.size(); i++) {
            // The state argument is compared directly with each entry's getState value.
            if (actionList.get(i) != null && actionList.get(i).getType() == type && actionList.get(i).getState() == state) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addActionStateChangeListener(FActionStateChangeListener actionStateChangeListener) {
        if (actionStateChangeListeners.contains(actionStateChangeListener)) {
            return;
        }
        this.actionStateChangeListeners.add(actionStateChangeListener);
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
        // A history action first discards the redo entries; a select action only goes to the
        // select list and leaves the cursor alone.
        boolean isSelect = action instanceof FActionSelect;
        if (!isSelect) {
                releaseUndoActions();
        }
        addAction(action);
        if (isSelect) {
            return;
        }
        currentOptIndex = actionList.size() - 1;
    }

    @Override
    public void setCurrentActiveAction(int currentOptIndex) {
        this.currentOptIndex = currentOptIndex;
        if (this.currentOptIndex > actionList.size() - 1) {
            this.currentOptIndex = actionList.size() - 1;
        }
    }

    @Override
    public List<FAction> getActions() {
        // Returns the live list, padding included.
        return actionList;
    }

    @Override
    public int getCurrentActiveActionIndex() {
        return currentOptIndex;
    }

    @Override
    public void onActionStart(FAction action, Object data) {
        for (int i = 0; i < actionStateChangeListeners.size(); i++) {
            actionStateChangeListeners.get(i).onActionStart(action, data);
        }
    }

    @Override
    public void onActionFinish(FAction action, Object data) {
        // Line erasures enter history only here, when they report finish while in the finish
        // state; pushAction then drops any redo entries. Other finish events are only passed on.
        if (action instanceof FActionLineErasure) {
            if (action.getState() == FActionState.FSTATE_FINISH) {
                pushAction(action);
            }
        }
        for (int i = 0; i < actionStateChangeListeners.size(); i++) {
            actionStateChangeListeners.get(i).onActionFinish(action, data);
        }
    }

    @Override
    public void onActionDoing(FAction action, Object data) {
        for (int i = 0; i < actionStateChangeListeners.size(); i++) {
            actionStateChangeListeners.get(i).onActionDoing(action, data);
        }
    }

    /**
     * The event is only passed on; the list and the cursor are not changed here.
     */
    @Override
    public void onActionUnDo(FAction action, Object data) {
        for (int i = 0; i < actionStateChangeListeners.size(); i++) {
            actionStateChangeListeners.get(i).onActionUnDo(action, data);
        }
    }

    @Override
    public void onActionRedo(FAction action, Object data) {
        for (int i = 0; i < actionStateChangeListeners.size(); i++) {
            actionStateChangeListeners.get(i).onActionRedo(action, data);
        }
    }

    @Override
    public void onActionRemoteUndo(FAction action, Object data) {
        for (int i = 0; i < actionStateChangeListeners.size(); i++) {
            actionStateChangeListeners.get(i).onActionRemoteUndo(action, data);
        }
    }

    @Override
    public void onActionRemoteRedo(FAction action, Object data) {
        for (int i = 0; i < actionStateChangeListeners.size(); i++) {
            actionStateChangeListeners.get(i).onActionRemoteRedo(action, data);
        }
    }

}
