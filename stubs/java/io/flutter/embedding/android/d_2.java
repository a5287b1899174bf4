/* Stand-in for the Flutter embedding's FlutterActivity: makes the engine in onCreate and hands it to C. */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class d_2 extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        C(engine);
    }

    /** Called once the engine exists, so the activity can register its channels. */
    public void C(FlutterEngine engine) {}

    /** The engine made in onCreate (null before): the host reaches the messenger through it. */
    public FlutterEngine getFlutterEngine() {
        return engine;
    }
}
