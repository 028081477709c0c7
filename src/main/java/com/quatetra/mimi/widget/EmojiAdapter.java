/*
 * Supplies the cells of an emoji grid. Each cell is a square ImageView whose image resource is the
 * position added to the first emoji drawable's id. getItem returns the matching label from a
 * string array.
 */
package com.quatetra.mimi.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quatetra.mimi.R;

public class EmojiAdapter extends BaseAdapter {
    private Context mContext;
    
    int emoji_width;
    int padding;
    
    String[] labels;
    
    public EmojiAdapter(Context c) {
    	mContext = c;
    	
    	emoji_width = mContext.getResources().getDimensionPixelSize(R.dimen.emoji_in_panel_width);
    	// Inner padding is an eighth of the cell width, so 48px cells get 6px padding.
    	padding = emoji_width/8;
    	
    	labels = mContext.getResources().getStringArray(R.array.emoji_labels);
    }

    public int getCount() {
        return 91;
    }

    public Object getItem(int position) {
    	// The label array may hold fewer entries than there are cells; positions past its end give
    	// null.
    	if(position < labels.length)
    		return labels[position];
    	return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // reuse the given ImageView or create a new one for the item
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = (ImageView)convertView;
        if (iv == null) {
        	iv = new ImageView(mContext);
        	iv.setPadding(padding, padding, padding, padding);
        	iv.setLayoutParams(new AbsListView.LayoutParams(emoji_width, emoji_width));
        }

        // emoji drawables have consecutive resource ids starting at the first one
        iv.setImageResource(R.drawable.zemoji_e001+position);
        return iv;
    }
}
