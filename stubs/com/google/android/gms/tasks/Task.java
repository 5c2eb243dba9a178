/*
 * Stands in for Google Play services' Task (not served): runs its job on a background thread and
 * hands the result, or the failure, to its listeners on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class Task<T> {
    private OnSuccessListener<? super T> onSuccess;
    private OnFailureListener onFailure;

    public Task(final Callable<T> job) {
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                T result = job.call();
                main.post(() -> {
                    if (onSuccess != null) onSuccess.onSuccess(result);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (onFailure != null) onFailure.onFailure(e);
                });
            }
        });
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Replaces the earlier listener; Play services keeps every listener and calls late ones.
        onSuccess = listener;
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        onFailure = listener;
        return this;
    }
}
