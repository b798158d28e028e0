/*
 * RecyclerView that drops its adapter when it leaves its window, so a later reattach shows no
 * items until an adapter is set again.
 */
package com.gartano.mp3.koplo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Passing true to swapAdapter removes and recycles the item views already on screen.
        super.onDetachedFromWindow();

        // Replace the current adapter with null once the view leaves the window
        swapAdapter(null, true);
    }
}
