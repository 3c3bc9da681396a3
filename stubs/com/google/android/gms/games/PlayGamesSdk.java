/*
 * Stand-in for Play Games' SDK entry point, which no registry serves: its clients keep their
 * state in memory, so there is nothing to set up.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    public static void initialize(Context context) {}
}
