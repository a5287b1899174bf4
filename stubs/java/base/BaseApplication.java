/* Stand-in for Flutter's FlutterApplication: the application base class. */
package base;

import android.app.Application;

public class BaseApplication extends Application {}
