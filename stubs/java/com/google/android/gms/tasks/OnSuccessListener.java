/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener of Google Play services
 * (play-services-tasks), which isn't here. Same package, name and signature.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
  void onSuccess(TResult result);
}
