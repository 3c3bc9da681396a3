/*
 * Stand-in for Play Games' saved-games client. The cloud, a game's server, is not rebuilt: one
 * in-memory store of named snapshots, shared by every client. It makes no conflicts; a client
 * can't reopen a snapshot it holds open.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SnapshotsClient {
    private static final Map<String, Snapshot> store = new LinkedHashMap<>();
    private static long lastTimestamp;
    private final Set<String> open = new HashSet<>();

    /**
     * conflictPolicy is ignored here, whereas Play Games uses it to resolve conflicting saves.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound,
            int conflictPolicy) {
        return Tasks.call(() -> {
            Snapshot stored = store.get(name);
            if (stored == null && !createIfNotFound) {
                throw new FileNotFoundException(name);
            }
            if (!open.add(name)) {
                throw new IllegalStateException(name + " is open");
            }
            return new DataOrConflict<>(stored == null
                    ? new Snapshot(new SnapshotMetadata(name, 0), new byte[0])
                    : new Snapshot(stored.getMetadata(), stored.getSnapshotContents().readFully()));
        });
    }

    /**
     * forceReload is ignored; in Play Games it clears cached data and asks the server.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        return Tasks.call(() -> {
            ArrayList<SnapshotMetadata> list = new ArrayList<>();
            for (Snapshot snapshot : store.values()) {
                list.add(snapshot.getMetadata());
            }
            return new AnnotatedData<>(new SnapshotMetadataBuffer(list));
        });
    }

    /**
     * The metadata change is ignored here, while Play Games applies it to the stored snapshot.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot,
            SnapshotMetadataChange change) {
        return Tasks.call(() -> {
            lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            SnapshotMetadata metadata =
                    new SnapshotMetadata(snapshot.getMetadata().getUniqueName(), lastTimestamp);
            store.put(metadata.getUniqueName(),
                    new Snapshot(metadata, snapshot.getSnapshotContents().readFully()));
            open.remove(metadata.getUniqueName());
            return metadata;
        });
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        open.remove(snapshot.getMetadata().getUniqueName());
        return Tasks.forResult(null);
    }

    public static final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return data == null;
        }

        public T getData() {
            return data;
        }
    }
}
