/*
 * Shows the free themes from theme_array as swatches in a list that a dialog can host, and ticks
 * the row whose position equals the saved theme_index. Tapping a row saves its position as
 * theme_index and repaints the activity window. It then moves the tick by rebinding the old and
 * new rows, tells the listener with pro set to false, and dismisses the dialog if one was given.
 * ThemeHolder and ThemeChooserListener are also used by ProThemeAdapter, whose stored indices lie
 * above this list's range.
 */
package com.zensanix.musicplayermp3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.activities.MainActivity;

import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeHolder> {

	private Context context;
	/**
	 * Parallel arrays indexed by row position: window backgrounds and MainActivity navigation-view
	 * backgrounds.
	 */
	private TypedArray themes, drawerBackgrounds;
	private Dialog dialog;
	private int selectedIndex;
	private ThemeChooserListener listener;
	private ArrayList<Integer> highlightedIndexes;

	@Override
	public ThemeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(ThemeHolder holder, int position) {
		bindHolder(holder, position);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public ThemeAdapter setSelectedIndex(int selected) {
		this.selectedIndex = selected;
		return this;
	}

	public ThemeAdapter(Context context, Dialog dialog) {
		this.context = context;
		listener = (ThemeChooserListener) context;
		this.dialog = dialog;
		themes = context.getResources().obtainTypedArray(R.array.theme_array);
		drawerBackgrounds = context.getResources().obtainTypedArray(R.array.theme_drawer_back);
		// A stored pro theme index is at least the free count plus one, so no row here matches it
		// and none is ticked.
		selectedIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt("theme_index", 0);
		// themes that show the sticker label
		highlightedIndexes = new ArrayList<>();
		highlightedIndexes.add(1);
		highlightedIndexes.add(2);
		highlightedIndexes.add(3);
		highlightedIndexes.add(4);
	}

	public ThemeHolder createHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_row, null);
		final ThemeHolder holder = new ThemeHolder(view);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = holder.getAdapterPosition();
				// The raw row position is the stored value, unlike the offset form that
				// ProThemeAdapter writes.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("theme_index", index).apply();
				// Only MainActivity also recolours its navigation view. Any other context must be
				// an AppCompatActivity.
				if (context instanceof MainActivity) {
					((MainActivity) context).getWindow().getDecorView().setBackgroundResource(themes.getResourceId(index, 0));
					((MainActivity) context).getNavigationView().setBackgroundResource(drawerBackgrounds.getResourceId(index, 0));
				} else {
					((AppCompatActivity) context).getWindow().getDecorView().setBackgroundResource(themes.getResourceId(index, 0));
				}
				// Refreshes the old row so that bindHolder hides its tick; the tick on the tapped
				// row is shown at once, before its own rebind.
				notifyItemChanged(selectedIndex);
				holder.tickImage.setVisibility(View.VISIBLE);
				selectedIndex = index;
				notifyItemChanged(selectedIndex);
				listener.onThemeChanged(false);
				// A null dialog is allowed, for when no dialog hosts the list.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		return holder;
	}

	public void bindHolder(ThemeHolder holder, int position) {
		holder.themeSquare.setBackgroundResource(themes.getResourceId(position, 0));
		if (selectedIndex == position) {
			holder.tickImage.setVisibility(View.VISIBLE);
		} else {
			holder.tickImage.setVisibility(View.GONE);
		}
		if (highlightedIndexes.contains(position)) {
			holder.stickerText.setVisibility(View.VISIBLE);
		} else {
			holder.stickerText.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		return themes.length();
	}

	/**
	 * Row views shared by both theme adapters; ProThemeAdapter also stores a LOCKED, UNLOCKED or
	 * SELECTED string in the tick image's tag.
	 */
	public static class ThemeHolder extends RecyclerView.ViewHolder {
		public View themeSquare;
		public ImageView tickImage;
		TextView stickerText;

		public ThemeHolder(View view) {
			super(view);
			themeSquare = view.findViewById(R.id.theme_row_square);
			tickImage = (ImageView) view.findViewById(R.id.tick_image);
			stickerText = (TextView) view.findViewById(R.id.txt_theme_stick);
		}
	}

	/**
	 * pro is true from ProThemeAdapter and false from ThemeAdapter; onLockedThemeTapped receives a
	 * pro row position.
	 */
	public interface ThemeChooserListener {
		void onThemeChanged(boolean pro);

		void onLockedThemeTapped(int index);
	}
}
