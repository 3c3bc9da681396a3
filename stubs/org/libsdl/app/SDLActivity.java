/*
 * Stand-in for SDL's activity, which no registry serves. The native engine is not part of this
 * build: a library that is missing is logged and the activity goes on.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    private static SDLActivity singleton;

    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        singleton = this;
        for (String library : getLibraries()) {
            Log.i(TAG, "Loading library " + library);
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Library " + library + " not loaded", e);
            }
        }
    }

    public static Context getContext() {
        return singleton;
    }
}
