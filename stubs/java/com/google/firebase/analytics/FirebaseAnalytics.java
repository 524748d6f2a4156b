// Stand-in for Firebase Analytics (its served versions are built on AndroidX, which cannot sit
// beside this app's support library): nothing is collected or sent; the collection flag that the
// app sets is kept in the app's preferences.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class FirebaseAnalytics {
    private static final String ENABLED = "analytics_collection_enabled";
    private final SharedPreferences preferences;

    private FirebaseAnalytics(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        preferences.edit().putBoolean(ENABLED, enabled).apply();
    }

    public boolean isAnalyticsCollectionEnabled() {
        return preferences.getBoolean(ENABLED, true);
    }
}
