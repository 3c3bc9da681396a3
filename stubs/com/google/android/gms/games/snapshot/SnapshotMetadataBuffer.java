/* Stand-in for Play Games' list of saved-game metadata. */
package com.google.android.gms.games.snapshot;

import java.util.Iterator;
import java.util.List;

public final class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata> {
    private final List<SnapshotMetadata> list;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> list) {
        this.list = list;
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return list.iterator();
    }

    public void release() {
        list.clear();
    }
}
