/*
 * Stand-in for com.google.android.gms.tasks.OnFailureListener of Google Play services
 * (play-services-tasks), which isn't here. Same package, name and signature.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
  void onFailure(Exception e);
}
