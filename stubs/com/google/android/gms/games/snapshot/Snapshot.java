/* Stand-in for Play Games' saved game: its metadata and its contents. */
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, byte[] data) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
