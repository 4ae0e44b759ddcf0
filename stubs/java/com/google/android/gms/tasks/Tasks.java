/*
 * Stand-in for com.google.android.gms.tasks.Tasks of Google Play services (play-services-tasks),
 * which isn't here. Only forResult, which the Firebase stand-in uses. The task it gives is already
 * complete: a success listener runs at once on the caller's thread (the real one posts to the
 * main thread), a failure listener never runs.
 */
package com.google.android.gms.tasks;

public final class Tasks {
  private Tasks() {}

  public static <TResult> Task<TResult> forResult(final TResult result) {
    return new Task<TResult>() {
      @Override
      public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
      }

      @Override
      public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
      }
    };
  }
}
