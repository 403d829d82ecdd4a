/*
 * Receives a RecyclerView view holder from whoever reports a holder change.
 */
package com.zensanix.musicplayermp3.helper;

import android.support.v7.widget.RecyclerView;

public interface HolderChangeListener {
	void onHolderChanged(RecyclerView.ViewHolder holder);
}
