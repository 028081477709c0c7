/*
 * Holds one greeting entry built around a topic feed, with its badge, detail text and update time.
 */
package com.quatetra.mimi.data;

public class SayHi {

    public FeedItem topic;
    public int badge;
    public String detail; // topic content
    public String update_time;

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object != null && object instanceof SayHi) {
            SayHi other = (SayHi) object;
            // Compares topics with FeedItem.equals, so the feed_id or topic_id rule applies;
            // this.topic must be set.
            sameSame = this.topic.equals(other.topic);
        }

        return sameSame;
    }

}
