/*
 * Stand-in, not the real library: the swipe-reveal library this app was written against is not
 * served by the package registry here, so this small version takes its place. It is written from
 * what the app calls (DeviceFragment's adapter) and offers only that.
 */
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Remembers, per key (one key per list row), whether a recycled SwipeRevealLayout is open, and
 * restores that state when the layout is bound to the key again. With openOnlyOne, opening one
 * row closes every other row.
 */
public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne = false;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, final String key) {
        // A recycled layout may still be registered under the key of the row it showed before.
        Iterator<SwipeRevealLayout> it = layouts.values().iterator();
        while (it.hasNext()) {
            if (it.next() == layout) {
                it.remove();
            }
        }
        layouts.put(key, layout);

        // Restore without telling any listener, then follow this key.
        layout.setStateListener(null);
        Boolean opened = openStates.get(key);
        if (opened != null && opened) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setStateListener(new SwipeRevealLayout.StateListener() {
            @Override
            public void onStateChanged(SwipeRevealLayout changed, boolean isOpened) {
                openStates.put(key, isOpened);
                if (isOpened && openOnlyOne) {
                    closeOthers(key);
                }
            }
        });
    }

    private void closeOthers(String key) {
        for (Map.Entry<String, Boolean> entry : openStates.entrySet()) {
            if (!entry.getKey().equals(key)) {
                entry.setValue(false);
            }
        }
        for (Map.Entry<String, SwipeRevealLayout> entry : layouts.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().isOpened()) {
                entry.getValue().close(true);
            }
        }
    }
}
