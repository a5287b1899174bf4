/* Stand-in for Flutter's FlutterApplication: the application base class. */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {}
