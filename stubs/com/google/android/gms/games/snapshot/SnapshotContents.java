/* Stand-in for Play Games' saved-game contents: the bytes of an open snapshot. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }
}
