package com.telvolia.bleepaper.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide registry of the fragments waiting for a permission result. A listener is held at
 * most once, and getFragmentListeners returns a copy, so a listener may add or remove listeners
 * while the result is being delivered.
 */
public class PermissionFragmentManager {
    private static final PermissionFragmentManager instance = new PermissionFragmentManager();
    private final List<PermissionFragmentListener> fragmentListeners = new ArrayList<>();

    private PermissionFragmentManager() {

    }

    public static PermissionFragmentManager getInstance() {
        return instance;
    }

    public void addFragmentListener(PermissionFragmentListener listener) {
        if (!fragmentListeners.contains(listener)) {
            fragmentListeners.add(listener);
        }
    }

    public void removeFragmentListener(PermissionFragmentListener listener) {
        fragmentListeners.remove(listener);
    }

    public List<PermissionFragmentListener> getFragmentListeners() {
        return new ArrayList<>(fragmentListeners);
    }
}
