/*
 * Drives list reordering and dismissal through ItemTouchHelper by turning long-press drags, and
 * swipes when swipeEnabled is set, into MoveSwipeListener calls that carry adapter positions. Grid
 * layouts allow dragging in four directions without swipe, while other layouts drag vertically and
 * swipe toward start or end. Holders that implement SelectableHolder are told when a gesture
 * starts and when it ends.
 */
package com.zensanix.musicplayermp3.helper;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SwipeTouchCallback extends android.support.v7.widget.helper.ItemTouchHelper.Callback {
	private final MoveSwipeListener listener;
	private final boolean swipeEnabled;

	public SwipeTouchCallback(MoveSwipeListener listener, boolean swipeEnabled) {
		this.listener = listener;
		this.swipeEnabled = swipeEnabled;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return true;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		// When false, swipes stay off even though getMovementFlags lists start and end.
		return swipeEnabled;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// swipe towards start or end
		int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;

		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			// drag in all four directions, no swipe
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
		} else {
			// drag up and down
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeFlags);
		}

	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		// Rows with different getItemViewType() values never swap, and the listener is not called.
		if (viewHolder.getItemViewType() != target.getItemViewType()) {
			return false;
		}

		// The listener's return value is ignored; returning true tells ItemTouchHelper that the
		// move took place.
		listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		listener.onItemSwipe(viewHolder.getAdapterPosition());
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// A non-idle state means a drag or swipe has just picked this holder up; in the idle state
		// the holder passed in can be null, so it is only touched here.
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
			if (viewHolder instanceof SelectableHolder) {
				((SelectableHolder) viewHolder).onItemSelected();
			}
		}
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		// Puts the row back to full opacity once the gesture ends, since recycled views keep their
		// alpha.
		viewHolder.itemView.setAlpha(1.0f);

		if (viewHolder instanceof SelectableHolder) {
			((SelectableHolder) viewHolder).onItemClear();
		}
	}
}
