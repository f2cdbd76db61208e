package com.telvolia.bleepaper.utils;

/**
 * Called on each registered fragment once the activity has been granted every permission asked
 * for with request code 2.
 */
public interface PermissionFragmentListener {
    void onPermissionReturnResult();
}
