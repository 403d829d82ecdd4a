package com.zensanix.musicplayermp3.helper;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Passes drag and swipe positions to the listener and notifies SelectableHolder items.
 */
public class SwipeTouchCallback extends android.support.v7.widget.a.a_2.a_3 {
	private final MoveSwipeListener listener;
	private final boolean swipeEnabled;

	public SwipeTouchCallback(MoveSwipeListener listener, boolean swipeEnabled) {
		this.listener = listener;
		this.swipeEnabled = swipeEnabled;
	}

	@Override
	public boolean a() {
		return true;
	}

	/**
	 * Swipe is on only if it was enabled at construction.
	 */
	@Override
	public boolean b() {
		return swipeEnabled;
	}

	@Override
	public int a(RecyclerView recyclerView, RecyclerView.w viewHolder) {
		// swipe towards start or end
		int swipeFlags = 48;

		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			// drag in all four directions, no swipe
			return b(15, 0);
		} else {
			// drag up and down
			return b(3, swipeFlags);
		}

	}

	@Override
	public boolean b(RecyclerView recyclerView, RecyclerView.w viewHolder, RecyclerView.w target) {
		// Rows with different h() values never swap, and the listener is not called.
		if (viewHolder.h() != target.h()) {
			return false;
		}

		// The listener's result is ignored; the move is always reported as accepted.
		listener.onItemMove(viewHolder.e(), target.e());
		return true;
	}

	@Override
	public void a(RecyclerView.w viewHolder, int direction) {
		listener.onItemSwipe(viewHolder.e());
	}

	@Override
	public void a(Canvas c, RecyclerView recyclerView, RecyclerView.w viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}

	@Override
	public void b(RecyclerView.w viewHolder, int actionState) {
		// 0 is the idle state
		if (actionState != 0) {
			if (viewHolder instanceof SelectableHolder) {
				((SelectableHolder) viewHolder).onItemSelected();
			}
		}
		// onItemSelected runs before the superclass handles the new state.
		super.b(viewHolder, actionState);
	}

	@Override
	public void d(RecyclerView recyclerView, RecyclerView.w viewHolder) {
		super.d(recyclerView, viewHolder);
		// Full opacity is restored so a reused holder does not keep a faded look.
		viewHolder.a.setAlpha(1.0f);

		if (viewHolder instanceof SelectableHolder) {
			((SelectableHolder) viewHolder).onItemClear();
		}
	}
}
