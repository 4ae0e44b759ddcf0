/*
 * Stand-in for com.google.android.gms.tasks.Task of Google Play services (play-services-tasks),
 * which comes with the Firebase SDK, a host service that isn't here. Same package, name and
 * signatures, only the members the app and the Firebase stand-in use.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
  public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

  public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
