/* Stand-in for Play Games' client factory, which no registry serves. */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }
}
