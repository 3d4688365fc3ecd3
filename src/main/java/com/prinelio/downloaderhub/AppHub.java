package com.prinelio.downloaderhub;

import android.app.Application;
import android.content.Intent;

/** The application; downloadIntent's extras carry the video that is being downloaded. */
public class AppHub extends Application {
    /**
     * Set in onCreate, so it is null until the application has been created.
     */
    public static AppHub instance;
    public Intent downloadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        downloadIntent = new Intent();
    }
}
