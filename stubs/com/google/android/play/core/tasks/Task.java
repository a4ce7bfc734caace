// Stand-in for Play Core's Task (host service, not rebuilt): a task the review stand-in hands out completed,
// so each listener runs at once.
package com.google.android.play.core.tasks;

public class Task<T> {

    private final T result;

    /** A successfully completed task. */
    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public T getResult() {
        return result;
    }
}
