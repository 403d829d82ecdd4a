/*
 * Lists the pro themes from theme_pro_array as tappable swatches and marks each row as locked,
 * unlocked or selected. The constructor reads the shared theme_index preference and a JSON list of
 * row positions stored under LOCKED. bindHolder turns these into a string tag on the tick image,
 * and the click listener built in createHolder reads that tag to either apply the theme or report
 * a locked tap. Pro themes share the theme_index key with ThemeAdapter, but they are stored offset
 * by the free theme count plus one. The context must implement ThemeAdapter.ThemeChooserListener,
 * and taps on unlocked rows cast it to ThemeChooserActivity or AppCompatActivity.
 */
package com.zensanix.musicplayermp3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.activities.ThemeChooserActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ProThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeHolder> {

	private static final String TAG = ProThemeAdapter.class.getSimpleName();
	private Context context;
	private TypedArray proThemes, proDrawers;
	private ThemeAdapter.ThemeChooserListener listener;
	private int selectedIndex;
	/**
	 * Number of free themes in theme_array; it sets the offset between a pro row position and its
	 * stored theme_index value.
	 */
	private int freeCount;
	/**
	 * Row positions listed here are shown as unlocked; it is never null once the constructor
	 * returns.
	 */
	private ArrayList<Integer> lockedThemes = new ArrayList<>();

	@Override
	public ThemeAdapter.ThemeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(ThemeAdapter.ThemeHolder holder, int position) {
		bindHolder(holder, position);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public ArrayList<Integer> getLockedThemes() {
		return lockedThemes;
	}

	public ProThemeAdapter(Context context, Dialog dialog) {
		this.context = context;
		listener = (ThemeAdapter.ThemeChooserListener) context;
		proThemes = context.getResources().obtainTypedArray(R.array.theme_pro_array);
		proDrawers = context.getResources().obtainTypedArray(R.array.theme_pro_drawer);
		// No row reads the drawer colours, so that array is given back at once.
		proDrawers.recycle();
		TypedArray themes = context.getResources().obtainTypedArray(R.array.theme_array);
		freeCount = themes.length();
		themes.recycle();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Reverses the offset written on click: with 10 free themes, a stored 13 gives row 2,
		// while a stored free index such as 3 gives -2, which matches no row.
		selectedIndex = pref.getInt("theme_index", 0) - freeCount - 1;
		Gson gson = new Gson();
		String response = pref.getString("LOCKED", "");
		//Define type for gson
		Type dataType = new com.google.gson.reflect.TypeToken<ArrayList<Integer>>() {
		}.getType();
		try {
			lockedThemes = gson.fromJson(response, dataType);
		} catch (JsonSyntaxException | NumberFormatException e) {
			e.printStackTrace();
			lockedThemes = new ArrayList<>();
		}
		// A null parse result becomes an empty list, so every pro row is then shown locked.
		if (lockedThemes == null) {
			lockedThemes = new ArrayList<>();
		}
	}

	public ProThemeAdapter setSelectedIndex(int selected) {
		this.selectedIndex = selected;
		return this;
	}

	public ThemeAdapter.ThemeHolder createHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_row, null);
		final ThemeAdapter.ThemeHolder holder = new ThemeAdapter.ThemeHolder(view);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = holder.getAdapterPosition();
				Log.d(TAG, "onClick: " + index);
				Log.d(TAG, "onClick: " + holder.tickImage.getTag().toString());
				// Inverse of the constructor's formula: with 10 free themes, row 2 is stored as
				// 13.
				final int newIndex = freeCount + index + 1;
				Log.d(TAG, "onClick: newIndex " + newIndex);

				// if theme is available and unlocked
				if (holder.tickImage.getTag().equals("UNLOCKED")) {
					PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("theme_index", newIndex).apply();
					// A ThemeChooserActivity only gets its window background changed; any other
					// context is cast to AppCompatActivity and also gets its action bar
					// recoloured.
					if (context instanceof ThemeChooserActivity) {
						((ThemeChooserActivity) context).getWindow().getDecorView().setBackgroundResource(proThemes.getResourceId(index, 0));
					} else {
						((android.support.v7.app.AppCompatActivity) context).getWindow().getDecorView().setBackgroundResource(proThemes.getResourceId(index, 0));
						((android.support.v7.app.AppCompatActivity) context).getSupportActionBar().setBackgroundDrawable(android.support.v4.content.ContextCompat.getDrawable(context, proThemes.getResourceId(index, 0)));
					}
					// Rebinds the previously selected row so it goes back to its lock state; the
					// new row is then rebound with its SELECTED tag.
					notifyItemChanged(selectedIndex);
					holder.tickImage.setImageResource(R.drawable.ic_done_white_24dp);
					holder.tickImage.setVisibility(View.VISIBLE);

					selectedIndex = index;
					notifyItemChanged(selectedIndex);
					listener.onThemeChanged(true);
				} else if (holder.tickImage.getTag().equals("LOCKED")) {
					// Rows tagged SELECTED match neither branch, so tapping the current theme does
					// nothing.
					listener.onLockedThemeTapped(index);
				}
			}
		});
		return holder;
	}

	public void bindHolder(ThemeAdapter.ThemeHolder holder, final int position) {
		holder.themeSquare.setBackgroundResource(proThemes.getResourceId(position, 0));
		holder.tickImage.setVisibility(View.VISIBLE);
		// Every bind resets the row to the locked look first because holders are recycled; the
		// checks below then override it, and SELECTED wins over UNLOCKED.
		holder.tickImage.setTag("LOCKED");
		holder.tickImage.setImageResource(R.drawable.ic_lock_outline_24dp);

		// the tickImage tag is read in onClickListener
		if (lockedThemes != null && lockedThemes.contains(position)) {
			holder.tickImage.setVisibility(View.GONE);
			holder.tickImage.setTag("UNLOCKED");
		}
		// the selected theme shows a tick
		if (selectedIndex == position) {
			holder.tickImage.setVisibility(View.VISIBLE);
			holder.tickImage.setTag("SELECTED");
			holder.tickImage.setImageResource(R.drawable.ic_done_white_24dp);
		}
	}

	@Override
	public int getItemCount() {
		return proThemes.length();
	}
}
