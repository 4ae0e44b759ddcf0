/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging of the Firebase SDK
 * (firebase-messaging), a host service that isn't here. Same package, name and signatures, only
 * the members the app calls. The token is a per-install one: a random UUID made once and kept in
 * the SharedPreferences file "firebase_standin" under "token".
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseMessaging {
  private static final String PREFS_NAME = "firebase_standin";
  private static final String KEY_TOKEN = "token";

  private final Context context;

  private FirebaseMessaging(Context context) {
    this.context = context;
  }

  /** Throws IllegalStateException, as the real one does, while no default FirebaseApp exists. */
  public static FirebaseMessaging getInstance() {
    return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
  }

  public Task<String> getToken() {
    synchronized (FirebaseMessaging.class) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String token = prefs.getString(KEY_TOKEN, null);
      if (token == null || token.trim().isEmpty()) {
        token = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_TOKEN, token).commit();
      }
      return Tasks.forResult(token);
    }
  }
}
