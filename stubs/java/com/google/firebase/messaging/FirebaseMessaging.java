/* Stand-in for Firebase Cloud Messaging's FirebaseMessaging: hands out this install's push token. */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Completes, on the main thread as the service answers, with this install's token, made once
     * and kept; fails when the app was never initialised.
     */
    public synchronized Task<String> getToken() {
        Task<String> task = new Task<>();
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            task.setException(new IllegalStateException("Default FirebaseApp is not initialized"));
            return task;
        }
        Context context = app.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("messaging_token", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        final String result = token;
        new Handler(Looper.getMainLooper()).post(() -> task.setResult(result));
        return task;
    }
}
