/*
 * Stand-in for Google Play services' Task: an operation's result, completed once by the stand-in
 * that made it, which then tells every listener (at once when already complete).
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private boolean successful;
    private T result;
    private Exception exception;

    public synchronized boolean isSuccessful() {
        return complete && successful;
    }

    public synchronized T getResult() {
        if (!isSuccessful()) {
            throw new IllegalStateException("Task not successful", exception);
        }
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    /** Completes the task with a result. */
    public void setResult(T value) {
        finish(true, value, null);
    }

    /** Completes the task with a failure. */
    public void setException(Exception e) {
        finish(false, null, e);
    }

    private void finish(boolean success, T value, Exception e) {
        List<OnCompleteListener<T>> toTell;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task already complete");
            }
            complete = true;
            successful = success;
            result = value;
            exception = e;
            toTell = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> listener : toTell) {
            listener.onComplete(this);
        }
    }
}
