/*
 * Detaches and recycles its adapter's views when the list leaves its window, so the adapter is no
 * longer held by this view.
 */
package com.mivorio.dev445584.app1024500;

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
        // Passing true removes and recycles the current child views as the adapter is cleared, so
        // none of them stay attached to this view.
        swapAdapter(null, true);
    }
}
