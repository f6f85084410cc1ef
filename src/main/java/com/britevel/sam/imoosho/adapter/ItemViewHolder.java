/*
 * Holds one draft row's text view and select icon, found by id once when the holder is made, so
 * binding needs no lookups.
 */
package com.britevel.sam.imoosho.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevel.sam.imoosho.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
        contentView = (TextView) itemView.findViewById(R.id.drafts_content);
        selectView = (ImageView) itemView.findViewById(R.id.drafts_item_click);

    }

    public TextView contentView;
    public ImageView selectView;
}
