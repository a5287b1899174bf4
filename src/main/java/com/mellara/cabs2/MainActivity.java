package com.mellara.cabs2;

import io.flutter.embedding.android.d_2;
import io.flutter.embedding.engine.FlutterEngine;

import push.PushManager;

import channel.MethodCall;
import channel.MethodChannel;

    public class MainActivity extends d_2 {

        @Override
        public void C(FlutterEngine flutterEngine) {
            super.C(flutterEngine);

            // The channel name must match the one used on the Dart side. Calls arrive on the
            // platform thread through handleMethodCall.
            new MethodChannel(flutterEngine.h().j(), "ie.imobile.xtremepush/flutter").setMethodCallHandler((call, result) -> handleMethodCall(call, result));       }


        private void handleMethodCall(MethodCall call, MethodChannel.Result result) {

            // Method names and argument keys must match the Dart calls exactly. Unmatched names
            // are answered as not implemented.
            switch (call.a) {
                case "hitEvent":
                    String event = call.a("xpEvent");
                    PushManager.instance.hitEvent(event);
                    break;

                case "hitTag":
                    String tag = call.a("xpTag");
                    PushManager.instance.hitTag(tag);
                    break;

                case "hitTagWithValue":
                    String tagKey = call.a("xpTag");
                    String tagValue = call.a("xpTagValue");
                    PushManager.instance.hitTagWithValue(tagKey, tagValue);
                    break;

                case "setUser":
                    String extId = call.a("xp_user_id");
                    PushManager.instance.setUser(extId);
                    break;

                case "setTempUser":
                    String tempId = call.a("xp_temp_user_id");
                    PushManager.instance.setTempUser(tempId);
                    break;

                case "openInbox":
                    PushManager.instance.openInbox(this);
                    break;

                case "setSubscription":
                    // Unboxing to boolean throws if subscription_flag is missing or null.
                    boolean isSubscribed = call.a("subscription_flag");
                    PushManager.instance.setSubscription(isSubscribed);
                    break;

                default:
                    result.notImplemented();
                    return;
            }
            result.success(null);
        }
    }
