/*
 * RecyclerView that drops its adapter when removed from the window, passing true to swapAdapter so
 * the current item views are removed and recycled as in an ordinary adapter change.
 */
package com.Vellenia.nokiaringthone.jamandulu;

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
        super.onDetachedFromWindow();
        // Let go of the adapter once this view leaves the window.
        swapAdapter(null, true);
    }
}
