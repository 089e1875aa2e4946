/*
 * Declares the whiteboard contract: access to the current page and page manager, touch enabling
 * and touch-action state, the background drawable, remote whiteboard switching, paint color and
 * stroke size, brush opening, and stopping touch actions.
 */
package com.selnolix.whiteboard;

import com.selnolix.whiteboard.page.FPage;
import com.selnolix.whiteboard.page.FPageManager;
import com.selnolix.whiteboard.view.drawable.FDrawable;

/**
 * 白板接口
 */
public interface FWhiteboard {

    FPage getPage();

    void setPage(FPage mPage);

    FPageManager getPageManager();

    void setPageManager(FPageManager pageManager);

    void setTouch2ActionState(int touchState);

    void setTouchEnable(boolean enable);

    boolean isTouchEnable();

    void updateTouchActionState(int touchState);

    int getTouchState();

    FDrawable getBackgroundDrawable();

    void setBackgroundDrawable(FDrawable backgroundDrawable);

    void setIsRemoteWhiteboardEnable(boolean isRemoteWhiteboardEnable);

    void setPaintColor(int paintColor);

    void setPaintStrokeSize(int size);

    void stopTouchActions();

    void setOpenBush(boolean isOpenBush);
}
