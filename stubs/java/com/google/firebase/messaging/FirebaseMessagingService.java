/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of the Firebase SDK
 * (firebase-messaging), a host service that isn't here. Same package, name and signatures, only
 * the members the app uses. Nothing delivers messages or tokens to it here; onNewToken is the hook
 * the app overrides (a test can call it on a service built by Robolectric).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
