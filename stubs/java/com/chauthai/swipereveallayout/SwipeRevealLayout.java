/*
 * Stand-in, not the real library: the swipe-reveal library this app was written against is not
 * served by the package registry here, so this small version takes its place. It is written from
 * what the app calls (DeviceFragment and itemview_device) and offers only that.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row with two children: the first (secondary) view sits at the right edge under the second
 * (main) view. Swiping the main view left, or open(), slides it aside and reveals the secondary
 * view; swiping right, or close(), covers it again. While closed the secondary view is
 * INVISIBLE, so taps cannot reach it through the main view.
 */
public class SwipeRevealLayout extends FrameLayout {

    /** Told when the row settles open or closed; used by ViewBinderHelper. */
    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private static final int ANIMATION_MS = 200;

    private final int touchSlop;
    private boolean opened = false;
    private boolean dragging = false;
    private boolean animating = false;
    private float downX;
    private float downY;
    private float downTranslation;
    private StateListener stateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animation) {
        settle(true, animation);
    }

    public void close(boolean animation) {
        settle(false, animation);
    }

    void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    private View secondaryView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View mainView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** How far the main view moves left when open: the secondary view's width. */
    private float openOffset() {
        View secondary = secondaryView();
        return secondary == null ? 0 : -secondary.getWidth();
    }

    private void settle(boolean open, boolean animation) {
        boolean changed = opened != open;
        opened = open;
        final View main = mainView();
        final View secondary = secondaryView();
        if (main != null) {
            animating = false;
            main.animate().cancel();
            float target = open ? openOffset() : 0;
            if (open) {
                secondary.setVisibility(VISIBLE);
            }
            if (animation && main.getTranslationX() != target) {
                animating = true;
                main.animate().translationX(target).setDuration(ANIMATION_MS)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                animating = false;
                                secondary.setVisibility(opened ? VISIBLE : INVISIBLE);
                            }
                        });
            } else {
                main.setTranslationX(target);
                secondary.setVisibility(open ? VISIBLE : INVISIBLE);
            }
        }
        if (changed && stateListener != null) {
            stateListener.onStateChanged(this, open);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // open(false) may come before the first layout, when the secondary width is still 0.
        View main = mainView();
        if (main != null && !dragging && !animating) {
            main.setTranslationX(opened ? openOffset() : 0);
            secondaryView().setVisibility(opened ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mainView() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                // A child (the Bind or Detail view) got the press; take it over on a side swipe.
                return dragging || beginDragIfHorizontal(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View main = mainView();
        if (main == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing under the finger took the press: keep the gesture to watch for a swipe.
                startTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || beginDragIfHorizontal(event)) {
                    float x = downTranslation + event.getX() - downX;
                    main.setTranslationX(Math.max(openOffset(), Math.min(0, x)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    disallowParentIntercept(false);
                    // Past half way counts as open.
                    settle(main.getTranslationX() < openOffset() / 2, true);
                }
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        downTranslation = mainView().getTranslationX();
        dragging = false;
    }

    private boolean beginDragIfHorizontal(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        float dy = Math.abs(event.getY() - downY);
        if (dx > touchSlop && dx > dy) {
            dragging = true;
            animating = false;
            mainView().animate().cancel();
            secondaryView().setVisibility(VISIBLE);
            // The list must not scroll or steal the gesture while the row follows the finger.
            disallowParentIntercept(true);
        }
        return dragging;
    }

    private void disallowParentIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
