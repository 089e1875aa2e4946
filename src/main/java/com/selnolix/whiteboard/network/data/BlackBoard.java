/*
 * Holds one blackboard as the server returns it, with its list of version records;
 * AddNewBlackboardRequest builds one from a reply, and setBlackBloard copies one board into
 * another.
 */
package com.selnolix.whiteboard.network.data;

import java.util.ArrayList;
import java.util.List;

public class BlackBoard {
    /*-----------------Data Type-------------------*/
    public static class Record {
        /**
         * Each Record is one element of the server's "vers" array; any field the reply does not
         * fill keeps the default shown here.
         */
        public String code = "";
        public String id = "";
        public boolean lastUse = false;
        public String name = "";
        public int recordId = 0;
        public String tag = "";
        public long updateTime = 0;
        public long useTime = 0;
    }

    /*-----------------Data Field-------------------*/
    public int id;                                  // 黑板ID
    public String memberId = "";                        // 成员ID
    public String name = "";                    // 黑板名称
    public long useTime = 0;                          // 最后使用时间
    public boolean lastUse = false;                       // 是否最后使用
    public List<Record> recordList = new ArrayList<>();     // 黑板对应的版本数据

    /*-----------------Public Method---------------*/
    public void setBlackBloard(BlackBoard bb) {
        // Copies every field from bb; recordList keeps its own list object but is refilled with
        // bb's Record instances, so a later change to one of those Records shows up in both
        // boards.
        this.id = bb.id;
        this.memberId = bb.memberId;
        this.name = bb.name;
        this.useTime = bb.useTime;
        this.lastUse = bb.lastUse;
        this.recordList.clear();
        this.recordList.addAll(bb.recordList);
    }

}
