/*
 * Connects native game code to Play Games cloud saves for one snapshot named "data": init() signs
 * the player in and loads it once, reporting the bytes through nativeOnLoadCompleted; save()
 * writes bytes back and reports through nativeOnSaveCompleted. checkForChanges() compares the
 * server's modification time with the last one seen and raises nativeOnChange when they differ.
 * All state is static. Snapshot access takes turns through createOpenTask() and setClosed(), so
 * every operation must release its turn or all later opens wait. Once a change is detected,
 * nothing here clears savingDisabled, and restartApp() relaunches the app.
 */
package org.valtara.pgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

public final class PGSBridge {
    private PGSBridge() {}

    private static final String TAG = "PGSBridge";
    private static SnapshotsClient client;
    /**
     * Last server modification time this process has loaded or committed, -1 before either;
     * checkSnapshot compares against it.
     */
    private static long lastKnownTime = -1;
    private static boolean hasInit = false;
    /**
     * Set when another writer's change is detected; from then on save() refuses every write.
     */
    private static boolean savingDisabled = false;
    /**
     * True while some operation holds the snapshot turn, including while handing it to a queued
     * waiter.
     */
    private static boolean opened = false;
    // Waiters for the snapshot to be closed again; released one at a time in setClosed()
    private static List<TaskCompletionSource<Void>> pendingOpenTasks = new ArrayList<>();

    /**
     * Result codes passed to the native load and save callbacks.
     */
    private static int RESULT_OK = 0;
    private static int RESULT_ERROR = 1;
    private static int RESULT_LOCAL_USER = 2;

    /**
     * The cast assumes the SDL context is the running Activity.
     */
    private static Activity activity() {
        return (Activity) SDLActivity.getContext();
    }

    private static native void nativeOnLoadCompleted(int result, byte[] data);
    private static native void nativeOnSaveCompleted(int result);
    private static native void nativeOnChange();

    /**
     * Returns early until onAuth() has created the client, that is, before sign-in succeeds.
     */
    private static void checkForChanges() {
        if (client == null) {
            Log.w(TAG, "checkForChanges: client is null");
            return;
        }

        Log.d(TAG, "checkForChanges");
        // Waits for the turn, then asks load() to force a reload from the server; the outer
        // completion listener releases the turn whether the load succeeded or failed.
        createOpenTask().addOnCompleteListener(task -> client.load(true).addOnSuccessListener(result -> {
            SnapshotMetadataBuffer buffer = result.get();
            if (buffer == null) {
                return;
            }

            for (SnapshotMetadata metadata : buffer) {
                // Only the snapshot named "data" is compared; others in the list are ignored.
                if (!metadata.getUniqueName().equals("data")) {
                    continue;
                }

                checkSnapshot(metadata);
            }

            buffer.release();
        }).addOnCompleteListener(task2 -> {
            setClosed();
        }));
    }

    /**
     * Returns false and flags a change when the timestamp differs from lastKnownTime; for example
     * with lastKnownTime 1000 and a timestamp of 1500 it disables saving, stores 1500 and calls
     * nativeOnChange, and a second check at 1500 then returns true.
     */
    public static boolean checkSnapshot(SnapshotMetadata metadata) {
        long newTime = metadata.getLastModifiedTimestamp();
        // A timestamp of zero or below is treated as no change.
        if (newTime <= 0L) {
            return true;
        }

        Log.d(TAG, "checkSnapshot: " + newTime);
        if (newTime != lastKnownTime) {
            Log.d(TAG, "checkSnapshot: change detected, " + newTime +
                    " != " + lastKnownTime);
            savingDisabled = true;
            lastKnownTime = newTime;
            nativeOnChange();
            return false;
        }
        return true;
    }

    /**
     * Resolves at once and marks the snapshot open when nothing is open; otherwise it is queued
     * until setClosed() hands it the turn.
     */
    public static Task<Void> createOpenTask() {
        TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        if (opened) {
            pendingOpenTasks.add(task);
        } else {
            opened = true;
            task.setResult(null);
        }
        return task.getTask();
    }

