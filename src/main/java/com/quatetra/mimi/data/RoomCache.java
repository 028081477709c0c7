/*
 * Bundles a user, that user's feeds and an updateTime as one cached record.
 */
package com.quatetra.mimi.data;

import java.util.List;

public class RoomCache {
    public List<FeedItem> feeds;
    public UserInfo user;
    public long updateTime;
}
