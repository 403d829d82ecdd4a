/*
 * Drag moves arrive as from/to adapter positions, and swipes arrive as one position.
 */
package com.zensanix.musicplayermp3.helper;

public interface MoveSwipeListener {
	boolean onItemMove(int fromPosition, int toPosition);
	void onItemSwipe(int position);
}
