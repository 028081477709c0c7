/*
 * Holds one feed with its topic, counters, dialogs and the users involved, as plain public fields.
 */
package com.quatetra.mimi.data;

import java.util.List;

public class FeedItem {

    public int status;
    public int flag;

    public long feed_id;
    public String initiator_uid;
    public long topic_id;
    public String topic_uid;
    public String topic;
    public int type;

    public int text_cnt;
    public int audio_cnt;
    public int read_count;
    public String create_date;
    public List<FeedDialog> f_dialog;
    public int pic_cnt;
    public boolean has_pic_dialog; // 是否有图片
    public FeedDialog pic_dialog;
    public long latest_dialog;

    public String update_date;
    public UserInfo feed_owner;
    public UserInfo topic_user;
    public UserInfo initiator_user;

    public UserInfo initiator;

    public String time_delta;

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object != null && object instanceof FeedItem) {
            FeedItem other = (FeedItem) object;
            // compare by feed id when both have one, otherwise by topic id
            if (other.feed_id != 0 && this.feed_id != 0) {
                sameSame = this.feed_id == other.feed_id;
            } else {
                sameSame = this.topic_id == other.topic_id;
            }
        }

        return sameSame;
    }
}
