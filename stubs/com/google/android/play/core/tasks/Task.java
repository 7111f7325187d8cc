// Stand-in for Play Core tasks (not the real library): the pending result of an operation.
package com.google.android.play.core.tasks;

public abstract class Task<T> {

    /** Registers a listener for the result; returns this task. */
    public abstract Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener);
}
