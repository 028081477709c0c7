/*
 * Holds one user's profile as public fields that Gson fills from JSON. YuanfenFragment caches
 * lists of it as JSON and puts single users in Intents, which works because the class and the
 * nested MatchInfo, Match, Path, Recommend and PicInfo are Serializable. Two instances match by
 * uid alone.
 */
package com.quatetra.mimi.data;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable {

    private static final long serialVersionUID = -4448030149100992017L;
    
    
    public String distance;
    public String interest;
    public String industry;
    public String personality;
    public int education;
    public int wish;
    public String astro;
    public String feed_date;
    /**
     * YuanfenFragment sets this to 0 after a fetch, 1 after a follow and 2 after an undo, and uses
     * it to enable the like and dislike buttons.
     */
    public int status;
    public int marriage;
    public String email;
    public String qq;
    
    public String birthday;
    public String city;
    public int level;
    public int score;
    public int revenue;
    public int rank;
    public String signup_time;
    public int height;
    public String province;
    
    
    public String time;
    public int followed_count;
    public String uid;
    public String headline;
    public String avatar;
    public String thumbnail_avatar;
    public List<PicInfo> photos;
    public String username;
    public String room_cover;
    public int hot; // 火爆度
    public int relation;
    public int influence; // 影响度
    public String gender; // 性別

    public long private_tid; // 私信id

    public boolean following_status; // 关注status
    public boolean followed_status; // 被关注status
    public int following_count; // 关注人数

    public MatchInfo match_info;

    /** The same user: lists use this to skip users already shown. */
    @Override
    public boolean equals(Object object) {
        // A user whose uid is null equals no object, itself included.
        return object instanceof UserInfo && uid != null && uid.equals(((UserInfo) object).uid);
    }

    @Override
    public int hashCode() {
        // Equal uids give equal hashes, matching equals; a null uid hashes to 0.
        return uid == null ? 0 : uid.hashCode();
    }
}
