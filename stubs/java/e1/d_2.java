/* Stand-in for FirebaseApp's initializeApp: keeps the application context for FirebaseMessaging. */
package e1;

import android.content.Context;

public class d_2 {
    private static Context appContext;

    public static synchronized void p(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The application context given to p(), or null when the app was never initialised. */
    public static synchronized Context getApplicationContext() {
        return appContext;
    }
}
