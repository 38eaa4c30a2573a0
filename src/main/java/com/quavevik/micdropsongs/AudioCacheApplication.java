/*
 * Stores the application context in a static field during onCreate, so NetworkUtils can reach
 * system services without a Context of its own.
 */
package com.quavevik.micdropsongs;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for NetworkUtils.
 */
public class AudioCacheApplication extends Application
{
    static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }
}
