// Stand-in for Google Play services' Task (host service, not rebuilt): a task the stand-ins hand out completed,
// so each listener runs at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {

    private final T result;

    /** A successfully completed task. */
    public Task(T result) {
        this.result = result;
    }

    /**
     * Calls back inline, where Play services posts to the main thread.
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public boolean isSuccessful() {
        return true;
    }

    public Exception getException() {
        return null;
    }

    public T getResult() {
        return result;
    }
}
