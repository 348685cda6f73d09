/*
 * Gives a RecyclerView that lets go of its adapter once it leaves the window, so the adapter and
 * its views are not held by a view that is no longer shown.
 */
package com.torvevio.ray.suonolires;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with true removes and recycles the existing item views as the
        // adapter is dropped.
        swapAdapter(null, true);
    }
}
