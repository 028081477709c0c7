// Stand-in for PullToRefresh's grid (com.handmark.pulltorefresh.library.PullToRefreshGridView).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context) {
        GridView grid = new GridView(context);
        // Always three columns; the library's grid takes numColumns from the layout attributes
        // instead.
        grid.setNumColumns(3);
        return grid;
    }
}
