/*
 * Bridges Dart calls on a Flutter method channel to the push SDK wrapper. configureFlutterEngine
 * registers the channel on the engine's binary messenger, and each incoming call goes to
 * handleMethodCall. handleMethodCall reads named arguments, forwards them to the shared
 * PushManager instance and then replies. Each recognised call is answered with a null success once
 * its PushManager call returns, and unknown names get notImplemented.
 */
package com.mellara.cabs2;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import push.PushManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

    public class MainActivity extends FlutterActivity {

        @Override
        public void configureFlutterEngine(FlutterEngine flutterEngine) {
            super.configureFlutterEngine(flutterEngine);

            // The channel name must be exactly the one the Dart side opens, or calls never reach
            // this handler.
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "ie.imobile.xtremepush/flutter").setMethodCallHandler((call, result) -> handleMethodCall(call, result));
        }


        private void handleMethodCall(MethodCall call, MethodChannel.Result result) {

            // Method names and argument keys must match the Dart calls exactly. Unmatched names
            // are answered as not implemented.
            switch (call.method) {
                case "hitEvent":
                    String event = call.argument("xpEvent");
                    PushManager.instance.hitEvent(event);
                    break;

                case "hitTag":
                    String tag = call.argument("xpTag");
                    PushManager.instance.hitTag(tag);
                    break;

                case "hitTagWithValue":
                    String tagKey = call.argument("xpTag");
                    String tagValue = call.argument("xpTagValue");
                    PushManager.instance.hitTagWithValue(tagKey, tagValue);
                    break;

                case "setUser":
                    String extId = call.argument("xp_user_id");
                    PushManager.instance.setUser(extId);
                    break;

                case "setTempUser":
                    String tempId = call.argument("xp_temp_user_id");
                    PushManager.instance.setTempUser(tempId);
                    break;

                case "openInbox":
                    // Passes this activity, not the application, as the context the inbox is
                    // opened from.
                    PushManager.instance.openInbox(this);
                    break;

                case "setSubscription":
                    // The value is unboxed to a primitive, so the Dart side must always send this
                    // key with a boolean.
                    boolean isSubscribed = call.argument("subscription_flag");
                    PushManager.instance.setSubscription(isSubscribed);
                    break;

                default:
                    result.notImplemented();
                    // Returns early so the null success below is not also sent after
                    // notImplemented, since a result may be answered only once.
                    return;
            }
            result.success(null);
        }
    }
