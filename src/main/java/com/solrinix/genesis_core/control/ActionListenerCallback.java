package com.solrinix.genesis_core.control;

import android.util.SparseArray;

/** Told when an action that runs in the background ends: key 0 holds the status, key 1 the message. */
public interface ActionListenerCallback {
    void onActionComplete(SparseArray<String> params);

    void onActionError(Throwable error);
}
