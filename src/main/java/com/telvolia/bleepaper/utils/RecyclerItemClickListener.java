package com.telvolia.bleepaper.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports touches on the rows of a RecyclerView: onTouchDown when a finger lands on a row,
 * onLongItemClick when it is held there, and onTouchUp for that same row when the gesture ends
 * (lifted or cancelled). Touches that start outside every row report nothing. The events are never
 * consumed, so the rows and their children still get them.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onLongItemClick(View view, int position);

        void onTouchDown(View view, int position);

        void onTouchUp(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;
    /**
     * Row under the finger at ACTION_DOWN, null when the touch started outside every row.
     */
    private View touchedView;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerItemClickListener.this.listener.onLongItemClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    /**
     * Positions come from getChildAdapterPosition and may be RecyclerView.NO_POSITION (-1).
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = view.findChildViewUnder(e.getX(), e.getY());
                if (touchedView != null) {
                    listener.onTouchDown(touchedView, view.getChildAdapterPosition(touchedView));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchedView != null) {
                    View upView = touchedView;
                    touchedView = null;
                    listener.onTouchUp(upView, view.getChildAdapterPosition(upView));
                }
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
