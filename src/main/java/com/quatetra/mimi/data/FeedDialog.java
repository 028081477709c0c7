/*
 * Holds one dialog entry of a feed, with its media links, status and author, plus client-side
 * fields for showing time.
 */
package com.quatetra.mimi.data;

public class FeedDialog {


    public long dialog_id;
    public String dialog_uid;
    public long topic_id;
    public String topic_uid;
    public String text;

    public String audio_url;
    public String pic_url;
    public String video_url;
    public String pic_size;
    public String pic;
    public String video;

    public int type;

    public int status;
    public String create_date;
    public String update_date;

    // 客户端用来显示时间
    public long parsedTime;
    public int time;
    public boolean shouldShowTime = false;

    public UserInfo dialog_user;

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object != null && object instanceof FeedDialog) {
            // Equality uses dialog_id alone, so two dialogs with the same id but different text
            // count as equal.
            sameSame = this.dialog_id == ((FeedDialog) object).dialog_id;
        }

        return sameSame;
    }
}
