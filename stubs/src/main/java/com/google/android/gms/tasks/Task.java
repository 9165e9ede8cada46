/*
 * Stand-in for Google Play services Tasks: not the real library. A task runs its work on the main
 * looper and then calls its listeners there, in the order they were added; a listener added after
 * the task finished is called at once.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class Task<TResult> {
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    private Task() {
    }

    /** A task completed later on the main looper with what work returns or throws. */
    public static <T> Task<T> onMainLooper(Callable<T> work) {
        Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                task.result = work.call();
            } catch (Exception error) {
                task.exception = error;
            }
            task.complete = true;
            for (Runnable listener : task.listeners) listener.run();
            task.listeners.clear();
        });
        return task;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return listen(() -> { if (exception == null) listener.onSuccess(result); });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return listen(() -> { if (exception != null) listener.onFailure(exception); });
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return listen(() -> listener.onComplete(this));
    }

    private Task<TResult> listen(Runnable listener) {
        if (complete) listener.run();
        else listeners.add(listener);
        return this;
    }
}
