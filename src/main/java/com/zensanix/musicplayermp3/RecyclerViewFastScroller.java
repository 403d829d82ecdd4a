package com.zensanix.musicplayermp3;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A handle beside a RecyclerView: it follows the list's scroll position, and dragging it scrolls
 * the list to the matching item. setLayout inflates the handle into this view.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    private View handle;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While the handle is dragged it places itself; the list only follows.
            if (!handle.isSelected()) {
                int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
                float proportion = range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0f;
                setHandlePosition(proportion * getHeight());
            }
        }
    };

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayout(int layoutRes, int handleId) {
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
        handle = findViewById(handleId);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            handle.setSelected(true);
            setHandlePosition(event.getY());
            setRecyclerViewPosition(event.getY());
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            handle.setSelected(false);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Scrolls the list so the item at the same proportion of its length as y of the height is on
     * top.
     */
    private void setRecyclerViewPosition(float y) {
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount == 0) {
            return;
        }
        float proportion = Math.max(0f, Math.min(1f, y / getHeight()));
        int targetPos = Math.min(itemCount - 1, (int) (proportion * itemCount));
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
    }

    /**
     * Centres the handle on y, kept inside this view.
     */
    private void setHandlePosition(float y) {
        int handleHeight = handle.getHeight();
        float top = Math.max(0f, Math.min(getHeight() - handleHeight, y - handleHeight / 2f));
        handle.setY(top);
    }
}
