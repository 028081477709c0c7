/*
 * Describes one row of a message list, whose type is one of the TYPE_ constants.
 */
package com.quatetra.mimi.data;

public class MessageItem {

    /**
     * Type values are 1, 2, 3, 6 and 7; 4 and 5 are not defined here.
     */
    public static final int TYPE_WATCH_ME = 1;  // 有人关注我
    public static final int TYPE_RECENT_VISITOR = 2; // 最近访客
    public static final int TYPE_SAY_HI = 3;   // 海聊

    public static final int TYPE_MESSAGE = 6; // 一般消息
    public static final int TYPE_MY_TOPIC = 7;// 我自己的消息

    public int type;
    public int badge;

    public String title;
    public String detail;
    public String avatar;
    public String update_time;

    public long topic_id;
    public String uid;
}
