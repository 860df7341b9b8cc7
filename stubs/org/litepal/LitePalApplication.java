// Stand-in for LitePal's application class (the library is served by no registry reached here):
// it only hands the application context to the DataSupport stand-in.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        // Returns null before onCreate, where LitePal throws instead.
        return sContext;
    }
}
