/*
 * Base adapter that tracks selected positions in a SparseBooleanArray and refreshes each row whose
 * selection changes, leaving subclasses to show the state.
 */
package com.zensanix.musicplayermp3.dialog;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that keeps track of selected item positions.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	private static final String TAG = SelectableAdapter.class.getSimpleName();
	/**
	 * Holds only true entries, since toggling off deletes the key, so its size is the selected
	 * count.
	 */
	private SparseBooleanArray selectedPositions = new SparseBooleanArray();

	public boolean isSelected(int position) {
		return getSelectedPositions().contains(position);
	}

	public void toggleSelection(int position) {
		if (selectedPositions.get(position, false)) {
			selectedPositions.delete(position);
		} else {
			selectedPositions.put(position, true);
		}
		notifyItemChanged(position);
	}

	public void clearSelections() {
		// Copied before clearing so that each formerly selected row can still be refreshed.
		List<Integer> selection = getSelectedPositions();
		selectedPositions.clear();
		for (Integer i : selection) {
			notifyItemChanged(i);
		}
	}

	public int getSelectedCount() {
		return selectedPositions.size();
	}

	public List<Integer> getSelectedPositions() {
		List<Integer> positions = new ArrayList<>(selectedPositions.size());
		for (int i = 0; i < selectedPositions.size(); i++) {
			// Keys come back in ascending order.
			positions.add(selectedPositions.keyAt(i));
		}
		return positions;
	}

}
