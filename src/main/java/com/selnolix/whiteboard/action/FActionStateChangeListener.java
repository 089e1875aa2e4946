/*
 * Callbacks for an action's lifecycle, one for each step, with separate methods for remote undo
 * and redo; each receives the action and a message object.
 */
package com.selnolix.whiteboard.action;

public interface FActionStateChangeListener
{
	public void onActionStart(FAction action, Object message);

	public void onActionDoing(FAction action, Object message);

	public void onActionUnDo(FAction action, Object message);

	public void onActionRedo(FAction action, Object message);

	public void onActionRemoteUndo(FAction action, Object message);

	public void onActionRemoteRedo(FAction action, Object message);

	public void onActionFinish(FAction action, Object message);
}
