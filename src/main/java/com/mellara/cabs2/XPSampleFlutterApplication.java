package com.mellara.cabs2;

import io.flutter.app.FlutterApplication;

import push.PushManager;

/**
 * XPSampleFlutterApp class initalizes the PushManager class and passes the AppKey and SenderId
 * as parameters
 */

public class XPSampleFlutterApplication extends FlutterApplication {

    private String className;

    @Override
    public void onCreate() {
        super.onCreate();

        className = getClass().getSimpleName();

        //Initializing the Push Maneger with App key and sender id
        new PushManager.Builder("YOUR_APP_KEY", "YOUR_SENDER_ID").initialize(this);
    }

}
