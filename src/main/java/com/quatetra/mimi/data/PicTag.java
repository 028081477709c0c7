/*
 * Links a picture URL and username to its FeedItem, with a video flag that starts false.
 */
package com.quatetra.mimi.data;

public class PicTag {
    public String username;
    public String url;
    public FeedItem feed;
    public boolean hasVideo = false;
}
