/* Stand-in for Play Games' saved-game metadata. */
package com.google.android.gms.games.snapshot;

/**
 * Unlike Play Games, where this is an interface, callers construct it directly.
 */
public final class SnapshotMetadata {
    private final String uniqueName;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
