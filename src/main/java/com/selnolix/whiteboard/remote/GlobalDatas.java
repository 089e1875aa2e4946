/*
 * Lazily created process-wide holder for the application context, the current Conference and the
 * user info, all as public fields that callers set. release drops the instance, so the next
 * getInstance builds a fresh one with a new Conference.
 */
package com.selnolix.whiteboard.remote;

import android.content.Context;

import com.selnolix.whiteboard.conference.Conference;
import com.selnolix.whiteboard.network.data.UserInfo;

public class GlobalDatas {
    private static GlobalDatas globalDatas = null;

    public static GlobalDatas getInstance(){
        if(globalDatas == null)
            globalDatas = new GlobalDatas();
        return globalDatas;
    }

    public Context applicationContext = null;
    public Conference conference = new Conference();
    public UserInfo userInfo = null;

    public void release(){
        conference = null;
        globalDatas = null;
        applicationContext = null;
    }
}
