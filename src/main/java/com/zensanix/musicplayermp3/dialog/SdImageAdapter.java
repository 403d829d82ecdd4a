/*
 * Shows one image row per drawable resource id in the given array, in array order, and the row
 * count is the array length.
 */
package com.zensanix.musicplayermp3.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zensanix.musicplayermp3.R;

public class SdImageAdapter extends RecyclerView.Adapter<SdImageAdapter.SdImageHolder>{

    /**
     * Drawable resource ids, one per row; the array reference is kept rather than copied, so later
     * changes to it show up on rebind.
     */
    private int[] images;

    public SdImageAdapter(int[] images) {
        this.images = images;
    }

    @Override
    public SdImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(SdImageHolder holder, int position) {
        bindHolder(holder,position);
    }


    public SdImageHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sd_dialog,null);
        return new SdImageHolder(view);
    }


    public void bindHolder(SdImageHolder holder,int position){
        holder.image.setImageResource(images[position]);
    }


    @Override
    public int getItemCount() {
        return images.length;
    }

    public class SdImageHolder extends RecyclerView.ViewHolder{

        ImageView image;

        public SdImageHolder(View itemView) {
            super(itemView);

            // The ImageView is looked up once per holder and reused on every bind.
            image = (ImageView)itemView.findViewById(R.id.image_sd);

        }
    }
}
