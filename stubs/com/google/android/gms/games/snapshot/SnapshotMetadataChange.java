/* Stand-in for Play Games' change to saved-game metadata; this project sets none. */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
