/*
 * Stand-in for com.google.firebase.FirebaseApp of the Firebase SDK (firebase-common), a host
 * service that isn't here. Same package, name and signatures, only the members the app and the
 * FirebaseMessaging stand-in use. Here Firebase always counts as set up: getApps(context) makes the
 * default app on first use (the real SDK makes it at start from the app's configuration) and
 * returns it.
 */
package com.google.firebase;

import android.content.Context;
import java.util.Collections;
import java.util.List;

public class FirebaseApp {
  private static final Object LOCK = new Object();
  private static FirebaseApp defaultApp;

  private final Context applicationContext;

  private FirebaseApp(Context applicationContext) {
    this.applicationContext = applicationContext;
  }

  public static List<FirebaseApp> getApps(Context context) {
    synchronized (LOCK) {
      Context appContext = context.getApplicationContext();
      if (appContext == null) {
        appContext = context;
      }
      if (defaultApp == null || defaultApp.applicationContext != appContext) {
        defaultApp = new FirebaseApp(appContext);
      }
      return Collections.singletonList(defaultApp);
    }
  }

  public static FirebaseApp getInstance() {
    synchronized (LOCK) {
      if (defaultApp == null) {
        throw new IllegalStateException(
            "Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
      }
      return defaultApp;
    }
  }

  public Context getApplicationContext() {
    return applicationContext;
  }
}
