package com.telvolia.bleepaper.utils;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * StaggeredGridLayoutManager that logs and skips a layout pass failing with
 * IndexOutOfBoundsException, which happens when the adapter's list changed without a notify yet.
 */
public class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    private static final String TAG = "WrapContentSGLM";

    public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren: " + e.getMessage());
        }
    }
}
