/*
 * Integer codes for an action's lifecycle state, passed to setState and compared against getState
 * by the actions, as in the transform's early returns on FSTATE_INVALIDATE.
 */
package com.selnolix.whiteboard.action;

public class FActionState
{
	public static final int FSTATE_START = 0;            //用户开始绘制图形
	public static final int FSTATE_DOING = 1;            //图形正在被绘制中
	public static final int FSTATE_FINISH = 2;           //图形绘制完成
	public static final int FSTATE_UNDO = 3;             //操作撤消
	public static final int FSTATE_REDO = 4;             //操作重做
	public static final int FSTATE_INVALIDATE = 5;       //操作从大管家中删除了，就不会再redo或undo了
}