    /**
     * Idempotent; hasInit is set before the availability check, so a failed check is not retried
     * on a later call.
     */
    public static void init() {
        if (hasInit) {
            return;
        }

        PlayGamesSdk.initialize(SDLActivity.getContext());

        hasInit = true;
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity()) != ConnectionResult
                .SUCCESS) {
            Log.e(TAG, "Google Play Services not available");
            // Each failure path below reports RESULT_LOCAL_USER with no data.
            nativeOnLoadCompleted(RESULT_LOCAL_USER, null);
            return;
        }

        GamesSignInClient signInClient = PlayGames.getGamesSignInClient(activity());
        // Tries the silent authentication check first and runs the interactive signIn() only when
        // that reports not authenticated.
        signInClient.isAuthenticated().addOnSuccessListener(authResult -> {
            if (authResult.isAuthenticated()) {
                Log.d(TAG, "Already authenticated");
                onAuth();
            } else {
                signInClient.signIn().addOnSuccessListener(signInResult -> {
                    if (!signInResult.isAuthenticated()) {
                        Log.e(TAG, "signIn: not authenticated");
                        nativeOnLoadCompleted(RESULT_LOCAL_USER, null);
                        return;
                    }

                    Log.d(TAG, "signIn successful");
                    onAuth();
                }).addOnFailureListener(e -> {
                    Log.e(TAG, "signIn failed", e);
                    nativeOnLoadCompleted(RESULT_LOCAL_USER, null);
                });
            }
        }).addOnFailureListener(e -> {
            Log.e(TAG, "isAuthenticated failed", e);
            nativeOnLoadCompleted(RESULT_LOCAL_USER, null);
        });
    }

    private static void onAuth() {
        // The client is set only here, after authentication succeeds.
        client = PlayGames.getSnapshotsClient(activity());
        loadInitial();
    }

    private static void loadInitial() {
        Log.d(TAG, "loadInitial");
        // Opens without creating; a conflict is reported both as a load error and as a change.
        open(false).addOnSuccessListener(s -> {
            if (s.isConflict()) {
                Log.w(TAG, "loadInitial: conflict");
                nativeOnLoadCompleted(RESULT_ERROR, null);
                nativeOnChange();
                return;
            }

            Snapshot data = s.getData();

            // Recorded before reading, so a later checkSnapshot compares against the version that
            // was loaded.
            lastKnownTime = data.getMetadata().getLastModifiedTimestamp();

            try {
                byte[] buffer = data.getSnapshotContents().readFully();
                Log.d(TAG, "loadInitial: snapshot loaded");
                nativeOnLoadCompleted(RESULT_OK, buffer);
            } catch (IOException e) {
                Log.e(TAG, "Snapshot read failed", e);
                nativeOnLoadCompleted(RESULT_ERROR, null);
            }
            // Only read, so the snapshot is discarded rather than committed; the completion
            // listener then releases the turn on success and on failure alike.
            client.discardAndClose(data);
        }).addOnFailureListener(e -> {
            Log.e(TAG, "Open snapshot failed", e);
            nativeOnLoadCompleted(RESULT_ERROR, null);
        }).addOnCompleteListener(task -> setClosed());
    }

    /**
     * Opens the snapshot once its queued turn arrives; every caller must end with setClosed() or
     * later opens wait forever.
     */
    public static Task<SnapshotsClient.DataOrConflict<Snapshot>> open(boolean createIfNotFound) {
        return createOpenTask().continueWithTask(task -> client.open("data", createIfNotFound, 3));
    }

    public static void restartApp() {
        Context context = SDLActivity.getContext();
        // Builds a task-clearing intent for this package's launch activity, starts it, then ends
        // the current process with status 0.
        Intent intent = Intent.makeRestartActivityTask(context
                .getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .getComponent());
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Each path below, including an open failure, calls setClosed() exactly once: directly on
     * early exits, or through the commit task's completion listener.
     */
    public static void save(byte[] data) {
        Log.d(TAG, "save: " + data.length);

        open(true).addOnSuccessListener(s -> {
            // A conflict result carries no snapshot, so only a non-conflict result is discarded.
            if (savingDisabled) {
                if (!s.isConflict()) {
                    client.discardAndClose(s.getData());
                }
                setClosed();
                nativeOnSaveCompleted(RESULT_ERROR);
                Log.w(TAG, "save: saving disabled");
                return;
            }

            if (s.isConflict()) {
                setClosed();
                nativeOnChange();
                nativeOnSaveCompleted(RESULT_ERROR);
                Log.w(TAG, "save: conflict");
                return;
            }

            Snapshot snapshot = s.getData();

            // Rechecks the server's timestamp while holding the turn, so a copy changed elsewhere
            // is discarded instead of overwritten.
            if (!checkSnapshot(snapshot.getMetadata())) {
                client.discardAndClose(snapshot);
                setClosed();
                nativeOnSaveCompleted(RESULT_ERROR);
                return;
            }

            if (!snapshot.getSnapshotContents().writeBytes(data)) {
                client.discardAndClose(snapshot);
                setClosed();
                Log.e(TAG, "Snapshot write failed");
                nativeOnSaveCompleted(RESULT_ERROR);
                return;
            }

            // Commits with an empty metadata change; storing the committed timestamp keeps the
            // next check from treating this process's own save as a foreign change.
            client.commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build())
                .addOnSuccessListener(metadata -> {
                    lastKnownTime = metadata.getLastModifiedTimestamp();
                    Log.d(TAG, "Commit snapshot: " + lastKnownTime);
                    nativeOnSaveCompleted(RESULT_OK);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Commit snapshot failed", e);
                    nativeOnSaveCompleted(RESULT_ERROR);
                })
                .addOnCompleteListener(task -> setClosed());
        }).addOnFailureListener(e -> {
            setClosed();
            Log.e(TAG, "Open snapshot failed", e);
            nativeOnSaveCompleted(RESULT_ERROR);
        });
    }

    /**
     * Wakes only the oldest waiter and hands it the turn with the flag still set.
     */
    private static void setClosed() {
        // With no waiter the flag is cleared. Otherwise the flag stays set, so a new
        // createOpenTask() call queues behind the waiter instead of jumping ahead; for example,
        // with A holding the turn and B then C queued, A's release wakes B, B's wakes C, and C's
        // clears the flag.
        if (pendingOpenTasks.isEmpty()) {
            opened = false;
            return;
        }
        TaskCompletionSource<Void> t = pendingOpenTasks.remove(0);
        t.setResult(null);
    }
}
