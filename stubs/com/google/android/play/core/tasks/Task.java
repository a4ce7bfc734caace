// Stand-in for Play Core's Task (host service, not rebuilt): a task the review stand-in hands out completed;
// as in Play, its listeners run later on the main thread, never within addOnCompleteListener.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private final T result;

    /** A successfully completed task. */
    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public T getResult() {
        return result;
    }
}
