/*
 * SwipeTouchCallback calls onItemSelected when a drag or swipe starts, and onItemClear afterwards.
 */
package com.zensanix.musicplayermp3.helper;

public interface SelectableHolder {
	void onItemSelected();

	void onItemClear();
}
