// Stand-in for Play Core tasks (not the real library): receives the result of a Task.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {

    void onSuccess(T result);
}
