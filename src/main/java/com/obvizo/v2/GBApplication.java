/*
 * Stores the application context statically on start-up so getAppContext can hand it out; it is
 * null before onCreate runs.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

public class GBApplication extends Application {

    private static Context mAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mAppContext;
    }
}
