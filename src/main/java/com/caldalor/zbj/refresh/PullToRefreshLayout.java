/*
 * Turns finger movement into a vertical offset and a state in dispatchTouchEvent, and onLayout
 * places the three children by that offset. Crossing the head or footer height and releasing fires
 * the listener. refreshFinish or loadmoreFinish then shows the result, and hide resets everything
 * 500 ms later. Touches reach the children normally unless a pull is under way.
 */
package com.caldalor.zbj.refresh;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldalor.zbj.R;

/**
 * 下拉刷新、上拉加载布局。子View依次为：头部(refresh_head)、内容列表、底部(refresh_load_more)；
 * 布局里只放内容列表时，头部和底部由这里加上。
 * 列表在第一条时下拉超过头部高度后松手调用onRefresh，在最后一条时上拉超过底部高度后松手调用onLoadMore；
 * 调用方处理完后用refreshFinish/loadmoreFinish收起。
 */
public class PullToRefreshLayout extends RelativeLayout {
    /**
     * INIT is idle or below the threshold, and RELEASE_* means past it. REFRESHING and LOADING
     * last while the listener works, and DONE while the result shows; those three ignore pulling.
     */
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;

    private int state = INIT;
    private OnRefreshListener mListener;
    private View headView;
    private View contentView;
    private View loadmoreView;
    private TextView stateTv;
    private TextView loadstateTv;
    //下拉为正，上拉为负
    private float offset = 0;
    private float lastY;
    //本次手势是否拉动了布局
    private boolean pulled;
    private Handler handler = new Handler();

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With only the content child declared, the head goes to index 0 and the footer to the
        // end. Otherwise the layout must already hold head, content and footer in that order,
        // since all three are fetched by index.
        if (getChildCount() == 1) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            addView(inflater.inflate(R.layout.refresh_head, this, false), 0);
            addView(inflater.inflate(R.layout.refresh_load_more, this, false));
        }
        headView = getChildAt(0);
        contentView = getChildAt(1);
        loadmoreView = getChildAt(2);
        stateTv = (TextView) headView.findViewById(R.id.state_tv);
        loadstateTv = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores RelativeLayout's rules: the head ends at offset, the content starts there and
        // the footer follows it. At offset 0 the head sits just above the top edge; offset 80
        // slides all three down 80 px.
        int y = (int) offset;
        int width = r - l;
        int contentHeight = contentView.getMeasuredHeight();
        headView.layout(0, y - headView.getMeasuredHeight(), width, y);
        contentView.layout(0, y, width, y + contentHeight);
        loadmoreView.layout(0, y + contentHeight, width, y + contentHeight + loadmoreView.getMeasuredHeight());
    }

    /**
     * Direction -1 asks whether the content can still scroll toward its top, and 1 toward its
     * bottom; a pull only starts when it cannot.
     */
    private boolean canScroll(int direction) {
        if (contentView instanceof AbsListView) {
            return ((AbsListView) contentView).canScrollList(direction);
        }
        return contentView.canScrollVertically(direction);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                //阻力：布局只跟手指移动一半
                float dy = (ev.getY() - lastY) / 2;
                lastY = ev.getY();
                if (state == REFRESHING || state == LOADING || state == DONE) {
                    break;
                }
                // A pull-down starts at the top with a downward move and continues while offset is
                // positive; clamping at 0 keeps a reverse move from turning into a pull-up. With a
                // 100 px head, 200 px of finger travel gives offset 100 and RELEASE_TO_REFRESH.
                if (offset > 0 || (offset == 0 && dy > 0 && !canScroll(-1))) {
                    offset = Math.max(0, offset + dy);
                    state = offset >= headView.getMeasuredHeight() ? RELEASE_TO_REFRESH : INIT;
                    stateTv.setText(state == RELEASE_TO_REFRESH ? "释放立即刷新" : "下拉刷新");
                } else if (offset < 0 || (offset == 0 && dy < 0 && !canScroll(1))) {
                    offset = Math.min(0, offset + dy);
                    state = -offset >= loadmoreView.getMeasuredHeight() ? RELEASE_TO_LOAD : INIT;
                    loadstateTv.setText(state == RELEASE_TO_LOAD ? "释放立即加载" : "上拉加载更多");
                } else {
                    break;
                }
                pulled = true;
                // After a pull step the children receive this event as ACTION_CANCEL, so the list
                // neither scrolls nor keeps a press.
                requestLayout();
                //拉动时列表不滚动
                ev.setAction(MotionEvent.ACTION_CANCEL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Past the threshold, offset snaps to the head or footer height so it stays in
                // view while the listener works; below it, INIT springs back to 0.
                if (state == RELEASE_TO_REFRESH) {
                    state = REFRESHING;
                    offset = headView.getMeasuredHeight();
                    stateTv.setText("正在刷新...");
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                } else if (state == RELEASE_TO_LOAD) {
                    state = LOADING;
                    offset = -loadmoreView.getMeasuredHeight();
                    loadstateTv.setText("正在加载...");
                    if (mListener != null) {
                        mListener.onLoadMore(this);
                    }
                } else if (state == INIT) {
                    offset = 0;
                }
                requestLayout();
                // A gesture that pulled ends as ACTION_CANCEL for the children, so releasing does
                // not count as a click on a row.
                if (pulled) {
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        super.dispatchTouchEvent(ev);
        // Returning true keeps every event of the gesture coming to this layout, whatever the
        // children return.
        return true;
    }

    /**
     * 刷新完毕，调用方都传0（成功）
     */
    public void refreshFinish(int refreshResult) {
        stateTv.setText("刷新成功");
        hide();
    }

    /**
     * 加载完毕，调用方都传0（成功）
     */
    public void loadmoreFinish(int loadmoreResult) {
        loadstateTv.setText("加载成功");
        hide();
    }

    //显示结果片刻后收起
    private void hide() {
        // DONE blocks new pulls while the result text shows; the delayed task then resets state
        // and offset and lays the children out again.
        state = DONE;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                state = INIT;
                offset = 0;
                requestLayout();
            }
        }, 500);
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
}
