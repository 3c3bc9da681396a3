/*
 * Robolectric tests of PGSBridge's cloud-save flow. The Engine shadow replaces its native
 * callbacks with a recorded list of strings, and the Device shadow decides whether Play Services
 * looks available. Before each test, PGSBridge's static flags and the stub's shared snapshot store
 * are reset by reflection, and ValtaraActivity is launched. Snapshot tasks and their listeners run
 * on the main looper, so each step is followed by idle() before results are checked.
 * commitElsewhere and cloudData act as a second client writing or reading the same "data"
 * snapshot.
 */
package org.valtara.pgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.synotia.baba.ValtaraActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PGSBridgeTest.Engine.class, PGSBridgeTest.Device.class})
public class PGSBridgeTest {
    @Implements(PGSBridge.class)
    public static class Engine {
        /**
         * Shared by all tests and cleared in launch(). Entries read "load <result> <bytes>", "save
         * <result>" or "change", in callback order.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeOnLoadCompleted(int result, byte[] data) {
            // Arrays.toString(null) gives "null", so a load without data records, for example,
            // "load 2 null".
            calls.add("load " + result + " " + Arrays.toString(data));
        }

        @Implementation
        protected static void nativeOnSaveCompleted(int result) {
            calls.add("save " + result);
        }

        @Implementation
        protected static void nativeOnChange() {
            calls.add("change");
        }
    }

    @Implements(GoogleApiAvailabilityLight.class)
    public static class Device {
        static boolean playServices;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return playServices ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
        }
    }

    private Activity activity;

    @Before
    public void launch() {
        Engine.calls.clear();
        Device.playServices = true;
        // These statics can carry over between tests, so each is set back by name; renaming a
        // field in PGSBridge breaks this.
        setStaticField(PGSBridge.class, "lastKnownTime", -1L);
        setStaticField(PGSBridge.class, "hasInit", false);
        setStaticField(PGSBridge.class, "savingDisabled", false);
        setStaticField(PGSBridge.class, "opened", false);
        // The stub's store is static and shared by every client; without this, an earlier test's
        // saves would look like cloud data.
        ReflectionHelpers.<Map<?, ?>>getStaticField(SnapshotsClient.class, "store").clear();
        activity = Robolectric.buildActivity(ValtaraActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Acts as another device. A new client opens "data" (creating it if absent), writes the bytes
    // and commits, which gives the snapshot a newer timestamp. The commit runs inside the open
    // listener, so idle() must drain both tasks.
    private void commitElsewhere(byte... bytes) {
        SnapshotsClient other = PlayGames.getSnapshotsClient(activity);
        other.open("data", true, 3).addOnSuccessListener(s -> {
            Snapshot snapshot = s.getData();
            snapshot.getSnapshotContents().writeBytes(bytes);
            other.commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build());
        });
        idle();
    }

    private byte[] cloudData() throws Exception {
        // The one-slot array lets the listener hand back the snapshot. If "data" was never
        // committed, open fails, read[0] stays null and readFully throws. The snapshot is left
        // open only on this throwaway client.
        Snapshot[] read = new Snapshot[1];
        PlayGames.getSnapshotsClient(activity).open("data", false, 3)
                .addOnSuccessListener(s -> read[0] = s.getData());
        idle();
        return read[0].getSnapshotContents().readFully();
    }

    private static void checkForChanges() {
        ReflectionHelpers.callStaticMethod(PGSBridge.class, "checkForChanges");
        idle();
    }

    @Test
    public void initSignsInAndLoadsTheCloudSave() {
        commitElsewhere((byte) 1, (byte) 2);
        PGSBridge.init();
        idle();
        PGSBridge.save(new byte[] {3});
        idle();
        // The load carries the foreign bytes with result 0, and a later save succeeds with 0.
        assertEquals(List.of("load 0 [1, 2]", "save 0"), Engine.calls);
    }

    @Test
    public void initWithoutPlayServicesReportsALocalUser() {
        Device.playServices = false;
        PGSBridge.init();
        idle();
        // Only one callback is expected: result 2 with no data.
        assertEquals(List.of("load 2 null"), Engine.calls);
    }

    @Test
    public void savesCommitInOrderUntilTheCloudChangesElsewhere() throws Exception {
        PGSBridge.init();
        idle();
        PGSBridge.save(new byte[] {1});
        PGSBridge.save(new byte[] {2});
        idle();
        // With no cloud save yet, init reports 1 and no data. Both saves queued before idling
        // succeed in call order, so the cloud ends with {2}.
        assertEquals(List.of("load 1 null", "save 0", "save 0"), Engine.calls);
        assertArrayEquals(new byte[] {2}, cloudData());

        PGSBridge.save(new byte[] {3});
        idle();
        commitElsewhere((byte) 4);
        PGSBridge.save(new byte[] {5});
        idle();
        // Entries 3 to 5: the save of {3} succeeds, and the foreign commit of {4} makes the next
        // save report "change" and then result 1. PGSBridge.open(false) must still complete
        // without error afterward.
        assertEquals(List.of("save 0", "change", "save 1"), Engine.calls.subList(3, 6));
        Task<?> reopened = PGSBridge.open(false);
        idle();
        assertNull(reopened.getException());
    }

    @Test
    public void checkForChangesReportsOnlyForeignCommits() {
        commitElsewhere((byte) 1);
        PGSBridge.init();
        idle();
        checkForChanges();
        assertEquals(List.of("load 0 [1]"), Engine.calls);

        commitElsewhere((byte) 2);
        checkForChanges();
        PGSBridge.save(new byte[] {3});
        idle();
        // A check right after the bridge's own load reports nothing; after a foreign commit it
        // reports "change", and the next save gets 1.
        assertEquals(List.of("load 0 [1]", "change", "save 1"), Engine.calls);
    }

    @Test
    public void restartAppStartsTheLauncherInAFreshTaskAndExits() {
        SecurityManager previous = System.getSecurityManager();
        // restartApp is expected to exit the process. This manager turns that exit into a
        // SecurityException so the test JVM survives, and it allows every other permission,
        // including restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, PGSBridge::restartApp);
        } finally {
            System.setSecurityManager(previous);
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ValtaraActivity.class.getName(), started.getComponent().getClassName());
        // The flags must match exactly: a fresh task that clears the old one, with no other flag
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags());
    }
}
