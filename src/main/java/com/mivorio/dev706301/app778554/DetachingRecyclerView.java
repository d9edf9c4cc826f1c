/*
 * RecyclerView that drops its adapter whenever the view leaves its window; the constructors only
 * forward to the superclass.
 */
package com.mivorio.dev706301.app778554;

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
        // Passing true also recycles the current item views; after reattachment the list stays
        // empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
