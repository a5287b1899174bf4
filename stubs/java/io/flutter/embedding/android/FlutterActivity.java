/* Stand-in for the Flutter embedding's FlutterActivity: makes the engine in onCreate and hands it to configureFlutterEngine. */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
    }

    /** Called once the engine exists, so the activity can register its channels. */
    public void configureFlutterEngine(FlutterEngine engine) {}

    /** The engine made in onCreate (null before): the host reaches the messenger through it. */
    public FlutterEngine getFlutterEngine() {
        return engine;
    }
}
