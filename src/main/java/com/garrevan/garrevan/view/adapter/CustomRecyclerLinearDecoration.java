/*
 * Gives every item after the first a left offset of spacing pixels, so the gaps fall only between
 * neighbouring items.
 */
package com.garrevan.garrevan.view.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerLinearDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public CustomRecyclerLinearDecoration( int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        //获取当前view的position
        int pos = parent.getChildAdapterPosition(view);
        //除第一项外，每项左侧留出间距
        if(pos > 0){
            // A view with no adapter position gets NO_POSITION (-1), which falls to the zero
            // offset below just like the first item.
            outRect.left = spacing;
        }else{
            outRect.left = 0;
        }
    }
}
