// Stand-in for the project's customised copy of chrisbanes' PullToRefresh
// (com.handmark.pulltorefresh.library.PullToRefreshBase): a refreshable list or grid with a
// "refreshing" indicator above it and a "loading" one below. Pulling down at the top or up at the
// end (as the mode allows) and releasing reaches the OnRefreshListener2. The customisation the
// app relies on: State.INIT_REFRESHING and a public setState, which shows the indicator and, if a
// listener is set, calls its onPullDownToRefresh at once.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean fromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean fromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * Fewer states than the library, which also has PULL_TO_REFRESH, RELEASE_TO_REFRESH,
     * MANUAL_REFRESHING and OVERSCROLLING.
     */
    public enum State {
        RESET, REFRESHING, INIT_REFRESHING
    }

    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    T mRefreshableView;
    TextView mHeader;
    TextView mFooter;
    Mode mMode = Mode.PULL_FROM_START;
    State mState = State.RESET;
    OnRefreshListener2 mListener;
    float mDownY;
    int mPull; // 0 none, 1 from start, 2 from end
    final int mTouchSlop;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int attr = context.getResources().getIdentifier("ptrMode", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
            // the layout flags: 1 pull from start, 2 pull from end, 3 both
            mMode = Mode.values()[a.getInt(0, 1) & 3];
            a.recycle();
        }
        mHeader = indicator(context, "正在刷新...");
        mFooter = indicator(context, "正在加载...");
        mRefreshableView = createRefreshableView(context);
        addHeader(mHeader);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(mFooter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    static TextView indicator(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 20, 0, 20);
        tv.setVisibility(GONE);
        return tv;
    }

    protected abstract T createRefreshableView(Context context);

    /** Puts the "refreshing" indicator in place; above the view unless a subclass holds it. */
    protected void addHeader(View header) {
        addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mState != State.RESET;
    }

    public final void setState(State state, boolean... params) {
        mState = state;
        mHeader.setVisibility(state == State.RESET ? GONE : VISIBLE);
        mFooter.setVisibility(GONE);
        if (state == State.INIT_REFRESHING) {
            if (params.length > 0 && params[0])
                mRefreshableView.setSelection(0);
            if (mListener != null)
                mListener.onPullDownToRefresh(this);
        }
    }

    public void onRefreshComplete() {
        if (isRefreshing())
            setState(State.RESET);
    }

    boolean atStart() {
        T v = mRefreshableView;
        return v.getChildCount() == 0 || (v.getFirstVisiblePosition() == 0 && v.getChildAt(0).getTop() >= v.getPaddingTop());
    }

    boolean atEnd() {
        T v = mRefreshableView;
        int n = v.getChildCount();
        return n == 0 || (v.getLastVisiblePosition() >= v.getCount() - 1
                && v.getChildAt(n - 1).getBottom() <= v.getHeight() - v.getPaddingBottom());
    }

    /** Returns true once a pull has started with this event. */
    boolean trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            mPull = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = ev.getY() - mDownY;
            if (mPull == 0 && !isRefreshing()) {
                if (dy > mTouchSlop && mMode.fromStart() && atStart())
                    mPull = 1;
                else if (dy < -mTouchSlop && mMode.fromEnd() && atEnd())
                    mPull = 2;
            }
            break;
        }
        return mPull != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean pulling = trackPull(ev);
        int action = ev.getActionMasked();
        // A release counts only past three times the touch slop, and the indicator just appears;
        // in the library the header slides with the finger and a refresh needs a pull past the
        // header's height.
        if (pulling && action == MotionEvent.ACTION_UP && Math.abs(ev.getY() - mDownY) > 3 * mTouchSlop) {
            mState = State.REFRESHING;
            if (mPull == 1) {
                mHeader.setVisibility(VISIBLE);
                if (mListener != null)
                    mListener.onPullDownToRefresh(this);
            } else {
                mFooter.setVisibility(VISIBLE);
                if (mListener != null)
                    mListener.onPullUpToRefresh(this);
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            mPull = 0;
        return true;
    }
}
