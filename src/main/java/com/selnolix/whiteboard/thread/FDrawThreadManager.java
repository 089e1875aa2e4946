/*
 * Keeps every draw thread it has created and broadcasts requests to each of them. Its control
 * codes from 0x1000 are posted like ordinary draw requests, so acting on them is left to each
 * thread's FDrawRunnable. release posts a release message and then forgets the threads without
 * calling stop on them.
 */
package com.selnolix.whiteboard.thread;

import java.util.ArrayList;
import java.util.List;

public class FDrawThreadManager {
    public static final int HANDLERDRAWMSG_STOP = 0x1000;
    public static final int HANDLERDRAWMSG_START = 0x1001;
    public static final int HANDLERDRAWMSG_RUNNABLERELEASE = 0x1002;


    private List<FDrawThread> drawThreadList = new ArrayList<FDrawThread>();

    /**
     * Returns the thread unstarted. The caller must call start and setDrawRunnable before any
     * broadcast reaches it.
     */
    public FDrawThread createDrawThread(){
        FDrawThread dt = new FDrawThread();
        drawThreadList.add(dt);
        return dt;
    }

    public void release(){
        FDrawRequestData release = new FDrawRequestData();
        release.action = HANDLERDRAWMSG_RUNNABLERELEASE;
        for (int i =0; i < drawThreadList.size(); i++){
            drawThreadList.get(i).handleDrawMessage(release);
        }
        drawThreadList.clear();
    }


    /**
     * The same request object goes to every thread, and each thread wraps it in its own Bundle.
     */
    public void dispatchDrawMessage(FDrawRequestData requestData){
        for (int i = 0; i < drawThreadList.size(); i++)
            drawThreadList.get(i).handleDrawMessage(requestData);
    }
    /**
     * The threads stay in the list, so a later requestStart or release still reaches them.
     */
    public  void requestStop(){
        FDrawRequestData dd = new FDrawRequestData();
        dd.action = HANDLERDRAWMSG_STOP;
        for (int i =0; i < drawThreadList.size(); i++){
            drawThreadList.get(i).handleDrawMessage(dd);
        }
    }

    public void  requestStart(){
        FDrawRequestData dd = new FDrawRequestData();
        dd.action = HANDLERDRAWMSG_START;
        for (int i =0; i < drawThreadList.size(); i++){
            drawThreadList.get(i).handleDrawMessage(dd);
        }
    }
}
