/*
 * Holds one page of FeedDialog entries; has_more is true unless the parsed data sets it.
 */
package com.quatetra.mimi.data;

import java.util.List;

public class Dialogs {
    public List<FeedDialog> dialogs;
    public boolean has_more = true;
}
